/*
 * Draws one textured quad with a shader pair that also receives a fixed RGB mask color and an
 * alpha value. The constructor only reads the two shader sources from assets. initProgram builds
 * the program, looks up the attribute and uniform locations and uploads the quad into two vertex
 * buffer objects, so it must run on a thread with a current GL context before draw is called. draw
 * binds those buffers and uniforms on every call and resets the array-buffer and texture bindings
 * afterwards. release deletes the buffers and the program.
 */
package com.alterel.xcamera.effect;

import android.opengl.GLES20;

import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.VboUtil;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class SpiritEffect {

    private float mAlpha = 1f;
    /**
     * RGB triple sent as uMaskColor on every draw; nothing here changes it, so it keeps these
     * values.
     */
    private float[] mMaskColor = new float[] {0.957f, 0.502f, 0.647f};

    private String mVertexShaderSource;
    private String mFragmentShaderSource;

    private int mProgram;
    private int mPositionHandle;
    private int mTexCoordHandle;

    private int mMatrixHandle;
    private int mTextureHandle;
    private int mMaskColorHandle;
    private int mAlphaHandle;

    private int mVboVertex;
    private int mVboTexCoord;

    /**
     * Full quad size in vertex units; createBuffers halves these values so the quad is centered on
     * the origin.
     */
    private float mWidth;
    private float mHeight;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;

    /**
     * Constructor
     *
     * @param width quad width
     * @param height quad height
     */
    public SpiritEffect(float width, float height) {
        mVertexShaderSource = jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/spirit_vertex.glsl");
        mFragmentShaderSource = jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/spirit_fragment.glsl");

        mWidth = width;
        mHeight = height;
    }

    public void initProgram() {
        mProgram = OpenGlUtils.a(mVertexShaderSource, mFragmentShaderSource);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexture");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "vMatrix");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mMaskColorHandle = GLES20.glGetUniformLocation(mProgram, "uMaskColor");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "alphaParams");

        createBuffers();
    }

    private void createBuffers() {
        float width = mWidth / 2f;
        float height = mHeight / 2f;
        // The order bottom-left, bottom-right, top-left, top-right lets GL_TRIANGLE_STRIP in draw
        // form two triangles that cover the rectangle; for width 2 and height 1 the corners sit at
        // x ±1 and y ±0.5.
        float[] vertexBuffer = new float[] {
                -width, -height,
                width, -height,
                -width, height,
                width, height
        };
        mVertexBuffer = GlBufferUtils.toFloatBuffer(vertexBuffer);
        float[] textureCoords = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        mTexCoordBuffer = GlBufferUtils.toFloatBuffer(textureCoords);

        mVboVertex = VboUtil.createVbo(mVertexBuffer);
        mVboTexCoord = VboUtil.createVbo(mTexCoordBuffer);
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void draw(int texture, MvpTransform matrix) {
        GLES20.glUseProgram(mProgram);
        if (matrix != null) {
            // When matrix is null no matrix is uploaded, so the shader uses whatever vMatrix value
            // this program last held.
            GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, matrix.d(), 0);
        }
        GLES20.glUniform3fv(mMaskColorHandle, 1, mMaskColor, 0);
        GLES20.glUniform1f(mAlphaHandle, mAlpha);

        /* Vertex */
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboVertex);
        // With a buffer object bound, stride 0 and offset 0 read tightly packed x,y pairs from
        // that buffer rather than from client memory.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, 0);

        /* Texture */
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVboTexCoord);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);

        // A texture id of -1 skips binding, so the draw samples whatever texture is already bound
        // to unit 0.
        if (texture != -1) {
            // アクティブなテクスチャユニットをテクスチャユニット0へ
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // テクスチャ0をテクスチャユニット0にバインド
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // テクスチャユニット0にテクスチャをバインド
            GLES20.glUniform1i(mTextureHandle, 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);

        if (texture != -1) {
            // アクティブなテクスチャユニットをテクスチャユニット0へ
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // テクスチャ0をテクスチャユニット0にバインド解除
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // Leaving GL_ARRAY_BUFFER at 0 means later client-side attribute pointers are not read as
        // offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void release() {
        // Each handle is deleted only if positive and is then set to -1, so a second release call
        // does nothing.
        if (mVboVertex > 0) {
            GLES20.glDeleteBuffers(1, new int[] {mVboVertex}, 0);
            mVboVertex = -1;
        }
        if (mVboTexCoord > 0) {
            GLES20.glDeleteBuffers(1, new int[] {mVboTexCoord}, 0);
            mVboTexCoord = -1;
        }
        if (mProgram > 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = -1;
        }
    }
}
