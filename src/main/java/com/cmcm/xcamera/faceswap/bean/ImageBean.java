package com.cmcm.xcamera.faceswap.bean;

import android.graphics.Bitmap;

import com.alterel.opencv.util.OpenCvUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * A swap input picture. getMat returns the same RGBA Mat on every call, so a native swap that
 * writes into it is seen by later readers.
 */
public class ImageBean {
    private Bitmap bitmap;
    private Mat mat;

    public ImageBean(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Mat getMat() {
        if (mat == null) {
            mat = new Mat();
            Utils.bitmapToMat(bitmap, mat);
        }
        return mat;
    }

    /**
     * The picture as an NV21 frame; an odd last row or column is dropped.
     */
    public FrameData toFrameData() {
        FrameData frame = new FrameData();
        frame.data = OpenCvUtil.rgb2Yuv(bitmap);
        frame.width = bitmap.getWidth() & ~1;
        frame.height = bitmap.getHeight() & ~1;
        return frame;
    }
}
