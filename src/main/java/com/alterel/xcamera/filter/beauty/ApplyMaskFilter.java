/*
 * Draws a texture through a shader pair that also samples a second, mask texture, with the main
 * image on unit 0 and the mask on unit 1. onInit must run first so the locations of the mask
 * sampler and the longLegK uniform are read from the linked program. onDraw then sets the MVP
 * matrix, feeds two-component positions and texture coordinates, draws a four-vertex triangle
 * strip and unbinds each unit it bound.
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

public class ApplyMaskFilter extends GPUImageFilter {

    /**
     * Location of the mask sampler inputImageTexture2; it stays 0 until onInit runs.
     */
    private int maskTextureLocation;

    private int longLegKLocation;

    //顶点坐标
    private float[] vertexCoords = new float[]{
            -1.05f, -1.05f,
            1.05f, -1.05f,
            -1.05f, 1.05f,
            1.05f, 1.05f
    };

    private float[] textureCoords = new float[]{
            0.0f,0.0f,
            1.0f,0.0f,
            0.0f,1.0f,
            1.0f,1.0f
    };

    /**
     * Both shader sources are read from app assets through AppContextHolder.context when the
     * filter is constructed.
     */
    public ApplyMaskFilter() {
        super(AssetUtil.readEncryptedAssetText(AppContextHolder.context, "shaders/apply_mask_vertex.glsl"),
                AssetUtil.readEncryptedAssetText(AppContextHolder.context, "shaders/apply_mask_frag.glsl"));
    }

    @Override
    public void onInit() {
        super.onInit();
        maskTextureLocation = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2");
        longLegKLocation = GLES20.glGetUniformLocation(mGLProgId,"longLegK");
    }

    public void onDraw(int textureId, int maskTextureId, FloatBuffer vertices,
                       FloatBuffer textureCoords, MvpTransform transformMatrix) {
        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run after the program is bound, so any uniforms they write land on this
        // program.
        runPendingOnDrawTasks();
        // Nothing is drawn until the base filter marks itself initialized, although the program
        // stays bound.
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

            // An id equal to NO_TEXTURE skips the bind, so that sampler reads whatever unit 0
            // already holds.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.mGLUniformTexture, 0);
            }

            if(maskTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
                GLES20.glUniform1i(this.maskTextureLocation, 1);
            }

            // longLegK is written as 0 on every draw, and no member of this class sets another
            // value.
            GLES20.glUniform1f(longLegKLocation,0f);
            // Four strip vertices form one quad, so vertices and textureCoords each need at least
            // 8 floats (4 × 2).
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

            // The unbind steps mirror the bind checks, so only units 0 and 1 that were used above
            // are reset to NO_TEXTURE.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            if(maskTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

        }
    }
}
