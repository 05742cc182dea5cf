/*
 * Blurs a texture in two chained BlurFilter passes, each drawing into its own offscreen
 * framebuffer. The first pass reads the input texture and the second reads the first pass's
 * texture. setBlurLevel forwards one strength to both passes. getOutputTexture returns -1 until
 * a(textureId, ...) has run.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

public class DualBlurFilter extends FilterGroup {

    private BlurFilter horizontalBlur;
    private OffscreenFramebuffer horizontalFb;
    private BlurFilter verticalBlur;
    private OffscreenFramebuffer verticalFb;

    private int outputTexture = -1;

    private float blurLevel = 0.0f;

    public DualBlurFilter(Context context) {
        super();

        // The second argument reaches the shader's extra uniform: 1 for this pass and 0 for the
        // other pass.
        horizontalBlur = new BlurFilter(context, 1);
        verticalBlur = new BlurFilter(context, 0);
        horizontalBlur.setBlurLevel(blurLevel);
        verticalBlur.setBlurLevel(blurLevel);
        horizontalFb = new OffscreenFramebuffer();
        verticalFb = new OffscreenFramebuffer();

        addFilterAndTarget(horizontalBlur, horizontalFb);
        addFilterAndTarget(verticalBlur, verticalFb);
    }

    /**
     * Each BlurFilter clamps the value to 0..100 itself, so 120 is sent to the shader as 100 while
     * blurLevel keeps 120.
     */
    public void setBlurLevel(float blurLevel) {
        if( null != verticalBlur ) {
            horizontalBlur.setBlurLevel(blurLevel);
        }

        if( null != verticalBlur ) {
            verticalBlur.setBlurLevel(blurLevel);
        }

        this.blurLevel = blurLevel;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
    }

    @Override
    public void b() {
        super.b();
    }

    @Override
    public void b(int width, int height) {
        super.b(width, height);
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
    }

    @Override
    public void a(int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
        R();

        // Each framebuffer is cleared right before its own pass so no pixels from the previous
        // frame are left in it.
        horizontalFb.clear();
        horizontalBlur.a(textureId, gLCubeBuffer, gLTextureBuffer, matrix);

        // The second pass reads the first pass's result, so the two draws must run in this order.
        textureId = horizontalFb.getTexture();

        verticalFb.clear();
        verticalBlur.a(textureId, gLCubeBuffer, gLTextureBuffer, matrix);

        outputTexture = verticalFb.getTexture();
    }

    @Override
    public void b_() {
        super.b_();
    }

    @Override
    public void a() {
        super.a();
    }

    public int getOutputTexture() {
        return outputTexture;
    }
}
