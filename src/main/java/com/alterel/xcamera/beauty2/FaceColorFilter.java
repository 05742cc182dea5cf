/*
 * Color and brightness pass that samples two lookup-table images from assets alongside the input.
 * a() finds the uniforms, uploads both tables as textures and sets the fixed level and enable
 * uniforms once. e() then binds the tables to units 1 and 2 and sends the two alpha values on each
 * draw, and e_() unbinds the tables. b() deletes the table textures and marks them -1 so later
 * binds are skipped.
 */
package com.alterel.xcamera.beauty2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class FaceColorFilter extends GPUImageFilter {

    /**
     * Volatile so values from setAlpha and setBrightAlpha, possibly called on another thread, are
     * seen by e(); both start at 0.
     */
    private volatile float alphaValue = 0;
    private volatile float brightAlphaValue = 0;

    private int lookUpGrayLocation;
    private int lookUpLocation;
    private int levelRangeInvLocation;
    private int levelBlackLocation;
    private int alphaLocation;
    private int enableBrightnessLocation;
    private int enableFaceColorLocation;
    private int brightAlphaLocation;

    /**
     * Set to -1 by deleteTextures, which bindTexture and unbindTexture treat as nothing to bind.
     */
    private int lookUpGrayTexture;
    private int lookUpTexture;

    public FaceColorFilter() {
        // The inline vertex shader copies position and the texture coordinate's xy straight
        // through.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/face_color_frag.glsl"));
    }

    @Override
    public void a() {
        super.a();
        lookUpGrayLocation = GLES20.glGetUniformLocation(X(), "lookUpGray");
        lookUpLocation = GLES20.glGetUniformLocation(X(), "lookUp");
        levelRangeInvLocation = GLES20.glGetUniformLocation(X(), "levelRangeInv");
        levelBlackLocation = GLES20.glGetUniformLocation(X(), "levelBlack");
        alphaLocation = GLES20.glGetUniformLocation(X(), "alpha");
        enableBrightnessLocation = GLES20.glGetUniformLocation(X(), "enableBrightness");
        enableFaceColorLocation = GLES20.glGetUniformLocation(X(), "enableFaceColor");
        brightAlphaLocation = GLES20.glGetUniformLocation(X(), "brightAlpha");

        // Both tables are uploaded once at init and kept until b(), not reloaded per draw.
        lookUpGrayTexture = loadLookupTexture("filters/facecolor/lookup_table_gray.png");
        lookUpTexture = loadLookupTexture("filters/facecolor/lookup_table.png");
        // Fixed level values, set once at init; no setter in this class changes them.
        a(levelBlackLocation, 0.019608f);
        a(levelRangeInvLocation, 1.0408f);
        d(enableBrightnessLocation, 1);
        d(enableFaceColorLocation, 1);
    }

    @Override
    protected void e() {
        super.e();
        // The tables go to units 1 and 2, and the index passed must agree with the GL_TEXTUREn
        // constant for the sampler to read the right unit.
        bindTexture(GLES20.GL_TEXTURE1, lookUpTexture, lookUpLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, lookUpGrayTexture, lookUpGrayLocation, 2);
        // Both alphas are re-sent on every draw, so a setter change applies at the next draw.
        GLES20.glUniform1f(alphaLocation, alphaValue);
        GLES20.glUniform1f(brightAlphaLocation, brightAlphaValue);
    }

    @Override
    protected void e_() {
        super.e_();
        unbindTexture(GLES20.GL_TEXTURE1, lookUpTexture);
        unbindTexture(GLES20.GL_TEXTURE2, lookUpGrayTexture);
    }

    public void setAlpha(float alpha) {
        this.alphaValue = alpha;
    }

    public void setBrightAlpha(float alpha) {
        this.brightAlphaValue = alpha;
    }

    private int loadLookupTexture(String path) {
        Bitmap bmp = jp.co.cyberagent.android.gpuimage.util.AssetUtil.d(jp.co.cyberagent.app.context.AppContextHolder.context, path);
        return OpenGlUtils.a(bmp, -1, true);
    }

    /**
     * Deletes the table textures first, then calls super.b().
     */
    @Override
    public void b() {
        deleteTextures();
        super.b();
    }

    /**
     * Deletes both ids in one call, then sets them to -1 so bind and unbind skip them afterwards.
     */
    private void deleteTextures() {
        GLES20.glDeleteTextures(2, new int[]{lookUpGrayTexture, lookUpTexture}, 0);
        lookUpGrayTexture = -1;
        lookUpTexture = -1;
    }

    /**
     * active lut texture and bind.
     *
     * @param textureRef
     *            texture unit, such as gl_texture1
     * @param textureId
     *            texture id
     * @param uniform
     *            texture location
     * @param index
     *            texture unit index
     */
    private void bindTexture(final int textureRef, final int textureId,
                             final int uniform, final int index) {
        if (textureId != -1) {
            GLES20.glActiveTexture(textureRef);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uniform, index);
        }
    }

    /**
     * Resets the given unit to texture 0, and is skipped for -1 so a deleted table leaves the unit
     * untouched.
     */
    private void unbindTexture(final int textureRef, final int textureId) {
        if (textureId != -1) {
            GLES20.glActiveTexture(textureRef);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
