/*
 * Draws the input through a vertex shader that multiplies each position by uMvpMatrix, so a
 * MvpTransform can move, scale or rotate the quad. onDraw stores the transform it is given before
 * the base draw runs, and the e() override uploads that stored matrix when one is present.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Draws through the transform: the vertices are multiplied by uMvpMatrix.
 */
public class GPUImageTransformFilter extends GPUImageFilter {
    /**
     * Only the position goes through the matrix and texture coordinates pass unchanged, so an
     * identity transform leaves each vertex where it was.
     */
    public static final String MVP_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMvpMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMvpMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Null until the first onDraw; while null, e() sets no matrix.
     */
    private MvpTransform transform;

    public GPUImageTransformFilter() {
        this(MVP_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageTransformFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // Stored before the base draw so the value is already in place if e() runs during it.
        this.transform = transform;
        super.onDraw(textureId, cubeBuffer, textureBuffer, transform);
    }

    @Override
    protected void e() {
        super.e();
        // Subclasses that draw without onDraw (TransitionFilter) set the matrix themselves.
        if (transform != null) {
            // GLES 2 requires transpose to be false; d() already returns projection * view * model
            // in column-major order.
            GLES20.glUniformMatrix4fv(C, 1, false, transform.d(), 0);
        }
    }
}
