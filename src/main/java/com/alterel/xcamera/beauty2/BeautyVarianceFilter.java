/*
 * Two-input counterpart of BeautyProcessFilter: it draws a full-screen quad with the variance
 * asset shader, sampling texture1 on unit 0 and texture2 on unit 1. In the beauty chain, texture1
 * is the blurred image and texture2 the unblurred color image. The draw sequence matches
 * renderVariance, without the third texture and the blurAlpha uniform.
 */
package com.alterel.xcamera.beauty2;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BeautyVarianceFilter extends GPUImageFilter {

    private int texture2Location;

    public BeautyVarianceFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/beauty_variance_vert.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                "shaders/beauty_variance_frag.glsl"));
    }

    @Override
    public void a() {
        super.a();
        // Only the second sampler needs its own location; the first is set through x_2 in render.
        texture2Location = GLES20.glGetUniformLocation(v, "inputImageTexture2");
    }

    /**
     * An id of -1 skips binding that input; each unit bound here is reset to 0 after the draw.
     */
    public void render(int texture1, int texture2, FloatBuffer cubeBuffer,
            FloatBuffer texCubeBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform mvpMatrix) {
        GLES20.glUseProgram(v);
        R();
        if (!B) {
            return;
        }

        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT,
                false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(w);
        texCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT,
                false, 0, texCubeBuffer);
        GLES20.glEnableVertexAttribArray(y);

        if (texture1 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
            GLES20.glUniform1i(x_2, 0);
        }

        if (texture2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2);
            GLES20.glUniform1i(texture2Location, 1);
        }

        e();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);

        if (texture1 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (texture2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }
}
