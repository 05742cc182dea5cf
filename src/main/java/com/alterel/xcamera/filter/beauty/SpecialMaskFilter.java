/*
 * Draws an arbitrary triangle list with a shader pair loaded from app assets, using
 * three-component positions and two-component texture coordinates. Unlike the quad filters, it
 * sets no matrix and binds no texture itself.
 */
package com.alterel.xcamera.filter.beauty;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.AssetUtil;
import jp.co.cyberagent.app.context.AppContextHolder;

public class SpecialMaskFilter extends GPUImageFilter {


    public SpecialMaskFilter() {
        super(AssetUtil.readEncryptedAssetText(AppContextHolder.context,"shaders/special_mask_vertex.glsl"),
                AssetUtil.readEncryptedAssetText(AppContextHolder.context,"shaders/special_mask_frag.glsl"));
    }

    /**
     * count is a vertex count, so vertices needs 3*count floats and textureCoords 2*count. Each
     * three consecutive vertices form one triangle.
     */
    public void onDrawPoints(FloatBuffer vertices,FloatBuffer textureCoords,int count) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if(mIsInitialized) {
            ((Buffer) vertices).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 3,
                    GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2,
                    GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);

            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        }
    }
}
