/*
 * Declares two native methods with identical signatures that take a point array, a center x, a
 * result array, a size and three int flags. The kbase, turbojpeg and core-lib libraries load in
 * that order when the class initializes.
 */
package com.cmcm.xcamera.c;

public class CUtil {
    public static native void c001(float[] points, float center_x, float[] result, int width, int height,
            int src_orientation, int isPrev, int isB);
    public static native void c002(float[] points, float center_x, float[] result, int width, int height,
            int src_orientation, int isPrev, int isB);

    static {
        System.loadLibrary("kbase");
        System.loadLibrary("turbojpeg");
        System.loadLibrary("core-lib");
    }
}
