package com.alterel.opencv.util;

import android.graphics.Bitmap;

/**
 * Colour conversion for the face detector, which reads frames in the camera preview format.
 */
public class OpenCvUtil {

    /**
     * The bitmap as an NV21 frame (BT.601 limited range). An odd last row or column is dropped.
     */
    public static byte[] rgb2Yuv(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One V,U pair per 2x2 block, taken from its top-left pixel.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
