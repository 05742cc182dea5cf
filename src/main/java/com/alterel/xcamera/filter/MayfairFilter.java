/*
 * Filter whose fragment shader samples the input together with four images loaded from assets,
 * plus a second texture-coordinate attribute filled from the fixed array TextureCoords.a. b_()
 * resolves the uniform and attribute locations, builds that buffer and loads all four images. e()
 * binds the images to texture units 1 to 4 and enables the attribute, while e_() reverses both
 * steps. b() deletes the four textures and resets each id to -1.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

public class MayfairFilter extends GPUImageFilter {
    private FloatBuffer textureCoordBuffer;

    protected int staticTexCoordLocation;

    private int filterStrengthLocation;

    /**
     * Each id is -1 until loadTextures runs and again after releaseTextures, and bind and unbind
     * ignore -1.
     */
    public int glowFieldTexture = -1;
    public int overlayTexture = -1;
    public int colorOverlayTexture = -1;
    public int colorGradientTexture = -1;

    /**
     * There is no location field for the gradient image; colorGradientTexture is fed through the
     * shader's "map" sampler, held in mapLocation.
     */
    public int mapLocation;
    public int glowFieldLocation;
    public int overlayLocation;
    public int colorOverlayLocation;

    public MayfairFilter() {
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
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/mayfair/frag.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        // A name the shader does not declare comes back as -1, and GL ignores uniform writes to
        // -1.
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        glowFieldLocation = GLES20.glGetUniformLocation(X(), "glowField");
        overlayLocation = GLES20.glGetUniformLocation(X(), "overlay");
        colorOverlayLocation = GLES20.glGetUniformLocation(X(), "colorOverlay");
        filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
        staticTexCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");

        // Holds TextureCoords.a.length floats at four bytes each, in native order. position(0)
        // after put rewinds so GL reads from the first float.
        textureCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(TextureCoords.a).position(0);


        loadTextures();
        a(filterStrengthLocation, 1.0f);
    }

    private int loadTexture(String assetImageName) {
        // Passing -1 asks GPUImage's loader for a fresh texture name instead of reusing one.
        return OpenGlUtils.loadTexture(jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(
                jp.co.cyberagent.app.context.AppContextHolder.context, assetImageName), -1, true);
    }

    private void loadTextures() {
        glowFieldTexture = loadTexture("filters/mayfair/glowField.png");
        overlayTexture = loadTexture("filters/mayfair/overlayMap100.png");
        colorOverlayTexture = loadTexture("filters/mayfair/colorOverlay.png");
        colorGradientTexture = loadTexture("filters/mayfair/colorGradient.png");
    }

    @Override
    public void b() {
        super.b();
        releaseTextures();
    }

    private void releaseTextures() {
        int[] textureIds = new int[] {
                glowFieldTexture, overlayTexture, colorOverlayTexture, colorGradientTexture,
        };

        // The count 4 matches the array length, so all four ids are freed in one call.
        GLES20.glDeleteTextures(4, textureIds, 0);

        glowFieldTexture = -1;
        overlayTexture = -1;
        colorOverlayTexture = -1;
        colorGradientTexture = -1;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
    }

    private void bindTexture(int texUnit, int texture, int textureUniform, int textureUnit) {
        // textureUnit must equal the unit chosen by texUnit, for example 3 with GL_TEXTURE3,
        // because the sampler uniform stores a unit index.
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

    @Override
    protected void e() {
        super.e();

        // Units start at 1 and leave unit 0 alone. Each image takes the next unit, and its sampler
        // uniform gets the same number.
        bindTexture(GLES20.GL_TEXTURE1, glowFieldTexture, glowFieldLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, overlayTexture, overlayLocation, 2);
        bindTexture(GLES20.GL_TEXTURE3, colorOverlayTexture, colorOverlayLocation, 3);
        // The gradient image is bound to the sampler named "map", not to a sampler of its own.
        bindTexture(GLES20.GL_TEXTURE4, colorGradientTexture, mapLocation, 4);

        // Resetting the read position makes the two-floats-per-vertex pointer start at the first
        // coordinate on every call.
        textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(staticTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(staticTexCoordLocation);
    }

    @Override
    protected void e_() {
        super.e_();

        // Each unit is selected again before 0 is bound, so the correct unit is cleared.
        unbindTexture(GLES20.GL_TEXTURE1, glowFieldTexture);
        unbindTexture(GLES20.GL_TEXTURE2, overlayTexture);
        unbindTexture(GLES20.GL_TEXTURE3, colorOverlayTexture);
        unbindTexture(GLES20.GL_TEXTURE4, colorGradientTexture);

        GLES20.glDisableVertexAttribArray(staticTexCoordLocation);
    }
}
