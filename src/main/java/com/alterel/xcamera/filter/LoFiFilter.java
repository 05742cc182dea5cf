/*
 * Filter whose fragment shader samples the input together with two images loaded from assets, plus
 * a second texture-coordinate attribute filled from the fixed array TextureCoords.a. b_() resolves
 * the shader's uniform and attribute locations, builds that coordinate buffer and loads both
 * images. e() binds the images to texture units 1 and 2 and enables the attribute, and e_()
 * unbinds them and disables it. b() deletes both textures and resets their ids to -1, the value
 * that makes bind and unbind do nothing.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

public class LoFiFilter extends GPUImageFilter {
    private FloatBuffer textureCoordBuffer;

    protected int staticTexCoordLocation;

    private int filterStrengthLocation;

    /**
     * -1 marks a texture that is not loaded; bindTexture and unbindTexture skip any id equal to
     * it.
     */
    public int mapTexture = -1;
    public int vignetteMapTexture = -1;

    public int mapLocation;
    public int vignetteMapLocation;

    public LoFiFilter() {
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
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/lo_fi/frag.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        // X() supplies the program handle for these lookups. A name the shader lacks gives -1, and
        // GL silently ignores uniform writes to location -1.
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        vignetteMapLocation = GLES20.glGetUniformLocation(X(), "vignette_map");
        filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
        staticTexCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");

        // The buffer takes four bytes per float in native byte order, as GL expects for
        // client-side arrays. position(0) rewinds after put so reading starts at the first
        // coordinate.
        textureCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(TextureCoords.a).position(0);

        loadTextures();
        a(filterStrengthLocation, 1.0f);
    }

    private void bindTexture(int texUnit, int texture, int textureUniform, int textureUnit) {
        // The sampler uniform receives the unit index (1 for GL_TEXTURE1), not the texture id. The
        // two must match or the shader samples the wrong unit.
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
        // -1 is GPUImage's no-texture value, so a new texture name is generated for the decoded
        // image.
        return OpenGlUtils.loadTexture(jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(
                jp.co.cyberagent.app.context.AppContextHolder.context, assetImageName), -1, true);
    }

    private void loadTextures() {
        mapTexture = loadTexture("filters/lo_fi/map.png");
        vignetteMapTexture = loadTexture("filters/lo_fi/vignette_map.png");
    }

    @Override
    public void b() {
        super.b();
        releaseTextures();
    }

    private void releaseTextures() {
        int[] textureIds = new int[] {
                mapTexture, vignetteMapTexture,
        };

        // Both ids are deleted in one call. Resetting them to -1 afterwards stops e() and e_()
        // from binding deleted names.
        GLES20.glDeleteTextures(2, textureIds, 0);

        mapTexture = -1;
        vignetteMapTexture = -1;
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

        bindTexture(GLES20.GL_TEXTURE1, mapTexture, mapLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, vignetteMapTexture, vignetteMapLocation, 2);

        // Rewinding before each use keeps the pointer at the first coordinate, whatever moved the
        // buffer's position earlier.
        textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(staticTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(staticTexCoordLocation);
    }

    @Override
    protected void e_() {
        super.e_();

        unbindTexture(GLES20.GL_TEXTURE1, mapTexture);
        unbindTexture(GLES20.GL_TEXTURE2, vignetteMapTexture);

        GLES20.glDisableVertexAttribArray(staticTexCoordLocation);
    }
}
