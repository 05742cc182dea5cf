/*
 * Blends two textures by taking the component-wise maximum of their RGBA colours in the fragment
 * shader. The second texture and its coordinates come from the caller: setTextureId stores the
 * texture id in c_3, and setTextureCoords fills the buffer d_3. e() binds that texture to unit 3
 * and points attribute a at d_3 before drawing, and e_() disables the attribute and unbinds unit 3
 * afterwards.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class MaxBlendFilter extends GPUImageTwoInputFilter {

    public MaxBlendFilter() {
        super("varying highp vec2 textureCoordinate;\n" +
                " varying highp vec2 textureCoordinate2;\n" +
                "\n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform sampler2D inputImageTexture2;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    \n" +
                "    gl_FragColor = max(textureColor, textureColor2);\n" +
                " }");
    }

    /**
     * The first call allocates a buffer from coords and later calls overwrite it, so coords must
     * not grow past the first array's length or put will overflow the buffer.
     */
    private FloatBuffer fillBuffer(FloatBuffer buffer, float[] coords) {
        if (null == buffer) {
            buffer = GlBufferUtils.toFloatBuffer(coords);
        } else {
            buffer.position(0);
            // put leaves the position at the end of the data, so it is reset to 0 for the later
            // glVertexAttribPointer read.
            buffer.put(coords).position(0);
        }
        return buffer;
    }

    public void setTextureId(int textureId) {
        this.c_3 = textureId;
    }

    public void setTextureCoords(float[] coords) {
        this.d_3 = fillBuffer(d_3, coords);
    }

    @Override
    protected void e() {
        GLES20.glEnableVertexAttribArray(a);
        // A texture id of -1 skips the texture binding, but the coordinate attribute is still set
        // up.
        if (c_3 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, c_3);
            GLES20.glUniform1i(b, 3);
        }
        // d_3 is dereferenced here, so setTextureCoords must have run before the first draw.
        d_3.position(0);
        GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, d_3);
    }

    @Override
    protected void e_() {
        // The parent's cleanup runs first, and then attribute a and unit 3 are released, mirroring
        // the setup in e().
        super.e_();
        GLES20.glDisableVertexAttribArray(a);
        if (c_3 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
