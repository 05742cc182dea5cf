/*
 * Filter whose fragment shader samples the input together with two images loaded from assets, plus
 * a second texture-coordinate attribute filled from the fixed array TextureCoords.a. b_() looks up
 * locations, builds that coordinate buffer and loads the images. e() binds the images to units 1
 * and 2 and enables the attribute, and e_() undoes both. b() deletes the two textures and sets
 * their ids back to -1.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

public class PerpetuaFilter extends GPUImageFilter {
    private FloatBuffer textureCoordBuffer;

    protected int staticTexCoordLocation;

    private int filterStrengthLocation;

    public int mapTexture = -1;
    /**
     * Both ids start at -1, which bind and unbind treat as nothing to do.
     */
    public int overlayMapTexture = -1;

    public int mapLocation;
    public int overlayMapLocation;

    public PerpetuaFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec2 staticTextureCoordinate;\n" +
                        "varying vec2 staticTexCoord;\n" +
                        "uniform mat4 uMvpMatrix;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    staticTexCoord = staticTextureCoordinate;\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/perpetua/frag.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        // overlayMapLocation resolves the "vignette_map" uniform, so overlay_map.png is what the
        // shader reads under that name.
        overlayMapLocation = GLES20.glGetUniformLocation(X(), "vignette_map");
        filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
        staticTexCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");

        // Four bytes per float in native order. Rewinding after put leaves the buffer ready to
        // read from its first coordinate.
        textureCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(TextureCoords.a).position(0);

        loadTextures();
        a(filterStrengthLocation, 1.0f);
    }

    private void bindTexture(int texUnit, int texture, int textureUniform, int textureUnit) {
        // The uniform stores the unit number, so texUnit and textureUnit must agree, for example
        // GL_TEXTURE2 with 2.
        if (texture != -1) {
            GLES20.glActiveTexture(texUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(textureUniform, textureUnit);
        }
    }

    private void unbindTexture(int texUnit, int texture) {
        if (texture != -1) {
            GLES20.glActiveTexture(texUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    private int loadTexture(String assetImageName) {
        // -1 requests a newly generated texture name from GPUImage's OpenGlUtils rather than reuse
        // of an existing one.
        return OpenGlUtils.loadTexture(jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(
                jp.co.cyberagent.app.context.AppContextHolder.context, assetImageName), -1, true);
    }

    private void loadTextures() {
        mapTexture = loadTexture("filters/perpetua/map.png");
        overlayMapTexture = loadTexture("filters/perpetua/overlay_map.png");
    }

    @Override
    public void b() {
        super.b();
        releaseTextures();
    }

    private void releaseTextures() {
        int[] textureIds = new int[] {
                mapTexture, overlayMapTexture,
        };

        // One call frees both names. The -1 reset keeps later e() and e_() calls from touching
        // them.
        GLES20.glDeleteTextures(2, textureIds, 0);

        mapTexture = -1;
        overlayMapTexture = -1;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
    }

    @Override
    protected void e() {
        super.e();

        // Unit 0 is left alone; the map uses unit 1 and the overlay uses unit 2.
        bindTexture(GLES20.GL_TEXTURE1, mapTexture, mapLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, overlayMapTexture, overlayMapLocation, 2);

        // Rewound on each call so the attribute pointer always starts at the first pair.
        textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(staticTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(staticTexCoordLocation);
    }

    @Override
    protected void e_() {
        super.e_();

        unbindTexture(GLES20.GL_TEXTURE1, mapTexture);
        unbindTexture(GLES20.GL_TEXTURE2, overlayMapTexture);

        GLES20.glDisableVertexAttribArray(staticTexCoordLocation);
    }
}
