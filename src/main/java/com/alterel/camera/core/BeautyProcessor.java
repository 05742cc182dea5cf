/*
 * Declares native skin smoothing on a bitmap with a strength value, and a native release call,
 * loading the OpenCV and core native libraries first.
 */
package com.alterel.camera.core;

import android.graphics.Bitmap;

public class BeautyProcessor {

    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("core-lib");
    }

    public static native boolean skinBeauty(Bitmap orig, float degree);

    public static native void release();
}
