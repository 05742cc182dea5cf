/*
 * Draws geometry in one fixed color. The vertex shader uses positions as they are and sets a
 * 4-pixel point size, and the fragment shader writes the uColor uniform. uColor is set on each
 * draw from a constant color.
 */
package com.cmcm.xcamera.faceswap.lift;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Solid color filter
 */

public class SolidColorFilter extends GPUImageFilter {

    /**
     * RGBA with full green and blue and full opacity.
     */
    private static final float[] defaultColor = new float[] {0f, 1f, 1f, 1f};

    private int colorLocation;

    public SolidColorFilter() {
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "uniform mat4 uMvpMatrix;\n" +
                        "void main() {" +
                        "   gl_Position = position;\n" +
                        "   gl_PointSize = 4.0;\n" +
                        "}",
                "" +
                        "precision mediump float;\n" +
                        "uniform vec4 uColor;\n" +
                        "void main() {\n" +
                        "   gl_FragColor = uColor;\n" +
                        "}"
        );
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookup needs the program that super.onInit has just linked.
        colorLocation = GLES20.glGetUniformLocation(mGLProgId, "uColor");
    }

    @Override
    protected void onDrawArraysPre() {
        // The same constant is uploaded on every draw, so the color cannot be changed from
        // outside.
        GLES20.glUniform4fv(colorLocation, 1, defaultColor, 0);
    }
}
