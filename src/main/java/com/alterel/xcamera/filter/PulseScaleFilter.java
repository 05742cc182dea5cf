/*
 * Draws the input texture on a quad whose width is stretched by the output aspect ratio and scaled
 * by a repeating pulse. a(width, height) rebuilds that quad. Each draw through a(textureId, ...)
 * applies the current pulse scale to tm between tm.b() and tm.c(), then renders with the filter's
 * own quad. The scale comes from PulseTimer's progress, and the timer restarts whenever that
 * progress reaches 1.0.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;
import android.view.animation.LinearInterpolator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class PulseScaleFilter extends GPUImageFilter {

    private PulseTimer timer = new PulseTimer();
    private LinearInterpolator interpolator = new LinearInterpolator();

    private FloatBuffer vertexBuffer;

    public PulseScaleFilter() {
        super("attribute vec4 position;\n" +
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
                "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}");
        // Replaces PulseTimer's default of 500 ms, so one pulse lasts 400 ms.
        timer.setDuration(400);
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        updateVertices(width, height);
    }

    private void updateVertices(int width, int height) {
        // Float division avoids integer truncation. For example, 1080 x 1920 gives 0.5625, so x
        // spans -0.5625 to 0.5625 while y spans -1 to 1.
        final float ratio = width / (float) height;

        final float VERTICES[] = {
                -1.0f * ratio, -1.0f,
                 1.0f * ratio, -1.0f,
                -1.0f * ratio,  1.0f,
                 1.0f * ratio,  1.0f
        };

        // Allocated once at 8 floats x 4 bytes = 32 bytes, then refilled on later size changes.
        // clear() resets position and limit before the new vertices go in.
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        vertexBuffer.clear();
        vertexBuffer.put(VERTICES).position(0);
    }

    public void renderTexture(int textureId, FloatBuffer cubeBuffer,
            FloatBuffer textureBuffer, MvpTransform tm) {
        // Uses the program held in v. When B is false after R(), the method returns before
        // touching attributes or textures.
        GLES20.glUseProgram(v);
        R();
        if (!B) {
            return;
        }

        // Uploads the 4x4 matrix from tm.d() to uniform location C; GLES 2.0 requires the
        // transpose flag to be false.
        GLES20.glUniformMatrix4fv(C, 1, false, tm.d(), 0);

        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(w);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(y);

        // -1 means there is no texture, so both this bind and the matching unbind below are
        // skipped.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(x_2, 0);
        }

        e();
        // Four vertices drawn as a triangle strip match the 8-float quad built in updateVertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer,
            FloatBuffer textureBuffer, MvpTransform tm) {
        tm.b();
        // The caller's vertexBuffer is not used; the aspect-scaled quad from updateVertices is
        // drawn instead.
        applyScaleAnimation(tm);
        renderTexture(textureId, this.vertexBuffer, textureBuffer, tm);
        tm.c();
    }

    private void applyScaleAnimation(MvpTransform tm) {
        float progress = timer.getProgress();

        // scale grows from 1.0 to 1.1 over each cycle
        float t = interpolator.getInterpolation(progress) * 0.1f + 1.0f;

        // Example: progress 0.5 gives 0.5 x 0.1 + 1.0 = 1.05 for x and y, while z stays at 1.
        tm.b(t, t, 1.0f);

        // Comparing exactly with 1.0 works because getProgress returns exactly 1.0 once the
        // duration has passed.
        if (1.0f == progress) {
            timer.start();
        }
    }

    private static class PulseTimer {

        private int durationMillis;
        /**
         * Starts at 0, so before the first start() the elapsed time exceeds any duration and
         * getProgress returns 1.0. The first applyScaleAnimation call therefore starts the timer.
         */
        private long startTime;

        public PulseTimer() {
            durationMillis = 500;
        }

        public void start() {
            startTime = System.currentTimeMillis();
        }

        public void setDuration(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        public float getProgress() {
            long duration = System.currentTimeMillis() - startTime;
            if (duration >= durationMillis) {
                return 1.0f;
            }
            // Example: 100 ms into a 400 ms cycle gives 0.25.
            return duration / (float) durationMillis;
        }
    }
}
