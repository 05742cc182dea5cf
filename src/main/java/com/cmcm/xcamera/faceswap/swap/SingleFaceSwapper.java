/*
 * Swaps one source face into each of two target images and renders the result through a
 * FaceMaskFilter. computeSize fits the first target to the screen through ScreenUtils and keeps
 * half of the fitted height. processFaces splits that width into two equal children. Landmarks
 * arrive as [target0, target1, source]. applySwap runs the native swap for each target, converts
 * that target's Mat into the filter's left or right mask, and renderWithGpu then draws the first
 * target's bitmap through the filter into a PixelBuffer.
 */
package com.cmcm.xcamera.faceswap.swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.util2.ScreenUtils;
import com.cmcm.xcamera.faceswap.lift.FaceMaskFilter;
import com.cmcm.xcamera.faceswap.nativeutils.FaceSwapUtil;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.opencv.core.Mat;

public class SingleFaceSwapper extends AbstractFaceSwapper {
    public SingleFaceSwapper(Context context, Callback callback, int swapLevel) {
        super(context, callback, swapLevel);
    }

    @Override
    protected void computeSize() {
        // 拼图上下
        ScreenUtils.FitSize size = ScreenUtils.fitSize(
                context,
                targetBeans[0].getWidth(),
                targetBeans[0].getHeight());

        // This reads targetBeans, so it relies on setImages having built them first. For example,
        // a fitted size of 1080x1440 gives width 1080 and height 720.
        this.width = size.width;
        this.height = size.height / 2;
    }

    @Override
    protected Bitmap processFaces(FaceLandmarks[] faces) {
        // Requires exactly two targets, so faces holds three entries with the source at index 2.
        if (targetBeans.length != 2) {
            throw new RuntimeException("target image size Must be 2");
        }

        // Each target gets half the width at full height; with width 1080, each child is 540 wide.
        int childWidth = width / targetBeans.length;
        int childHeight = height;

        PixelBuffer pipeline = new PixelBuffer(width, height, childWidth, childHeight);
        FaceMaskFilter gpuFilter = createMat(childWidth, childHeight);
        applySwap(faces, gpuFilter);

        Bitmap result = renderWithGpu(pipeline, targetBeans[0].getBitmap(), gpuFilter, childWidth);

        pipeline.c();

        return result;
    }

    protected FaceMaskFilter createMat(int width, int height) {
        FaceMaskFilter filter = new FaceMaskFilter();
        filter.init();
        filter.a(width, height);
        return filter;
    }

    /**
     * The order matters: each mask is read from its target's Mat right after that target's swap
     * call. Both swaps use the same source Mat and faces[2].
     */
    private void applySwap(FaceLandmarks[] faces, FaceMaskFilter filter) {
        // 将[0]-换给[2]，[1]-换给[2]
        swapFace(faces[0], targetBeans[0].getMat(), faces[2], sourceBean.getMat());
        filter.setLeftMask(matToBitmap(targetBeans[0].getMat())); // 左侧区域遮罩

        swapFace(faces[1], targetBeans[1].getMat(), faces[2], sourceBean.getMat());
        filter.setRightMask(matToBitmap(targetBeans[1].getMat()));
    }

    /**
     * applySwap passes a target's face and Mat in as sourceFace and sourceImg; these go first in
     * the native call. targetFace and targetImg receive the shared source image. Unlike in
     * ModeFaceSwapper, the array returned by FaceSwapUtil.swapFace is discarded.
     */
    private void swapFace(FaceLandmarks sourceFace, Mat sourceImg, FaceLandmarks targetFace, Mat targetImg) {
        Rect faceValue = sourceFace.loadFaceRect();
        org.opencv.core.Rect targetRect = new org.opencv.core.Rect(faceValue.left, faceValue.top, faceValue.width(),
                faceValue.height());
        org.opencv.core.MatOfRect targetRectAddr = new org.opencv.core.MatOfRect(targetRect);
        float[] targetLandmarks = sourceFace.getMappedLandmarks();

        faceValue = targetFace.loadFaceRect();
        org.opencv.core.Rect sourceRect = new org.opencv.core.Rect(faceValue.left, faceValue.top, faceValue.width(),
                faceValue.height());
        org.opencv.core.MatOfRect sourceRectAddr = new org.opencv.core.MatOfRect(sourceRect);
        float[] sourceLandmarks = targetFace.getMappedLandmarks();

        FaceSwapUtil.swapFace(
                sourceImg.getNativeObjAddr(),
                targetRectAddr.getNativeObjAddr(),
                targetLandmarks,
                targetLandmarks.length / 2,
                targetImg.getNativeObjAddr(),
                sourceRectAddr.getNativeObjAddr(),
                sourceLandmarks,
                sourceLandmarks.length / 2,
                swapLevel);
        // Only the rect wrappers created here are released. The image Mats come from the beans and
        // are not released here.
        targetRectAddr.release();
        sourceRectAddr.release();
    }
}
