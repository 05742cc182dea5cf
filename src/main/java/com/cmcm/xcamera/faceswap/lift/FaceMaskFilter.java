/*
 * Draws two mask bitmaps next to each other through one plain GPUImageFilter. setLeftMask and
 * setRightMask queue the texture uploads to run on the GL thread, deleting any texture they
 * replace. Drawing first runs those queued uploads, then renders the left texture in a viewport at
 * x=0 and the right one in a viewport starting at x=halfWidth.
 */
package com.cmcm.xcamera.faceswap.lift;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.filter.FilterGroup;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FaceMaskFilter extends FilterGroup {

    private GPUImageFilter textureFilter;
    /**
     * A value of -1 means no texture is loaded yet, so the first upload has nothing to delete.
     */
    private int leftTexture = -1;
    private int rightTexture = -1;

    public FaceMaskFilter() {
        textureFilter = new GPUImageFilter();
        addSubFilter(textureFilter);
    }

    @Override
    public void a(int cameraTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // The queued uploads must run before drawing so that newly set masks are the ones drawn in
        // this frame.
        runPendingOnDrawTasks();

        int halfWidth = mOutputWidth;

        GLES20.glViewport(0, 0, halfWidth, mOutputHeight);
        textureFilter.a(leftTexture, vertexBuffer, textureBuffer, transform);

        GLES20.glViewport(halfWidth, 0, halfWidth, mOutputHeight);
        textureFilter.a(rightTexture, vertexBuffer, textureBuffer, transform);
    }

    public void setLeftMask(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (leftTexture != -1) {
                    // Deleting the old texture before loading a new one keeps each replacement
                    // from holding on to GPU memory.
                    GLES20.glDeleteTextures(1, new int[]{leftTexture}, 0);
                }
                // Passing -1 asks OpenGlUtils for a newly generated texture, and true lets it
                // recycle the bitmap after upload, so the caller must not reuse the bitmap.
                leftTexture = OpenGlUtils.loadTexture(bitmap, -1, true);
            }
        });
    }

    public void setRightMask(final Bitmap bitmap) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (rightTexture != -1) {
                    GLES20.glDeleteTextures(1, new int[]{rightTexture}, 0);
                }
                rightTexture = OpenGlUtils.loadTexture(bitmap, -1, true);
            }
        });
    }
}
