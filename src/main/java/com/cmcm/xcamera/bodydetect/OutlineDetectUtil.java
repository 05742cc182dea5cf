/*
 * Binds two static native methods from outline-lib, which loads once when the class initializes;
 * the outline result comes back as an int array.
 */
package com.cmcm.xcamera.bodydetect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class OutlineDetectUtil {
    public static native void initCaffe2(AssetManager manager);
    public static native int[] detectOutline(Bitmap bitmap, int width, int height);

    static {
        System.loadLibrary("outline-lib");
    }
}
