/*
 * Copies a tree of bundled assets onto disk and gives a text read that forwards to the inherited
 * readAssetText. copyAssetDir walks the tree depth first. Each entry whose own listing has
 * children is copied by a recursive call into a subfolder of the same name under destDir. Each
 * other entry is streamed byte for byte into a file in destDir.
 */
package com.alterel.xcamera.util2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The asset readers of jp.co.cyberagent.android.gpuimage.util.AssetUtil, plus a plain-text read
 * under the name readText and a copy of an asset folder.
 */
public class AssetUtil extends jp.co.cyberagent.android.gpuimage.util.AssetUtil {

    /**
     * Forwards to the inherited readAssetText and adds no behaviour of its own.
     */
    public static String readText(Context context, String assetPath) {
        return readAssetText(context, assetPath);
    }

    /**
     * Copies the asset folder, with its subfolders, to destDir. Returns false on the first error.
     */
    public static boolean copyAssetDir(Context context, String assetDir, String destDir) {
        try {
            String[] names = context.getAssets().list(assetDir);
            // The mkdirs result is ignored, so a directory that can't be made only shows up as an
            // exception when its first file is opened, and that returns false.
            new File(destDir).mkdirs();
            for (String name : names) {
                String path = assetDir + "/" + name;
                // Asset paths are relative to the assets root and joined with "/", e.g.
                // "filters/a.png".
                String[] children = context.getAssets().list(path);
                if (children != null && children.length > 0) {
                    // A failing subfolder stops the whole copy; files already written stay on
                    // disk.
                    if (!copyAssetDir(context, path, destDir + "/" + name)) {
                        return false;
                    }
                    continue;
                }
                // The input stream is opened before the inner try, so the finally block closes it
                // even when creating the output file fails.
                InputStream in = context.getAssets().open(path);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(new File(destDir, name));
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    IoUtils.closeQuietly(in);
                    IoUtils.closeQuietly(out);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
