/*
 * Loads text, raw streams and bitmaps from the app's assets, or text from a file path, in two
 * modes: plain, or decoded on the fly by wrapping the stream in XorInputStream keyed with the
 * string from GPUImageNativeLibrary.readData(). The asset and file entry points only open the
 * stream, while readStreamText and readEncryptedStreamText read the lines and close it. I/O errors
 * are printed and swallowed. Callers therefore get null when opening fails, and possibly partial
 * text when reading fails partway. The one-letter methods at the end forward to the named ones
 * unchanged.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

public class AssetUtil
{
    /**
     * Returns null if the asset cannot be opened; otherwise readStreamText reads the stream and
     * closes it.
     */
    public static String readAssetText(Context context, String filename)
    {
        String text = null;
        try {
            InputStream is = context.getAssets().open(filename);
            text = readStreamText(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String readStreamText(InputStream is)
    {
        // Lines are rebuilt with '\n' after each one, so '\r\n' endings become '\n' and a file
        // without a final newline gains one. An empty stream yields "".
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String s;
            do {
                s = br.readLine();
                if (s != null)
                    sb.append(s).append('\n');
            } while (s != null);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally {

            // Both the caller's stream and the reader are closed here, so the stream passed in
            // cannot be reused after this call.
            if (is != null)
            try
            {
                is.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            if (br != null)
                try
                {
                    br.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

        }
        return sb.toString();
    }

    /**
     * Reads an encrypted asset as text, decrypted with the native key.
     */
    public static String readEncryptedAssetText(Context context,String filename)
    {
        // Unlike readAssetText, this decodes the bytes through XorInputStream before splitting
        // them into lines. Returns null when the asset cannot be opened.
        String text = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            text = readEncryptedStreamText(is);
        } catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * 读取file
     */
    public static String readFileText(String filePath){
        // The content goes through readEncryptedStreamText, so the file must be XOR-encoded the
        // same way as the encrypted assets. Returns null when the file is missing.
        String text = null;
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            text = readEncryptedStreamText(is);
        } catch (FileNotFoundException e){
            e.printStackTrace();
        }
        return text;
    }

    public static String readEncryptedStreamText(InputStream input)
    {
        // The key is fetched again on every call. The XorInputStream constructor keeps its
        // built-in key when this value is null or empty.
        String key=GPUImageNativeLibrary.readData();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        InputStream in=input;
        try {
            in = new XorInputStream(input, key);
            br = new BufferedReader(new InputStreamReader(in));
            String s;
            do {
                s = br.readLine();
                if (s != null)
                    sb.append(s).append('\n');
            } while (s != null);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally {

            if (in != null)
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

            if (br != null)
                try
                {
                    br.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

        }
        return sb.toString();
    }

    /**
     * Returns null on failure. Unlike the read helpers, this leaves closing the stream to the
     * caller.
     */
    public static InputStream openAsset(Context context, String filename)
    {
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    public static Bitmap decodeAssetBitmap(Context context, String filename)
    {
        Bitmap img = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);
            // The Rect receives padding information that is then discarded, and default options
            // decode at full size. Returns null if the asset is missing or the data cannot be
            // decoded.
            img =  BitmapFactory.decodeStream(inputStream, new Rect(), new BitmapFactory.Options());
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return img;
    }

    /**
     * Decodes an encrypted asset bitmap, decrypted with the native key.
     */
    public static Bitmap decodeEncryptedAssetBitmap(Context context, String filename)
    {
        Bitmap img = null;
        InputStream inputStream = null;
        String key=GPUImageNativeLibrary.readData();
        try {
            // BitmapFactory reads the XOR-decoded bytes. Closing inputStream in the finally block
            // also closes the underlying asset stream.
            inputStream = new XorInputStream(context.getAssets().open(filename),key);
            img =  BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(inputStream!=null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return img;
    }

    public static String a(String filePath)
    {
        return readFileText(filePath);
    }

    public static String b(Context context, String filename)
    {
        return readEncryptedAssetText(context, filename);
    }

    public static InputStream c(Context context, String filename)
    {
        return openAsset(context, filename);
    }

    public static Bitmap d(Context context, String filename)
    {
        return decodeAssetBitmap(context, filename);
    }

    public static Bitmap e(Context context, String filename)
    {
        return decodeEncryptedAssetBitmap(context, filename);
    }
}
