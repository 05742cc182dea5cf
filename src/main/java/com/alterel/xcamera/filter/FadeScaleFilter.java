/*
 * Draws each input frame twice per call. The first copy is opaque, with a zoom of at most 1%
 * driven by scaleTimer. The second is alpha-blended over it and grows to double size while its
 * opacity falls from 0.4 to 0 on fadeTimer. Both passes go through drawPass with the aspect-ratio
 * quad from updateVertices, so a(int, int) must run before the first draw, and the per-pass scale
 * reaches the vertex shader through uMvpMatrix.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.alterel.xcamera.util2.anim.AnimationTimer;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FadeScaleFilter extends GPUImageFilter {
    private static final String VERTEX = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMvpMatrix;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMvpMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Quad corners sized to the output aspect ratio; both passes in the four-argument a(...) draw
     * with this buffer instead of the caller's vertex buffer, so it must be filled first.
     */
    private FloatBuffer vertexBuffer;
    private int alphaLocation;

    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private LinearInterpolator linearInterpolator = new LinearInterpolator();

    private AnimationTimer scaleTimer = new AnimationTimer();
    private AnimationTimer fadeTimer = new AnimationTimer();

    public FadeScaleFilter() {
        super(VERTEX, "precision mediump float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float alpha;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     gl_FragColor = vec4(color.rgb, color.a * alpha);\n" +
                "}"
        );
        scaleTimer.setDuration(200);
        fadeTimer.setDuration(500);
    }

    @Override
    public void a() {
        super.a();
        alphaLocation = GLES20.glGetUniformLocation(X(), "alpha");
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        updateVertices(width, height);
    }

    /**
     * Stretches x by width/height and keeps y at ±1, in strip order bottom-left, bottom-right,
     * top-left, top-right; for 1080 by 1920 the ratio is 0.5625, so x spans -0.5625 to 0.5625.
     */
    private void updateVertices(int width, int height) {
        float ratio = (float) width / (float) height;
        float[] vertices = new float[8];
        vertices[0] = -1.0f * ratio;
        vertices[1] = -1.0f;
        vertices[2] = 1.0f * ratio;
        vertices[3] = -1.0f;
        vertices[4] = -1.0f * ratio;
        vertices[5] = 1.0f;
        vertices[6] = 1.0f * ratio;
        vertices[7] = 1.0f;

        // Allocated once at 8 floats times 4 bytes, then refilled on each size change and rewound
        // so GL reads from the first corner.
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);
    }

    /**
     * Draws one pass with this filter's program: passes transformMatrix.d() as a 4x4 matrix at
     * location C and feeds two-component positions and coordinates. It binds the input on unit 0
     * unless it is -1, draws four strip vertices, then disables the arrays and unbinds. Nothing is
     * drawn when B is false.
     */
    public void drawPass(int texture, FloatBuffer gLVertexBuffer, FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        GLES20.glUseProgram(v);
        R();
        if (!B) {
            return;
        }
        GLES20.glUniformMatrix4fv(C, 1, false, transformMatrix.d(), 0);
        gLVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, gLVertexBuffer);
        GLES20.glEnableVertexAttribArray(w);
        gLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, gLTextureBuffer);
        GLES20.glEnableVertexAttribArray(y);
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(x_2, 0);
        }
        e();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);
        if (texture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }

    // Draws the frame slightly scaled up, then blends a growing, fading copy over it.
    @Override
    public void a(int texture, FloatBuffer gLVertexBuffer, FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        setAlpha(1.0f);
        transformMatrix.b();
        applyScale(transformMatrix);
        drawPass(texture, vertexBuffer, gLTextureBuffer, transformMatrix);
        transformMatrix.c();

        transformMatrix.b();
        // The overlay pass reuses the same texture and quad with applyFade's lower alpha and
        // larger scale; source-alpha blending mixes it over the first pass and is switched off
        // again afterwards.
        applyFade(transformMatrix);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawPass(texture, vertexBuffer, gLTextureBuffer, transformMatrix);
        GLES20.glDisable(GLES20.GL_BLEND);
        transformMatrix.c();
    }

    private void setAlpha(float alpha) {
        a(alphaLocation, alpha);
    }

    private void applyScale(jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        float progress = scaleTimer.getProgress();
        // AccelerateInterpolator's default curve is progress squared, so progress 0.5 gives 0.25 *
        // 0.01 + 1 = 1.0025; at exactly 1.0 the scale snaps back to 1 rather than 1.01.
        float scale = accelerateInterpolator.getInterpolation(progress) * 0.01f + 1.0f;
        if (1.0f == progress)
            scale = 1.0f;
        transformMatrix.b(scale, scale, 1.0f);
    }

    private void applyFade(jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        float progress = fadeTimer.getProgress();
        // Linear, so alpha equals progress: 0 gives overlay alpha 0.4 at scale 1, 0.5 gives 0.2 at
        // scale 1.5, and 1 gives 0 at scale 2.
        float alpha = linearInterpolator.getInterpolation(progress);
        setAlpha((1.0f - alpha) * 0.4f);

        float scale = alpha * 1.0f + 1.0f;
        transformMatrix.b(scale, scale, 1.0f);

        // The only place either timer is reset, and both are reset together when the fade reports
        // exactly 1.0, so the zoom cycle follows the fade's schedule.
        if (1.0f == progress) {
            fadeTimer.reset();
            scaleTimer.reset();
        }
    }
}
