/*
 * Outputs only the red and green channels of the input, each switched on or off by a flag. Blue is
 * always 0 and alpha always 1. setChannels only stores the flags, and e() sends them as a vec2, so
 * a change shows from the next call of e().
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Keeps the chosen mask channels of its input (red, green) and clears the others.
 */
public class ChannelMaskFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp vec2 channels;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.r * channels.x, color.g * channels.y, 0.0, 1.0);\n" +
            "}";

    private int channelsLocation;
    private boolean red = true;
    private boolean green = true;

    public ChannelMaskFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        channelsLocation = GLES20.glGetUniformLocation(X(), "channels");
    }

    public void setChannels(boolean red, boolean green) {
        this.red = red;
        this.green = green;
    }

    @Override
    protected void e() {
        super.e();
        // True becomes 1 and false becomes 0, so setChannels(true, false) gives (r, 0, 0, 1).
        GLES20.glUniform2f(channelsLocation, red ? 1f : 0f, green ? 1f : 0f);
    }
}
