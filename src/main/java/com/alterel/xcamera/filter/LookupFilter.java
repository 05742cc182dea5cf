/*
 * Color grading through a lookup-table image. The constructor keeps the asset path, and b_() finds
 * the map and strength uniforms, uploads the table as a texture and sets strength to 1.0. Each
 * draw binds that texture to unit 1 through e() and unbinds it in e_(). b() deletes the texture
 * and resets lutTexture to -1, which turns the bind and unbind helpers into no-ops until b_() runs
 * again.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Lookup lut filter
 */
public class LookupFilter extends GPUImageFilter {

    // -- fields
    // shader param location
    public int                                 mapLocation;
    /**
     * Set once to 1.0 in b_(); there is no setter for it here.
     */
    private int                                filterStrengthLocation;

    // lut texture id
    public int                                 lutTexture      = -1;

    // asset path of the lut image
    private String                             lutPath;

    /**
     * @param lutPath
     *            asset path of the lut image
     */
    public LookupFilter(String lutPath) {
        // Only the fragment shader comes from assets; the inline vertex shader passes position and
        // texture coordinates straight through.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/lut_frag.glsl"));
        this.lutPath = lutPath;
    }

    @Override
    public void b_() {
        super.b_();
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
        // Loaded after the locations are fetched, so e() has a texture to bind from the first
        // draw.
        loadLutTexture();
        a(filterStrengthLocation, 1.0f);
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
     * Resets unit 1 to texture 0 after the draw; skipped once the table id is -1.
     */
    private void unbindTexture(final int textureRef, final int textureId) {
        if (textureId != -1) {
            GLES20.glActiveTexture(textureRef);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Decodes through AssetUtil.e and returns the texture id produced by OpenGlUtils.a.
     */
    private int loadTexture(String path) {
        Bitmap cacheBitmap = jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(jp.co.cyberagent.app.context.AppContextHolder.context, path);
        return OpenGlUtils.a(cacheBitmap, -1, true);
    }

    private void loadLutTexture() {
        lutTexture = loadTexture(lutPath);
    }

    /**
     * Runs the base release first, then deletes the table texture.
     */
    @Override
    public void b() {
        super.b();
        deleteLutTexture();
    }

    private void deleteLutTexture() {
        // A one-element array, since this filter owns only the table texture.
        GLES20.glDeleteTextures(1, new int[] {lutTexture}, 0);
        lutTexture = -1;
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
        // Binds the table on unit 1 with sampler index 1; the GL_TEXTURE1 constant and the index
        // must agree.
        bindTexture(GLES20.GL_TEXTURE1, lutTexture, mapLocation, 1);
    }

    @Override
    protected void e_() {
        super.e_();
        unbindTexture(GLES20.GL_TEXTURE1, lutTexture);
    }

}
