/*
 * Blends the frame with a smoothed copy of the same size on texture unit 1. drawTexture stores the
 * smoothed texture id and then draws, and e() binds that id and sends the opacity. A direct call
 * to a(...) uses the id stored last, which is -1 at first. setOpacity only stores the value, which
 * e() sends each time.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Mixes a smoothed copy (second texture) into the frame on skin-toned pixels, by the opacity.
 */
public class SkinSmoothFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D smoothTexture;\n" +
            "uniform lowp float opacity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 smoothColor = texture2D(smoothTexture, textureCoordinate);\n" +
            "    lowp float skin = step(color.b, color.r) * step(color.g, color.r);\n" +
            "    gl_FragColor = mix(color, smoothColor, opacity * skin);\n" +
            "}";

    private int smoothTextureLocation;
    private int opacityLocation;
    private int smoothTexture = -1;
    private float opacity = 1.0f;

    public SkinSmoothFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        smoothTextureLocation = GLES20.glGetUniformLocation(X(), "smoothTexture");
        opacityLocation = GLES20.glGetUniformLocation(X(), "opacity");
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void drawTexture(int texture, int smoothTexture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        this.smoothTexture = smoothTexture;
        a(texture, cubeBuffer, textureBuffer, transform);
    }

    @Override
    protected void e() {
        super.e();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, smoothTexture);
        GLES20.glUniform1i(smoothTextureLocation, 1);
        GLES20.glUniform1f(opacityLocation, opacity);
        // Unit 0 is made active again after binding unit 1, so later binds do not replace the
        // smoothed texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
