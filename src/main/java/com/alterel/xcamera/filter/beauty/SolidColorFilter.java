/*
 * Draws geometry in one colour: the vertex shader multiplies each position by uMvpMatrix and the
 * fragment shader writes uColor. The uColor location is looked up after the parent's b_ step runs.
 */
package com.alterel.xcamera.filter.beauty;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SolidColorFilter extends GPUImageFilter {
    private int colorLocation;

    public SolidColorFilter() {
        super("attribute vec4 position;\n" +
                "uniform mat4 uMvpMatrix;\n" +
                "void main() {" +
                "   gl_Position = uMvpMatrix * position;\n" +
                "}", "precision mediump float;\n" +
                "uniform vec4 uColor;\n" +
                "void main() {\n" +
                "   gl_FragColor = uColor;\n" +
                "}");
    }

    @Override
    public void b_() {
        super.b_();
        colorLocation = GLES20.glGetUniformLocation(v, "uColor");
    }
}
