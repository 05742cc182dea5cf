/*
 * Draws a texture through a quad and scales each fragment's alpha by a settable factor, keeping
 * the sampled colour channels as they are. The vertex shader multiplies positions by uMvpMatrix,
 * which the draw method fills from the transform it is given. setAlpha only stores the value, and
 * e() uploads it right before each draw, so a change takes effect on the next frame drawn.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class AlphaFilter extends GPUImageFilter {

    /**
     * Stays -1 until a() finds the uniform, and e() skips the upload while it is -1.
     */
    private int alphaLocation = -1;
    /**
     * Multiplies the sampled alpha: 1 leaves it unchanged, and 0.5 turns a texel alpha of 0.8 into
     * 0.4.
     */
    private float alpha = 1f;

    public AlphaFilter() {
        super(
                "attribute vec4 position;\n" +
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
                "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform float alpha;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "     vec4 srcColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "     // vec4 maskColor = texture2D(maskTexture, maskTextureCoordinate);\n" +
                        "     // gl_FragColor = (srcColor * (1.0 - maskColor.a) + maskColor * maskColor.a);\n" +
                        "     gl_FragColor = vec4(srcColor.rgb, srcColor.a * alpha);\n" +
                        "}\n"
        );
    }

    @Override
    public void a() {
        super.a();
        alphaLocation = GLES20.glGetUniformLocation(X(), "alpha");
        // Resetting to 1 here drops any value that setAlpha stored before a() ran.
        setAlpha(1f);
    }

    @Override
    protected void e() {
        super.e();
        if (-1 != alphaLocation) {
            GLES20.glUniform1f(alphaLocation, alpha);
        }
    }

    @Override
    public void a(final int texId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer, MvpTransform transform) {
        GLES20.glUseProgram(v);
        R();

        // When B is false the method returns before any attribute or uniform is set, so this
        // filter draws nothing.
        if (!B) {
            return;
        }

        GLES20.glUniformMatrix4fv(C, 1, false, transform.d(), 0);

        cubeBuffer.position(0);
        // Reads two floats per vertex from index 0, and four vertices are drawn below, so each
        // buffer needs at least eight floats.
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(w);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(y);

        // With texId -1 nothing is bound here, so the sampler reads whatever texture unit 0
        // already holds.
        if (texId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GLES20.glUniform1i(x_2, 0);
        }

        // e() runs after the texture bind and before the draw, so alpha is set for this very draw.
        e();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);

        if (texId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

}
