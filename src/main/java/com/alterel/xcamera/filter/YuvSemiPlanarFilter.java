/*
 * Handles two-plane frames for YuvFrameFilter: luma goes into textures[0], and the interleaved
 * chroma plane goes into textures[1], which e() binds to unit 1.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

/**
 * NV21 frames: the luma plane, then interleaved V and U at half size.
 */
public class YuvSemiPlanarFilter extends YuvFrameFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D chromaTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    highp float y = texture2D(inputImageTexture, textureCoordinate).r;\n" +
            "    highp vec4 vu = texture2D(chromaTexture, textureCoordinate);\n" +
            "    highp float v = vu.r - 0.5;\n" +
            "    highp float u = vu.a - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}";

    private int chromaLocation;

    public YuvSemiPlanarFilter() {
        super(FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        chromaLocation = GLES20.glGetUniformLocation(X(), "chromaTexture");
    }

    @Override
    protected void uploadPlanes() {
        textures[0] = uploadPlane(textures[0], 0, frameWidth, frameHeight, GLES20.GL_LUMINANCE);
        // As GL_LUMINANCE_ALPHA at half width, each texel holds one byte pair: the first byte
        // lands in r (read as V) and the second in a (read as U). For 640×480, this plane starts
        // at byte 307200 and is 320×240 texels.
        textures[1] = uploadPlane(textures[1], frameWidth * frameHeight, frameWidth / 2, frameHeight / 2,
                GLES20.GL_LUMINANCE_ALPHA);
    }

    @Override
    protected void e() {
        super.e();
        bindPlane(1, textures[1], chromaLocation);
    }
}
