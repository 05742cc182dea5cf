/*
 * Draws an external OES texture, such as one a camera SurfaceTexture fills, through the base quad
 * drawing. onDraw keeps the id and hands the base NO_TEXTURE, so the base binds nothing to
 * GL_TEXTURE_2D, and e() binds the id to the external target on unit 0 just before the draw.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Draws an external (OES) texture, such as a camera SurfaceTexture, as a plain image.
 */
public class GPUImageExternalTextureFilter extends GPUImageFilter {
    private int externalTexture = OpenGlUtils.NO_TEXTURE;

    public GPUImageExternalTextureFilter() {
        super(NO_FILTER_VERTEX_SHADER, "#extension GL_OES_EGL_image_external : require\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        externalTexture = textureId;
        // With NO_TEXTURE the base skips its own 2D bind and uniform set; the id kept above is
        // bound instead by e(), which the base calls right before glDrawArrays.
        super.onDraw(OpenGlUtils.NO_TEXTURE, cubeBuffer, textureBuffer, transform);
    }

    @Override
    protected void e() {
        super.e();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The samplerExternalOES uniform reads the external target, so the id goes there and not
        // to GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTexture);
        GLES20.glUniform1i(x_2, 0);
    }

    @Override
    protected void e_() {
        super.e_();
        // Undoes the bind made in e(); the base only clears the 2D target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
