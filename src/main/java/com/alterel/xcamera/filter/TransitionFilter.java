/*
 * Draws a wipe between two textures along a vertical edge that bows sideways as it moves.
 * startTransition runs a three-stage timeline: the edge moves from 0 to 0.525 while its bow grows,
 * settles back to 0.5 as the bow relaxes, then moves to 1.001. Each stage's callback writes
 * position and percent, which drawTransition uploads per frame. The listener hears onStart at
 * stage one and onEnd after stage three.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import com.alterel.xcamera.util2.anim.AnimationTimeline;

import java.nio.FloatBuffer;

public class TransitionFilter extends jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter {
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
     * Starts above 1.0, so before any transition the shader shows only the first texture and the
     * second is not bound.
     */
    private float position = 1.001f;
    private float percent = 0.0f;
    private int positionLocation;
    private int percentLocation;
    private int inputTexture2Location;
    private AnimationTimeline timeline = new AnimationTimeline();
    private TransitionListener listener;

    // Moves the edge to 0.525 while its bend grows, then hands over to stage two.
    private AnimationTimeline.TimelineCallback stageOneCallback = new AnimationTimeline.TimelineCallback() {
        @Override
        public void onStart() {
            if (null != listener) {
                listener.onStart();
            }
        }

        @Override
        public void onUpdate(float from, float to, float now) {
            position = now;
            // The bow grows linearly over the stage: from 0 to 0.525, now 0.2625 gives percent
            // 0.5.
            percent = (now - from) / (to - from) * 1.0f;
        }

        @Override
        public void onEnd() {
            // Stage two runs backwards from 0.525 to 0.5 over 250, so the edge settles slightly
            // back.
            timeline.setRange(0.5250000f, 0.5f);
            timeline.setDuration(250);
            timeline.setCallback(stageTwoCallback);
            timeline.start();
        }
    };

    private AnimationTimeline.TimelineCallback stageTwoCallback = new AnimationTimeline.TimelineCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onUpdate(float from, float to, float now) {
            position = now;
            // The range descends, so the ratio is taken as an absolute value and inverted: now
            // 0.5125 gives 1 - 0.5 = 0.5, taking the bow from 1 down to 0.
            percent = 1.0f - Math.abs((now - from) / (to - from));
        }

        @Override
        public void onEnd() {
            // Ending at 1.001 rather than 1.0 lets the shader's position > 1.0 check show only the
            // first texture once done.
            timeline.setRange(0.5f, 1.001f);
            timeline.setDuration(250);
            timeline.setCallback(stageThreeCallback);
            timeline.start();
        }
    };

    private AnimationTimeline.TimelineCallback stageThreeCallback = new AnimationTimeline.TimelineCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onUpdate(float from, float to, float now) {
            position = now;
            // No bow in the last stage, so the edge leaves as a straight line.
            percent = 0.0F;
        }

        @Override
        public void onEnd() {
            if (null != listener) {
                listener.onEnd();
            }
        }
    };

    public TransitionFilter() {
        // The edge sits at x = position plus a bow of 0.75 * (0.25 - (y - 0.5)^2) * percent; with
        // percent 1 the bow is 0.1875 at y = 0.5 and zero at y = 0 or 1. Pixels left of the edge
        // show the first texture and pixels right of it the second, mixed across a band 0.01 wide.
        // Position 0 shows only the second texture, and anything above 1.0 only the first.
        super(VERTEX,
                "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform sampler2D inputImageTexture2;\n" +
                        "uniform lowp float position;\n" +
                        "uniform lowp float percent; \n" +
                        "void main()\n" +
                        "{\n" +
                        "     lowp float x = 0.75 * (0.25 - pow((textureCoordinate.y - 0.5), 2.0)) * percent + position;\n" +
                        "     if (position > 1.0)\n" +
                        "     {\n" +
                        "           gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "           return; " +
                        "    }\n" +
                        "     if (position == 0.0)\n" +
                        "     {\n" +
                        "           gl_FragColor = texture2D(inputImageTexture2, textureCoordinate);\n" +
                        "           return; " +
                        "    }\n" +
                        "     lowp vec3 leftColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
                        "     lowp vec3 rightColor = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                        "     lowp float dis = (textureCoordinate.x - x + 0.005) / 0.01;\n" +
                        "     gl_FragColor = vec4(mix(leftColor, rightColor, clamp(dis, 0.0, 1.0)), 1.0);\n" +
                        "}"
        );
    }

    @Override
    public void a() {
        super.a();
        inputTexture2Location = GLES20.glGetUniformLocation(X(), "inputImageTexture2");
        positionLocation = GLES20.glGetUniformLocation(X(), "position");
        percentLocation = GLES20.glGetUniformLocation(X(), "percent");
    }

    /**
     * Left empty, so drawing through this four-argument a(...) renders nothing; frames come only
     * from drawTransition.
     */
    @Override
    public void a(int i, FloatBuffer gLVertexBuffer, FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {

    }

    public void drawTransition(int textureIn1, int textureIn2, FloatBuffer gLVertexBuffer, FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        GLES20.glUseProgram(v);
        R();
        if (!B) {
            return;
        }
        GLES20.glUniformMatrix4fv(C, 1, false, transformMatrix.d(), 0);
        // Without a second texture only the first one is shown.
        if (-1 == textureIn2) {
            GLES20.glUniform1f(positionLocation, 1.001f);
            GLES20.glUniform1f(percentLocation, 0.0f);
        } else {
            updateUniforms();
        }

        gLVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, gLVertexBuffer);
        GLES20.glEnableVertexAttribArray(w);
        gLTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, gLTextureBuffer);
        GLES20.glEnableVertexAttribArray(y);

        if (textureIn1 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIn1);
            GLES20.glUniform1i(x_2, 0);
        }

        // The second texture is not bound when it is -1 or position is past 1.0, since the shader
        // then returns before sampling it; the unbind below uses the same test.
        if (textureIn2 != -1 && !isOvershoot()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIn2);
            GLES20.glUniform1i(inputTexture2Location, 1);
        }

        e();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(w);
        GLES20.glDisableVertexAttribArray(y);
        if (textureIn1 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (textureIn2 != -1 && !isOvershoot()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        e_();
    }

    private void updateUniforms() {
        // timeline.update is called once per drawTransition with a second texture, so the
        // animation moves only while such frames are drawn; once finished, the last position and
        // percent are uploaded unchanged.
        if (!timeline.isFinished()) {
            timeline.update();
        }
        GLES20.glUniform1f(positionLocation, position);
        GLES20.glUniform1f(percentLocation, percent);
    }

    /**
     * Restarts from stage one on each call, replacing whatever range and callback were set.
     */
    public void startTransition() {
        timeline.setRange(0.000f, 0.525f);
        timeline.setDuration(300);
        timeline.setCallback(stageOneCallback);
        timeline.start();
    }

    /**
     * Sets only position, through a Runnable given to a(Runnable); percent keeps its last value.
     */
    public void setProgress(final float progress) {
        a(new Runnable() {
            @Override
            public void run() {
                position = progress;
            }
        });
    }

    public void setListener(TransitionListener listener) {
        this.listener = listener;
    }

    // Past 1.0 the shader shows only the first texture.
    private boolean isOvershoot() {
        return position > 1.0f;
    }

    public static interface TransitionListener {
        void onStart();
        void onEnd();
    }
}
