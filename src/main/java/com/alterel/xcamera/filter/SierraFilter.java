/*
 * Applies a color effect from the sierra fragment-shader asset, sampling five bitmap textures
 * loaded from assets. b_() finds the uniforms, builds a fixed texture-coordinate buffer, loads the
 * bitmaps and sets the strength to 1.0. e() binds the textures on units 1 to 5 plus the extra
 * coordinate array, e_() unbinds them, and b() deletes the textures.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SierraFilter extends GPUImageFilter {
    /**
     * Position passes through without uMvpMatrix, so a transform passed to the draw does not move
     * the quad. staticTexCoord carries a second coordinate set, filled from TextureCoords.a rather than from
     * the caller.
     */
    private static final String VERTEX = "attribute vec4 position;\n" +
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
            "}";

    /**
     * -1 means no texture: bindTexture and unbindTexture skip it, and releaseTextures puts every
     * field back to -1 after deleting.
     */
    public int smokeTexture = -1;
    public int overlayTexture = -1;
    public int vignetteTexture = -1;
    public int softLightTexture = -1;
    public int mapTexture = -1;

    /**
     * Sampler uniform locations found in b_(); e() pairs each with one texture unit.
     */
    public int smokeLocation;
    public int overlayMapLocation;
    public int vignetteLocation;
    public int softLightLocation;
    public int mapLocation;

    private int strengthLocation;
    protected int textureCoordLocation;
    private FloatBuffer vertexBuffer;

    public SierraFilter() {
        super(VERTEX, jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/sierra/frag.glsl"));
    }

    @Override
    public void b_() {
        super.b_();

        smokeLocation = GLES20.glGetUniformLocation(X(), "smoke");
        vignetteLocation = GLES20.glGetUniformLocation(X(), "vignette");
        overlayMapLocation = GLES20.glGetUniformLocation(X(), "overlay_map");
        softLightLocation = GLES20.glGetUniformLocation(X(), "soft_light");
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        // u_filterStrength is found here and given 1.0 at the end of b_(), after the textures
        // load.
        strengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");

        textureCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");
        // Four bytes per float in a direct, native-order buffer, as glVertexAttribPointer needs
        // for client-side data. For example, 8 floats in TextureCoords.a take 32 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.a.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewound after the put so GL reads from the first coordinate.
        vertexBuffer.put(TextureCoords.a).position(0);

        loadTextures();
        a(strengthLocation, 1.0f);
    }

    private int loadTexture(String name) {
        // Reads the bitmap through AssetUtil.e and uploads it with OpenGlUtils.loadTexture,
        // returning the texture id it gives.
        final Bitmap bitmap = jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(jp.co.cyberagent.app.context.AppContextHolder.context, name);
        final int texture = OpenGlUtils.loadTexture(bitmap, -1, true);
        return texture;
    }

    private void loadTextures() {
        // overlay_map comes from the shared folder, the other four from the sierra folder.
        smokeTexture = loadTexture("filters/sierra/smoke.png");
        overlayTexture = loadTexture("filters/shared/overlay_map.png");
        vignetteTexture = loadTexture("filters/sierra/vignette.png");
        softLightTexture = loadTexture("filters/sierra/soft_light.png");
        mapTexture = loadTexture("filters/sierra/map.png");
    }

    @Override
    public void b() {
        super.b();
        releaseTextures();
    }

    private void releaseTextures() {
        // All five ids go into one delete call, then return to -1 so a later e() or e_() binds
        // nothing instead of a deleted name.
        final int[] textures = new int[] {smokeTexture, overlayTexture, vignetteTexture, softLightTexture, mapTexture};
        GLES20.glDeleteTextures(5, textures, 0);
        smokeTexture = overlayTexture = vignetteTexture = softLightTexture = mapTexture = -1;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
    }

    /**
     * unit is the GL_TEXTUREn enum and textureUnit the plain index the sampler uniform takes;
     * GL_TEXTURE3 pairs with 3, and a mismatch would point the sampler at a different image.
     */
    private void bindTexture(int unit, int texture, int shaderTextureLocation, int textureUnit) {
        if (texture != -1) {
            GLES20.glActiveTexture(unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(shaderTextureLocation, textureUnit);
        }
    }

    /**
     * Binds 0 on the same unit so no filter texture stays attached there.
     */
    private void unbindTexture(int unit, int texture) {
        if (texture != -1) {
            GLES20.glActiveTexture(unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    protected void e() {
        super.e();

        // Units 1 to 5 hold the lookup textures, leaving unit 0 untouched.
        bindTexture(GLES20.GL_TEXTURE1, smokeTexture, smokeLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, overlayTexture, overlayMapLocation, 2);
        bindTexture(GLES20.GL_TEXTURE3, vignetteTexture, vignetteLocation, 3);
        bindTexture(GLES20.GL_TEXTURE4, softLightTexture, softLightLocation, 4);
        bindTexture(GLES20.GL_TEXTURE5, mapTexture, mapLocation, 5);

        // glVertexAttribPointer reads from the buffer's current position, so it is rewound on
        // every bind.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
    }

    @Override
    protected void e_() {
        super.e_();

        unbindTexture(GLES20.GL_TEXTURE1, smokeTexture);
        unbindTexture(GLES20.GL_TEXTURE2, overlayTexture);
        unbindTexture(GLES20.GL_TEXTURE3, vignetteTexture);
        unbindTexture(GLES20.GL_TEXTURE4, softLightTexture);
        unbindTexture(GLES20.GL_TEXTURE5, mapTexture);

        // Enabled attribute arrays are GL state shared across programs, so this one is switched
        // off to keep it from applying to later draws.
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
    }
}
