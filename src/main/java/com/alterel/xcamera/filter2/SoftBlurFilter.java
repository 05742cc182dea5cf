/*
 * Blurs a texture in two MultiPassGridConverter passes, the first built with spacing only on x and
 * the second only on y. Each pass draws into its own framebuffer, which is cleared to alpha 0
 * first. setBlurRadius maps a radius onto one of four spacing steps that both passes share. After
 * a(textureId, ...) runs, getOutputTexture returns the second pass's texture.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

public class SoftBlurFilter extends FilterGroup {

    private MultiPassGridConverter horizontalBlur;
    private OffscreenFramebuffer horizontalFb;
    private MultiPassGridConverter verticalBlur;
    private OffscreenFramebuffer verticalFb;

    /**
     * A starting spacing of 1 in each direction, the same as any radius of 25 or less.
     */
    private float verticalStep = 1.0f;
    private float horizontalStep = 1.0f;

    private int outputTexture = -1;

    public SoftBlurFilter(Context context) {
        super();

        horizontalBlur = new MultiPassGridConverter(horizontalStep, 0.0f);
        verticalBlur = new MultiPassGridConverter(0.0f, verticalStep);
        horizontalFb = new OffscreenFramebuffer();
        verticalFb = new OffscreenFramebuffer();

        addFilterAndTarget(horizontalBlur, horizontalFb);
        addFilterAndTarget(verticalBlur, verticalFb);

    }

    public void setBlurRadius(float blurRadius) {

        // Radius bands: up to 25 gives 1, above 25 up to 50 gives 1.33, above 50 up to 75 gives
        // 1.66, and anything larger gives 2. For example, 45 lands on 1.33 and 90 on 2, and
        // negative values fall in the first band.
        if( blurRadius <= 25 ) {
            horizontalStep = 1f;
            verticalStep = 1f;
        } else if( blurRadius > 25 && blurRadius <= 50 ) {
            horizontalStep = 1.33f;
            verticalStep = 1.33f;
        } else if( blurRadius > 50 && blurRadius <=75 ) {
            horizontalStep = 1.66f;
            verticalStep = 1.66f;
        } else {
            horizontalStep = 2f;
            verticalStep = 2f;
        }

        // Each pass keeps 0 on its other axis, matching the way it was constructed.
        if( null != horizontalBlur ) {
            horizontalBlur.setTexelSpacing(horizontalStep, 0.0f);
        }

        if( null != verticalBlur ) {
            verticalBlur.setTexelSpacing(0.0f, verticalStep);
        }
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

        horizontalFb.clearWithAlpha(0.0f);
        horizontalBlur.a(textureId, gLCubeBuffer, gLTextureBuffer, matrix);

        // The second pass reads the first pass's framebuffer, so the two draws form a chain and
        // must run in this order.
        textureId = horizontalFb.getTexture();

        verticalFb.clearWithAlpha(0.0f);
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
