/*
 * Decodes a bitmap from an image under the static_mapping folder of the app's assets. It returns
 * null when the asset can't be opened or decoded, and it closes the stream whether or not decoding
 * worked.
 */
package com.alterel.xcamera.mapping3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapLoader {

    public static Bitmap loadBitmap(Context context, String fileName) {
        // Names are relative to static_mapping, so "frames/a.png" opens
        // static_mapping/frames/a.png.
        String filePath = "static_mapping/" + fileName;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = context.getAssets().open(filePath);
            bitmap = BitmapFactory.decodeStream(inputStream, new Rect(),
                    new BitmapFactory.Options());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
