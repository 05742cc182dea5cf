/*
 * Draws one bitmap frame from the sticker's frame source over the current output, using
 * premultiplied-alpha blending. updateConfig queues the removal of the GL texture, and drawFrame
 * runs the queued work first. drawBitmap then loads the frame for the current timestamp and
 * uploads it into a single reused texture. It makes a new texture only when none exists or when
 * the bitmap size has changed. The texture id, the remembered bitmap size and the shared
 * BitmapCache are all released in onDestroy.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class BitmapOverlayFilter extends BaseDrawer {

    private int textureId;
    private GPUImageFilter bitmapFilter = new GPUImageFilter();
    private int bitmapWidth;
    private int bitmapHeight;

    public BitmapOverlayFilter(EffectPipeline pipeline, GPUImageFilter drawer) {
        super(pipeline, drawer);

        addSubFilter(bitmapFilter);
    }

    /**
     * Fixed full-quad texture coordinates, used in drawFrame instead of the incoming
     * textureBuffer, so the overlay always covers the whole quad whatever cropping the camera
     * buffer carries.
     */
    private float[] textureCoords = new float[]{
            // 左上角
            0f, 1f,
            // 右上角
            1f, 1f,
            // 左下角
            0f, 0f,
            // 右下角
            1f, 0f};
    private final FloatBuffer textureCoordBuffer = GlBufferUtils.toFloatBuffer(textureCoords);


    /**
     * The texture is deleted through runOnDraw rather than directly, so the GL call runs inside
     * runPendingOnDrawTasks at the start of the next drawFrame, on the thread that issues the
     * other GL calls.
     */
    @Override
    public boolean updateConfig(final Sticker config, final FrameManager frameSource, final String configPath) {
        boolean ret = super.updateConfig(config, frameSource, configPath);

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                int type = textureSource == null ? 0 : textureSource.getPrimaryCount();
                deleteTexture2(type);
            }
        });
        return ret;
    }

    private void deleteTexture2(int type) {
        deleteTexture(textureId);
        textureId = -1;
    }

    /**
     * The incoming camera texture id is only stored in the inherited type field; this filter draws
     * nothing from it itself, only the bitmap overlay when isFaceReady() allows.
     */
    @Override
    public void drawFrame(long timestamp, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mvpMatrix) {
        this.type = textureId;
        runPendingOnDrawTasks();

        if (isFaceReady()) {
            drawBitmap(timestamp, vertexBuffer, textureCoordBuffer, mvpMatrix);
        }
    }

    private void drawBitmap(long tmp, FloatBuffer vertexBuffer, FloatBuffer textureCoord, MvpTransform mvpMatrix) {
        // The viewport is reset to the full output size because earlier filters in the pipeline
        // may have left a different one.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Bitmap bitmap = textureSource.loadPrimaryFrame(0, 0, tmp, false);
        if (bitmap != null) {
            // OpenGlUtils.loadTexture reuses an existing id by updating its contents in place,
            // which needs the same dimensions, so a size change forces deletion and a fresh
            // texture. For example, going from 512x512 to 512x256 resets textureId to -1.
            if (bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight) {
                //bitmap大小发生变化，需要生成新的纹理
                deleteTexture(textureId);
                textureId = -1;

                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            }

            if (textureId == -1) {
                // A textureId of -1 makes loadTexture create a new texture; false keeps the bitmap
                // alive because it is owned by the frame source.
                textureId = OpenGlUtils.loadTexture(bitmap, textureId, false);
            } else {
                textureId = OpenGlUtils.loadTexture(bitmap, textureId, false);
            }

            bitmapFilter.a(textureId, vertexBuffer, textureCoord, mvpMatrix);
        }
        GLES20.glDisable(GLES20.GL_BLEND);

    }

    /**
     * Clearing BitmapCache empties the shared singleton, which affects every other user of that
     * cache, not only this filter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        resetTexture();
        BitmapCache.getInstance().clear();
    }

    private void resetTexture() {
        deleteTexture(textureId);
        textureId = -1;
    }
}
