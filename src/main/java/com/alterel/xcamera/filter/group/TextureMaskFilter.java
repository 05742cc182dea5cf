/*
 * Draws a texture through any triangle strip given as float arrays, sampling it unchanged and
 * blending it over what is already in the target. Positions reach gl_Position as given, so vertex
 * must already be in clip space, and the matrix argument does not move the shape. The vertex and
 * coordinate arrays are copied into FloatBuffers that persist between draws and are dropped in
 * b().
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class TextureMaskFilter extends GPUImageFilter {
    private FloatBuffer textureBuffer;
    private FloatBuffer vertexBuffer;

    public TextureMaskFilter() {
        super(
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform mat4 uMvpMatrix;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}",
            "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}"
        );
    }

    @Override
    public void b() {
        super.b();
        // Dropping the buffers makes the next drawTexture allocate fresh ones.
        if (textureBuffer != null) {
            textureBuffer.clear();
            textureBuffer = null;
        }

        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
    }

    public void drawTexture(int texId, float[] vertex, float[] texCoord, MvpTransform matrix) {
        GLES20.glUseProgram(v);
        R();
        // A null array or a false B ends the call before blending is enabled, so blend state is
        // left as it was.
        if (!B || vertex == null ||
                texCoord == null)
            return;

        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied over-blending is enabled only for this draw and disabled again at the end.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Buffers are reused across calls and reallocated when a later array outgrows them.
        vertexBuffer = updateBuffer(vertexBuffer, vertex);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(w);

        textureBuffer = updateBuffer(textureBuffer, texCoord);

        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(y);
        // With texId -1 nothing is bound, so the sampler reads whatever texture unit 0 already
        // holds.
        if (texId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
            GLES20.glUniform1i(x_2, 0);
        }
        e();
        // The vertex count is vertex.length / 2, so 8 floats draw a 4-vertex strip and an odd
        // length drops the last float. texCoord needs at least as many pairs.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertex.length / 2);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);
        // Runs even when texId is -1, leaving no 2D texture bound on the active unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        e_();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    // Reuses the buffer if there is one large enough, else allocates it
    private FloatBuffer updateBuffer(FloatBuffer buffer, float[] value) {
        FloatBuffer re = buffer;
        // Example: a buffer with capacity 8 is reused for 8 floats and replaced for 12. A reused
        // buffer that is larger than the array keeps old floats past it, and the draw does not
        // read them when both arrays are the same length.
        if (re == null || re.capacity() < value.length) {
            re = GlBufferUtils.toFloatBuffer(value);
        } else {
            re.position(0);
            // Rewinding after put leaves the position at 0, where glVertexAttribPointer starts
            // reading.
            re.put(value).position(0);
        }

        return re;
    }
}
