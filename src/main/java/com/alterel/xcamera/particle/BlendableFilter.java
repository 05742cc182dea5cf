/*
 * Base for filters that draw their own content with a chosen blend pair. a(...) makes v the
 * current program and calls R(). When B is set, it wraps the subclass's drawContent in GL_BLEND
 * with srcBlend and dstBlend. While paused, the whole draw is skipped, R() included.
 */
package com.alterel.xcamera.particle;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public abstract class BlendableFilter extends GPUImageFilter {

    private boolean paused = false;
    protected MvpTransform mvpMatrix = new MvpTransform();

    /**
     * Both default to 0, which is GL_ZERO, until setBlendFunc is called. The subclasses shown call
     * it in their constructors.
     */
    private int srcBlend;
    private int dstBlend;

    public BlendableFilter(String vs, String fs) {
        super(vs, fs);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void setBlendFunc(int src, int dst) {
        srcBlend = src;
        dstBlend = dst;
    }

    public abstract void setAnimating(boolean animating);

    @Override
    public void b_() {
        // Does not call super. It stores OpenGlUtils.a(t_2, u) in v, which a(...) passes to
        // glUseProgram, and sets B, which a(...) checks before drawing.
        v = OpenGlUtils.a(t_2, u);
        B = true;
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        // The aspect value is a float division: 1080 × 1920 gives 0.5625.
        mvpMatrix.b(45.0f, (float) width / height, 1.0f, 10.0f);
        mvpMatrix.a(0.0f, 0.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
            MvpTransform transformMatrix) {
        if (!paused) {
            GLES20.glUseProgram(v);
            R();
            if (B) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(srcBlend, dstBlend);
                drawContent(mvpMatrix);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    protected abstract void drawContent(MvpTransform mvpMatrix);

}
