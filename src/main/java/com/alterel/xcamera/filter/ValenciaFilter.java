/*
 * Applies a color effect from the valencia fragment-shader asset using two lookup textures, map
 * and gradient_map, bound on units 1 and 2. b_() finds the uniforms, loads both bitmaps and sets
 * u_filterStrength to 1.0. e() and e_() bind and unbind the textures, and b() deletes them. The
 * vertex shader passes position through, so a transform given to the draw leaves the quad in
 * place.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ValenciaFilter extends GPUImageFilter {
    private static final String VERTEX = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMvpMatrix;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * -1 marks a texture as absent; bindTexture and unbindTexture skip it, and releaseTextures
     * restores it after deleting.
     */
    public int mapTexture = -1;
    public int gradientTexture = -1;

    public int mapLocation;
    public int gradientMapLocation;

    private int strengthLocation;

    public ValenciaFilter() {
        super(VERTEX, jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/valencia/frag.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        mapLocation = GLES20.glGetUniformLocation(X(), "map");
        gradientMapLocation = GLES20.glGetUniformLocation(X(), "gradient_map");
        strengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");

        // Textures load after the locations are found, and strength is fixed at 1.0 with no setter
        // in this class.
        loadTextures();
        a(strengthLocation, 1.0f);
    }

    private void bindTexture(int unit, int texture, int shaderTextureLocation, int textureUnit) {
        if (texture != -1) {
            GLES20.glActiveTexture(unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(shaderTextureLocation, textureUnit);
        }
    }

    private void unbindTexture(int unit, int texture) {
        if (texture != -1) {
            GLES20.glActiveTexture(unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    private int loadTexture(String name) {
        final Bitmap bitmap = jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(jp.co.cyberagent.app.context.AppContextHolder.context, name);
        final int texture = OpenGlUtils.loadTexture(bitmap, -1, true);
        return texture;
    }

    private void loadTextures() {
        mapTexture = loadTexture("filters/valencia/map.png");
        gradientTexture = loadTexture("filters/valencia/gradient_map.png");
    }

    @Override
    public void b() {
        super.b();
        releaseTextures();
    }

    private void releaseTextures() {
        final int[] textures = new int[] {mapTexture, gradientTexture};
        // Both ids go into one delete call and return to -1, so later bind calls do nothing.
        GLES20.glDeleteTextures(textures.length, textures, 0);
        mapTexture = gradientTexture = -1;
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

        // Each GL_TEXTUREn enum is paired with the same plain index for its sampler: unit 1 for
        // map, unit 2 for gradient_map.
        bindTexture(GLES20.GL_TEXTURE1, mapTexture, mapLocation, 1);
        bindTexture(GLES20.GL_TEXTURE2, gradientTexture, gradientMapLocation, 2);
    }

    @Override
    protected void e_() {
        super.e_();

        unbindTexture(GLES20.GL_TEXTURE1, mapTexture);
        unbindTexture(GLES20.GL_TEXTURE2, gradientTexture);
    }
}
