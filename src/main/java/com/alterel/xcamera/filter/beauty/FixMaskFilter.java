/*
 * Draws a full quad with a shader that samples three textures at once, bound to units 0, 1 and 2
 * as inputImageTexture, inputImageTexture2 and inputImageTexture3. onInit reads the two extra
 * sampler locations after the base program links. onDraw sets the MVP matrix, uploads
 * two-component positions and texture coordinates, draws a four-vertex triangle strip and then
 * unbinds each unit it used.
 */
package com.alterel.xcamera.filter.beauty;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.util.AssetUtil;
import jp.co.cyberagent.app.context.AppContextHolder;

public class FixMaskFilter extends GPUImageFilter {

    /**
     * Sampler locations for the second and third textures; both stay 0 until onInit runs.
     */
    private int texture2Location;
    private int texture3Location;

    public FixMaskFilter() {
        // Shader sources are read from app assets through AppContextHolder.context at
        // construction.
        super(AssetUtil.readEncryptedAssetText(AppContextHolder.context,"shaders/fix_mask_vertex.glsl"),
                AssetUtil.readEncryptedAssetText(AppContextHolder.context,"shaders/fix_mask_frag.glsl"));
    }

    @Override
    public void onInit() {
        super.onInit();
        texture2Location = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture3");
    }

    public void onDraw(int textureId,int textureId2,int textureId3, FloatBuffer vertices,
                       FloatBuffer textureCoords, MvpTransform transformMatrix) {
        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run with this program bound, so any uniforms they set apply here.
        runPendingOnDrawTasks();
        if(mIsInitialized) {
            GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false,transformMatrix.d(), 0);
            ((Buffer) vertices).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2,
                    GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2,
                    GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            // Each texture is bound only if its id is not NO_TEXTURE; a skipped id leaves its
            // sampler reading whatever that unit already holds.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.mGLUniformTexture, 0);
            }

            if(textureId2 != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
                GLES20.glUniform1i(this.texture2Location, 1);
            }

            if(textureId3 != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId3);
                GLES20.glUniform1i(this.texture3Location, 2);
            }

            // One quad of four strip vertices, so each attribute buffer needs at least 8 floats.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

            // The unbind checks mirror the bind checks, so only the units touched above are reset.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            if(textureId2 != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            if(textureId3 != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

        }
    }
}
