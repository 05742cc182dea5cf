package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

/**
 * A filter with a second input: the bitmap e, uploaded to texture c_3 and drawn on unit 3 as
 * inputImageTexture2 with the coordinates d_3.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    // second texture coordinate attribute, inputImageTexture2 uniform, second texture
    protected int a;
    protected int b;
    protected int c_3 = OpenGlUtils.NO_TEXTURE;
    protected FloatBuffer d_3;
    protected Bitmap e;

    /**
     * A fragment shader that has the input as base and the second image as overlay, then runs
     * body.
     */
    protected static String blendShader(String body) {
        return "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                body +
                "}";
    }

    public GPUImageTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        float[] coords = TextureCoords.getCoords(Rotation.NORMAL, false, false);
        d_3 = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        d_3.put(coords).position(0);
    }

    @Override
    public void b_() {
        super.b_();
        a = GLES20.glGetAttribLocation(X(), "inputTextureCoordinate2");
        b = GLES20.glGetUniformLocation(X(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(a);
    }

    @Override
    public void a() {
        super.a();
        if (e != null && !e.isRecycled()) {
            a(e);
        }
    }

    /**
     * Keeps the bitmap and uploads it on the next draw unless a texture is already loaded. A
     * recycled bitmap is ignored.
     */
    public void a(final Bitmap bitmap) {
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        e = bitmap;
        if (e == null) {
            return;
        }
        a(new Runnable() {
            @Override
            public void run() {
                if (c_3 == OpenGlUtils.NO_TEXTURE) {
                    if (e == null || e.isRecycled()) {
                        return;
                    }
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    c_3 = OpenGlUtils.loadTexture(e, OpenGlUtils.NO_TEXTURE, false);
                }
            }
        });
    }

    /**
     * Recycles the bitmap and deletes its texture, so the next a(Bitmap) loads anew. Runs on the
     * GL thread.
     */
    public void h() {
        if (e != null && !e.isRecycled()) {
            e.recycle();
        }
        e = null;
        deleteTexture();
    }

    @Override
    public void b() {
        super.b();
        deleteTexture();
    }

    private void deleteTexture() {
        if (c_3 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{c_3}, 0);
            c_3 = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void e() {
        super.e();
        GLES20.glEnableVertexAttribArray(a);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, c_3);
        GLES20.glUniform1i(b, 3);
        d_3.position(0);
        GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, d_3);
    }
}
