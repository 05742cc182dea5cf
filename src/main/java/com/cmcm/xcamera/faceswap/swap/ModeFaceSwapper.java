/*
 * Swaps the source's face onto a single target image using a native routine chosen by mode.
 * processFaces expects landmarks ordered [target, source]. It converts each face's rectangle and
 * mapped landmarks into OpenCV objects and passes native Mat addresses to FaceSwapUtil. Mode 1
 * calls swapFace and returns the target Mat converted after the call. Any other mode calls
 * delaunaySwapFace, which receives a new Mat that is then converted and released. In both paths,
 * the array of native Mat addresses returned by the native call is turned into bitmaps and passed
 * to Callback.onComplete.
 */
package com.cmcm.xcamera.faceswap.swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.cmcm.xcamera.faceswap.nativeutils.FaceSwapUtil;

import org.opencv.core.Mat;

public class ModeFaceSwapper extends AbstractFaceSwapper {
    /**
     * 1 selects swapFace; any other value, including 2, selects delaunaySwapFace.
     */
    protected int mode = 1;

    public ModeFaceSwapper(Context context, Callback callback, int swapLevel, int mode) {
        super(context, callback, swapLevel);
        this.mode = mode;
    }

    public ModeFaceSwapper(Context context, Callback callback, int swapLevel) {
        this(context, callback, swapLevel, 1);
    }

    @Override
    protected Bitmap processFaces(FaceLandmarks[] faces) {
        // Throws unless exactly one target was given. With one target, faces has two entries and
        // faces[1] is the source.
        if (targetBeans.length != 1) {
            throw new RuntimeException("target image size Must be 1");
        }
        return swapFace(faces[0], targetBeans[0].getMat(), faces[1], sourceBean.getMat());
    }

    private Bitmap swapFace(FaceLandmarks face1, Mat targetImg, FaceLandmarks face2, Mat sourceImg) {
        Rect faceValue = face1.loadFaceRect();
        org.opencv.core.Rect targetRect = new org.opencv.core.Rect(faceValue.left, faceValue.top, faceValue.width(), faceValue.height());
        org.opencv.core.MatOfRect targetRectAddr = new org.opencv.core.MatOfRect(targetRect);
        // The point count passed to native code is length / 2, two floats per point; e.g. 136
        // floats give 68 points.
        float[] targetLandmarks = face1.getMappedLandmarks();

        faceValue = face2.loadFaceRect();
        org.opencv.core.Rect sourceRect = new org.opencv.core.Rect(faceValue.left, faceValue.top, faceValue.width(), faceValue.height());
        org.opencv.core.MatOfRect sourceRectAddr = new org.opencv.core.MatOfRect(sourceRect);
        float[] sourceLandmarks = face2.getMappedLandmarks();

        Bitmap bitmap = null;
        long[] dstAddrs = null;

        switch (mode) {
            case 1: {
                dstAddrs = FaceSwapUtil.swapFace(
                        targetImg.getNativeObjAddr(),
                        targetRectAddr.getNativeObjAddr(),
                        targetLandmarks,
                        targetLandmarks.length / 2,
                        sourceImg.getNativeObjAddr(),
                        sourceRectAddr.getNativeObjAddr(),
                        sourceLandmarks,
                        sourceLandmarks.length / 2,
                        swapLevel);
                bitmap = matToBitmap(targetImg); // 目标图转换为Bitmap
                deliverResults(dstAddrs);
            }
            break;
            case 2:
            default: {
                Mat dstImg = new Mat();
                dstAddrs = FaceSwapUtil.delaunaySwapFace(
                        targetImg.getNativeObjAddr(),
                        targetRectAddr.getNativeObjAddr(),
                        targetLandmarks,
                        targetLandmarks.length / 2,
                        sourceImg.getNativeObjAddr(),
                        sourceRectAddr.getNativeObjAddr(),
                        sourceLandmarks,
                        sourceLandmarks.length / 2,
                        dstImg.getNativeObjAddr(),
                        swapLevel);
                bitmap = matToBitmap(dstImg);
                // dstImg is released only after matToBitmap has filled the returned bitmap from
                // it.
                dstImg.release();
                deliverResults(dstAddrs);
            }
            break;
        }

        // Only the rect wrappers created here are released. targetImg and sourceImg come from the
        // beans and are not released.
        targetRectAddr.release();
        sourceRectAddr.release();
        return bitmap;
    }

    /**
     * A null or empty array delivers nothing. A zero address leaves a null entry, so onComplete
     * gets an array the same length as addrs that may contain nulls.
     */
    protected void deliverResults(long[] addrs) {
        if (addrs == null || addrs.length == 0) {
            return;
        }

        int length = addrs.length;
        Bitmap[] bitmaps = new Bitmap[length];
        for (int i = 0; i < length; i++) {
            if (addrs[i] != 0) {
                bitmaps[i] = bitmapFromAddress(addrs[i]);
            }
        }

        // This runs inside processFaces, so onComplete fires before the callback's onFrame for the
        // same swap.
        if (callback != null) {
            callback.onComplete(bitmaps);
        }
    }
}
