/*
 * A GPUImageFilter whose vertex shader passes position and texture coordinate through unchanged
 * and whose fragment shader is read from the shaders/paint_eraser_fragment.glsl asset. Besides the
 * input, it samples dirtyTexture and onTouchTexture. configureTextures stores those two ids and
 * then delegates to super.a; b_ looks up their uniforms, e binds them to texture units 1 and 2,
 * and e_ unbinds those units again.
 */
package com.alterel.xcamera.paint.gpu;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class EraserFilter extends GPUImageFilter {

    private int dirtyLocation;
    private int onTouchLocation;

    /**
     * Both are -1 until configureTextures or a caller assigns them; e binds whatever value is held
     * at that moment.
     */
    public int dirtyTexture = -1;
    public int onTouchTexture = -1;

    public EraserFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/paint_eraser_fragment.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        dirtyLocation = GLES20.glGetUniformLocation(v, "dirtyTexture");
        onTouchLocation = GLES20.glGetUniformLocation(v, "onTouchTexture");
    }

    @Override
    protected void e() {
        super.e();
        // A location of -1 means the shader has no such uniform, so that unit is left alone. The
        // uniform receives the unit number, not the texture id.
        if (-1 != dirtyLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dirtyTexture);
            GLES20.glUniform1i(dirtyLocation, 1);
        }
        if (-1 != onTouchLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, onTouchTexture);
            GLES20.glUniform1i(onTouchLocation, 2);
        }
    }

    @Override
    protected void e_() {
        super.e_();
        // Uses the same -1 checks as e, so only units that e bound are reset to texture 0.
        if (-1 != dirtyLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (-1 != onTouchLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    public void b() {
        super.b();
    }


    /**
     * The fields are set before delegating to super.a, so anything it triggers sees this call's
     * textures.
     */
    public void configureTextures(final int inputTexture, final int dirty, final int onTouch, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {
        dirtyTexture = dirty;
        onTouchTexture = onTouch;
        super.a(inputTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
    }

}
