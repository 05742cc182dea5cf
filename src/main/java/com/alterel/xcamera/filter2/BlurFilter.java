/*
 * Runs a single-pass blur shader loaded from assets and feeds it texel sizes, a clamped strength
 * and an integer fixed at construction. b_ looks up the four uniform locations after super.b_()
 * has run. a(width, height) passes z and A to the texel uniforms. e() uploads strength and level,
 * so a new setBlurLevel value reaches the shader the next time e() runs.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BlurFilter extends GPUImageFilter {

    private int nctrlLevelLocation;
    private float strength;
    private int texelWidthLocation;
    private int texelHeightLocation;
    private int nextraLocation;
    /**
     * Sent unchanged to the shader's extra uniform; DualBlurFilter passes 1 for its first pass and
     * 0 for its second.
     */
    private final int level;

    public BlurFilter(Context context, int level) {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(context, "shaders/huajiao_blur_vert.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(context, "shaders/huajiao_blur_frag.glsl"));

        strength = 0.0f;
        // -1 marks a location not yet looked up; GL ignores uniform calls on location -1, so
        // nothing is set before b_ runs.
        texelWidthLocation = -1;
        texelHeightLocation = -1;
        nextraLocation = -1;
        nctrlLevelLocation = -1;

        this.level = level;
    }

    @Override
    public void b_() {
        super.b_();
        texelWidthLocation = GLES20.glGetUniformLocation(X(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(X(), "texelHeight");
        nextraLocation = GLES20.glGetUniformLocation(X(), "extra");
        nctrlLevelLocation = GLES20.glGetUniformLocation(X(), "ctrlLevel");
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        updateTexelSize();
    }

    private void updateTexelSize() {
        a(texelWidthLocation, (float) z);
        a(texelHeightLocation, (float) A);
    }

    /**
     * Clamps to the range 0..100: -5 becomes 0, 150 becomes 100, and 40 stays 40.
     */
    public void setBlurLevel(float newStrength) {
        strength = newStrength < 0.0f ? 0.0f : newStrength;
        strength = strength > 100.0f ? 100.0f : strength;
    }

    @Override
    protected void e() {
        super.e();
        GLES20.glUniform1f(nctrlLevelLocation, strength);
        GLES20.glUniform1i(nextraLocation, level);
    }
}
