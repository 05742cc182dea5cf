/*
 * A single blur pass that samples a texture nine times along one direction and takes a weighted
 * sum of those samples. The spacing is kept in two fields and sent to the shader as a texel step
 * whenever the filter is set up, resized or given a new spacing. Running one pass across and one
 * down makes a two-dimensional blur.
 */
package com.alterel.xcamera.filter2;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * One directional Gaussian blur pass (9 taps). The spacing between taps is given in texels, so
 * (1, 0) blurs across and (0, 1) down; SoftBlurFilter runs one of each.
 */
public class MultiPassGridConverter extends GPUImageFilter {
    /**
     * The vertex shader copies texelStep into blurStep unchanged, so every fragment uses the same
     * step.
     */
    private static final String VERTEX = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform vec2 texelStep;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 blurStep;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    blurStep = texelStep;\n" +
            "}";
    /**
     * The weights add up to 0.9996, so a flat area keeps nearly its colour. The taps sit at 0 and
     * ±1 to ±4 steps, so with spacing (1, 0) each output mixes nine neighbouring texels in a row.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 blurStep;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2270;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + blurStep) * 0.1945;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - blurStep) * 0.1945;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + blurStep * 2.0) * 0.1216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - blurStep * 2.0) * 0.1216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + blurStep * 3.0) * 0.0540;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - blurStep * 3.0) * 0.0540;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + blurStep * 4.0) * 0.0162;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - blurStep * 4.0) * 0.0162;\n" +
            "    gl_FragColor = sum;\n" +
            "}";

    /**
     * Stays 0 until a() looks up the uniform in the built program.
     */
    private int texelStepLocation;
    private float spacingX;
    private float spacingY;

    public MultiPassGridConverter(float spacingX, float spacingY) {
        super(VERTEX, FRAGMENT);
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

    @Override
    public void a() {
        super.a();
        texelStepLocation = GLES20.glGetUniformLocation(X(), "texelStep");
        // Sends the stored spacing again now that texelStepLocation holds the real location.
        setTexelSpacing(spacingX, spacingY);
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        // Queues the upload again so the step is recomputed from whatever z and A hold after the
        // resize.
        setTexelSpacing(spacingX, spacingY);
    }

    /**
     * Stores the spacing so later a() calls reuse it. The upload runs inside the Runnable passed
     * to a(...), not at once. For example, spacingX 2 with z 4 gives a step of 0.5.
     */
    public void setTexelSpacing(final float spacingX, final float spacingY) {
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        a(new Runnable() {
            @Override
            public void run() {
                // Skips the upload while z or A is not positive, which avoids dividing by zero.
                // The uniform then keeps its previous value.
                if (z > 0 && A > 0) {
                    GLES20.glUniform2f(texelStepLocation, spacingX / z, spacingY / A);
                }
            }
        });
    }
}
