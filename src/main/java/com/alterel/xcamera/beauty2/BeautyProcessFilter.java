/*
 * Draws a full-screen quad whose asset shader combines three input textures under a blurAlpha
 * weight. renderVariance binds the textures to units 0, 1 and 2, uploads uniforms through e(),
 * draws, and then unbinds only the units it used. The uniform locations come from a(), so a() must
 * have run before renderVariance.
 */
package com.alterel.xcamera.beauty2;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BeautyProcessFilter extends GPUImageFilter {

    // filter param
    private volatile float blurAlpha;

    // param location
    private int texture2Location;
    private int texture3Location;
    private int blurAlphaLocation;

    public BeautyProcessFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                "shaders/beauty_process_variance_vert.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                "shaders/beauty_process_variance_frag.glsl"));
    }

    /**
     * Looks up the two extra samplers and blurAlpha after super.a(). A name the shader lacks
     * yields -1, and GL ignores uniform writes to location -1.
     */
    @Override
    public void a() {
        super.a();
        texture2Location = GLES20.glGetUniformLocation(v, "inputImageTexture2");
        texture3Location = GLES20.glGetUniformLocation(v, "inputImageTexture3");
        blurAlphaLocation = GLES20.glGetUniformLocation(v, "blurAlpha");
    }

    /**
     * blurAlpha is volatile, so a value set here from another thread is seen when e() uploads it.
     */
    public void setBlurAlpha(float blurAlpha) {
        this.blurAlpha = blurAlpha;
    }

    /**
     * Uploads blurAlpha on every draw, so a new value takes effect on the next draw without
     * re-initialising.
     */
    @Override
    protected void e() {
        super.e();
        GLES20.glUniform1f(blurAlphaLocation, blurAlpha);
    }

    /**
     * An id of -1 skips binding that texture and setting its sampler, leaving whatever that unit
     * already held.
     */
    public void renderVariance(int texture1, int texture2, int texture3,
                FloatBuffer cubeBuffer, FloatBuffer texCubeBuffer,
                jp.co.cyberagent.android.gpuimage.b.MvpTransform mvpMatrix) {
        GLES20.glUseProgram(v);
        R();
        if (!B) {
            return;
        }

        // Both buffers are rewound because glVertexAttribPointer reads from the buffer's current
        // position; each vertex is two tightly packed floats.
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

        if (texture3 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3);
            GLES20.glUniform1i(texture3Location, 2);
        }

        // e() runs after the textures are bound, so blurAlpha and the base uniforms are set before
        // the four-vertex strip is drawn.
        e();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);

        // Resets each unit bound above to texture 0, so later draws don't inherit these textures.
        if (texture1 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (texture2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (texture3 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }
}
