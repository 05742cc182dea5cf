/*
 * Draws geometry in one flat color. The vertex shader passes positions through unchanged with an
 * 8-pixel point size and leaves the declared uMvpMatrix unused, and the fragment shader outputs
 * uColor.
 */
package com.alterel.xcamera.filter.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ColorPointFilter extends GPUImageFilter {

    private static final float[] defaultColor = new float[]{1.0f,0.0f,0.0f,1.0f};

    private int colorLocation;

    public ColorPointFilter() {
        super("attribute vec4 position;\n" +
                "uniform mat4 uMvpMatrix;\n" +
                "void main() {" +
                "   gl_Position = position;\n" +
                "   gl_PointSize = 8.0;\n" +
                "}", "precision mediump float;\n" +
                "uniform vec4 uColor;\n" +
                "void main() {\n" +
                "   gl_FragColor = uColor;\n" +
                "}");
    }

    @Override
    public void onInit() {
        super.onInit();

        // The location is read after super.onInit, because the program exists only from then on.
        colorLocation = GLES20.glGetUniformLocation(mGLProgId,"uColor");
    }

    @Override
    protected void onDrawArraysPre() {
        // uColor is reset to opaque red just before every draw, so no other color can persist
        // between frames.
        GLES20.glUniform4fv(colorLocation, 1, defaultColor, 0);
    }
}
