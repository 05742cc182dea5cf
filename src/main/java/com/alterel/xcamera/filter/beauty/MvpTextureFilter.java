/*
 * Draws a texture onto a quad placed by an MVP matrix. The vertex shader multiplies each position
 * by uMvpMatrix and passes texture coordinates through, and the fragment shader samples
 * inputImageTexture directly. onDraw binds the program, runs queued tasks, uploads the matrix and
 * the two-component attribute buffers, and binds the texture on unit 0. It brackets a four-vertex
 * triangle strip with the onDrawArraysPre and onPostDrawArrays hooks.
 */
package com.alterel.xcamera.filter.beauty;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * 按 MVP 矩阵绘制纹理
 */
public class MvpTextureFilter extends GPUImageFilter {

    public MvpTextureFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "uniform mat4 uMvpMatrix;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = uMvpMatrix * position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices, FloatBuffer textureCoords, MvpTransform transformMatrix) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if(mIsInitialized) {
            // One 4×4 matrix, read from offset 0 of transformMatrix.d() without transposing.
            GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false,transformMatrix.d(), 0);
            ((Buffer) vertices).position(0);
            // Positions are read as tightly packed x,y pairs from the buffer's position. Rewinding
            // first means a buffer that was read elsewhere still starts at its first pair.
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2,
                    GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2,
                    GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            // A NO_TEXTURE id skips the bind, and the sampler then reads whatever unit 0 already
            // holds.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.mGLUniformTexture, 0);
            }

            // Subclasses can set extra uniforms here, after the textures are bound and before the
            // draw.
            onDrawArraysPre();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            // Runs after the unbind, so post-draw work sees unit 0 empty whenever a texture was
            // used.
            onPostDrawArrays();
        }
    }
}
