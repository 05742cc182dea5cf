/*
 * Base class for face swappers. setImages wraps one source bitmap and one or more target bitmaps
 * in ImageBean objects, lets the subclass size its output through computeSize, and starts a
 * DetectionThread on the targets' frame data followed by the source's. When detection finds a face
 * in every image, the listener calls the subclass's processFaces with landmarks in that same order
 * (targets first, source last). It then passes the returned bitmap to Callback.onFrame together
 * with the first target's landmarks. A detection failure is forwarded to Callback.onFailed with
 * the index of the image that failed.
 */
package com.cmcm.xcamera.faceswap.swap;

import android.content.Context;
import android.graphics.Bitmap;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.cmcm.xcamera.faceswap.bean.FrameData;
import com.cmcm.xcamera.faceswap.bean.ImageBean;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public abstract class AbstractFaceSwapper {
    /**
     * Subclasses must implement onFrame and onFailed. onComplete does nothing by default and only
     * receives extra bitmaps that a subclass chooses to deliver.
     */
    public abstract static class Callback {
        public abstract void onFrame(Bitmap bitmap, FaceLandmarks faceLandmarks);
        public abstract void onFailed(int imageIndex);
        public void onComplete(Bitmap... bitmaps) {}
    }

    protected int width, height;
    /**
     * Subclasses pass this value unchanged to the native swap calls. The constructor always
     * overwrites the default.
     */
    protected int swapLevel = 2;
    protected Context context;
    protected Callback callback;

    private Bitmap sourceBitmap;
    private Bitmap[] targetBitmaps;
    protected ImageBean sourceBean;
    protected ImageBean[] targetBeans;

    private DetectionThread thread;

    public AbstractFaceSwapper(Context context, Callback callback, int swapLevel) {
        this.context = context;
        this.callback = callback;
        this.swapLevel = swapLevel;
    }

    public void setSwapLevel(int swapLevel) {
        this.swapLevel = swapLevel;
    }

    /**
     * Each call replaces the beans and starts a new detection thread. Null or empty targets throw
     * before any field changes; the source is not checked. The order is required: the beans must
     * exist before computeSize, because a subclass reads targetBeans there, and before
     * startSwapThread, which converts them to frame data.
     */
    public void setImages(Bitmap sourceBitmap, Bitmap... targetBitmaps) {
        if (targetBitmaps == null || targetBitmaps.length == 0) {
            throw new RuntimeException("need at least 1 target image");
        }

        this.sourceBitmap = sourceBitmap;
        this.targetBitmaps = targetBitmaps;

        sourceBean = new ImageBean(sourceBitmap);
        targetBeans = new ImageBean[targetBitmaps.length];
        for (int i = 0, len = targetBitmaps.length; i < len; i++) {
            targetBeans[i] = new ImageBean(targetBitmaps[i]);
        }

        computeSize();
        startSwapThread();
    }

    /**
     * By default the output takes the first target's pixel size; subclasses override this.
     */
    protected void computeSize() {
        this.width = targetBitmaps[0].getWidth();
        this.height = targetBitmaps[0].getHeight();
    }

    private void startSwapThread() {
        // There is one slot per target plus one for the source. With two targets the array is [t0,
        // t1, source], so the source's landmarks come last in the array later given to
        // processFaces.
        FrameData[] frameDatas = new FrameData[targetBeans.length + 1];
        int i = 0;
        for (int len = targetBeans.length; i < len; i++) {
            frameDatas[i] = targetBeans[i].toFrameData();
        }
        // After the loop, i equals targetBeans.length, which is the final slot.
        frameDatas[i] = sourceBean.toFrameData();

        thread = new DetectionThread(new DetectionThread.Listener() {
            @Override
            public void onDone(FaceLandmarks[] landmarks) {
                // landmarks follows the order of frameDatas, so landmarks[0] is the first target's
                // face.
                Bitmap bitmap = processFaces(landmarks);
                if (callback != null) {
                    callback.onFrame(bitmap, landmarks[0]);
                }
            }

            @Override
            public void onError(int position) {
                if (callback != null) {
                    callback.onFailed(position);
                }
            }
        }, frameDatas);
        thread.start();
    }

    protected abstract Bitmap processFaces(FaceLandmarks[] landmarks);

    /**
     * Wraps the native Mat at addr, such as an address returned by the native swap calls, and
     * converts it to a bitmap.
     */
    protected Bitmap bitmapFromAddress(long addr) {
        Mat targetImg = new Mat(addr);
        Bitmap bitmap = matToBitmap(targetImg);
        return bitmap;
    }

    protected Bitmap matToBitmap(Mat mat) {
        // The bitmap is created from the Mat's cols and rows because Utils.matToBitmap needs a
        // bitmap whose dimensions match the Mat.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    /**
     * Uses a new renderer for each call. The renderer is attached to pipeline before setImage is
     * called. The returned bitmap is taken from pipeline before the closing calls on filter,
     * renderer and pipeline.
     */
    protected Bitmap renderWithGpu(PixelBuffer pipeline, Bitmap bitmap, GPUImageFilter filter, int refWidth) {
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        renderer.a(refWidth); // 实际绘制的宽度

        renderer.setRotationAndFlip(Rotation.NORMAL, false, false);
        renderer.setScaleType(GPUImage.d.CENTER_CROP); // 平铺到屏幕上

        pipeline.a(renderer);
        renderer.setImage(bitmap, false);

        Bitmap dst = pipeline.b();
        filter.Q();
        renderer.a();
        pipeline.a();

        return dst;
    }
}
