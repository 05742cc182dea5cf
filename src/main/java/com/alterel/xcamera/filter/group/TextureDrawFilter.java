/*
 * Replaces the GPUImageFilter draw with one that takes its vertex and texture-coordinate buffers
 * from the caller. It draws TextureCoords.pointCount vertices as a triangle fan, binding the given
 * texture to unit 0 and running the e() and e_() hooks around the draw.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.mapping2.TextureCoords;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class TextureDrawFilter extends GPUImageFilter {
    @Override
    public void a(int width, int height) {
        super.a(width, height);
    }

    @Override
    public void a(int textureId, FloatBuffer verticesBuffer, FloatBuffer drawableTexCoords, MvpTransform trans) {
        GLES20.glUseProgram(v);
        R();
        // Nothing is drawn, and e() and e_() are not called, unless B is set.
        if (B) {
            // Both buffers are rewound before use and must hold at least TextureCoords.pointCount
            // pairs of two floats each.
            verticesBuffer.position(0);
            GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, verticesBuffer);
            GLES20.glEnableVertexAttribArray(w);
            drawableTexCoords.position(0);
            GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, drawableTexCoords);
            GLES20.glEnableVertexAttribArray(y);
            // An id of -1 skips the binding, leaving whatever texture is already bound on unit 0.
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(x_2, 0);
            }
            e();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, TextureCoords.pointCount);
            GLES20.glDisableVertexAttribArray(w);
            GLES20.glDisableVertexAttribArray(y);
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            e_();
        }
    }

}
