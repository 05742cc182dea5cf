/*
 * Declares a native compress call that takes a bitmap, a quality and an open file descriptor,
 * loading the core native library first.
 */
package com.alterel.camera.core;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

public class JpegCompress {

    static {
        // The library must load before the first call to compress, or that call fails to link.
        System.loadLibrary("core-lib");
    }

    public static native boolean compress(Bitmap pic, int quality, FileDescriptor fd);

}
