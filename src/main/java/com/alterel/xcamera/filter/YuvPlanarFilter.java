/*
 * Handles three-plane frames for YuvFrameFilter. uploadPlanes puts each plane into its own
 * single-channel texture, and e() binds V and U to units 1 and 2, while textures[0] is the main
 * input. The shader converts to RGB with the full-range BT.601 factors.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

/**
 * YV12 frames: the luma plane, then V and U planes at half size.
 */
public class YuvPlanarFilter extends YuvFrameFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    highp float y = texture2D(inputImageTexture, textureCoordinate).r;\n" +
            "    highp float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n" +
            "    highp float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}";

    private int vLocation;
    private int uLocation;

    public YuvPlanarFilter() {
        super(FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        vLocation = GLES20.glGetUniformLocation(X(), "vTexture");
        uLocation = GLES20.glGetUniformLocation(X(), "uTexture");
    }

    @Override
    protected void uploadPlanes() {
        // For 640×480, luma takes 307200 bytes from offset 0, V starts at 307200 and U at 384000,
        // each 320×240 = 76800 bytes.
        int lumaSize = frameWidth * frameHeight;
        textures[0] = uploadPlane(textures[0], 0, frameWidth, frameHeight, GLES20.GL_LUMINANCE);
        textures[1] = uploadPlane(textures[1], lumaSize, frameWidth / 2, frameHeight / 2, GLES20.GL_LUMINANCE);
        textures[2] = uploadPlane(textures[2], lumaSize + lumaSize / 4, frameWidth / 2, frameHeight / 2,
                GLES20.GL_LUMINANCE);
    }

    @Override
    protected void e() {
        super.e();
        bindPlane(1, textures[1], vLocation);
        bindPlane(2, textures[2], uLocation);
    }
}
