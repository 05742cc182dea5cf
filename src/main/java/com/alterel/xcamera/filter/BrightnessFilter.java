/*
 * Shifts the RGB of every pixel by one uniform amount and leaves alpha as it is. The value is kept
 * in a field, so it can be given in the constructor before the location exists and is sent again
 * once a() looks the location up.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Adds brightness (-1..1) to every colour channel.
 */
public class BrightnessFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb + vec3(brightness), color.a);\n" +
            "}";

    private int brightnessLocation;
    private float brightness;

    public BrightnessFilter(float brightness) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.brightness = brightness;
    }

    @Override
    public void a() {
        super.a();
        brightnessLocation = GLES20.glGetUniformLocation(X(), "brightness");
        setBrightness(brightness);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        a(brightnessLocation, brightness);
    }
}
