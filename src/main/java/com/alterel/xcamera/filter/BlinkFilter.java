/*
 * Animates an eye blink on the first tracked face. onFaces stores that face's eye points, and e()
 * sends them to the shader with glUniform2fv, or sends the zero array when there is no face. Each
 * call to the four-argument a(...) reads the timer, sends a strength that goes from 0 to 1 and
 * back, and flips direction each time a run finishes. The face listener is added in a() and
 * removed in b(), so the two calls must come as a pair.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.util2.anim.AnimationTimer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Closes and opens the eyes of the first face: the eye points (FaceRegion.BLINK, 20 points) go to
 * the shader with a strength that swings from 0 to 1 and back, one way in 150 ms.
 */
public class BlinkFilter extends GPUImageFilter implements FaceTracker.FaceListener {
    private int pointLocation;
    private int strengthLocation;
    private int ratioLocation;

    private float[] eyePoints;
    /** 40 floats are the 20 vec2 values sent when there is no face. */
    private final float[] emptyPoints = new float[40];

    private boolean reversed;
    private AnimationTimer timer = new AnimationTimer();

    public BlinkFilter() {
        super(NO_FILTER_VERTEX_SHADER,
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/blink_fragment.glsl"));
        // One direction takes 150 ms, so a full close and open takes 300 ms.
        timer.setDuration(150);
    }

    @Override
    public void a() {
        super.a();
        pointLocation = GLES20.glGetUniformLocation(X(), "point");
        strengthLocation = GLES20.glGetUniformLocation(X(), "strength");
        ratioLocation = GLES20.glGetUniformLocation(X(), "ratio");
        a(strengthLocation, 0.0f);
        // Removed again in b().
        FaceDetectManager.getInstance().addListener(this);
        timer.start();
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        a(ratioLocation, width / (float) height);
    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform tm) {
        // For example, progress 0.4 sends strength 0.4 going forward and 0.6 when reversed. The
        // timer restarts and the direction flips only when progress is exactly 1.0, so the end
        // value (1 or 0) is sent before the swing turns.
        float progress = timer.getProgress();
        a(strengthLocation, reversed ? 1 - progress : progress);
        if (1.0f == progress) {
            timer.start();
            reversed = !reversed;
        }
        super.a(textureId, vertexBuffer, textureBuffer, tm);
    }

    @Override
    protected void e() {
        super.e();
        // The count of 20 is in vec2 elements, so the array must hold 40 floats. emptyPoints
        // matches that size.
        GLES20.glUniform2fv(pointLocation, 20, eyePoints != null ? eyePoints : emptyPoints, 0);
    }

    @Override
    public void b() {
        super.b();
        FaceDetectManager.getInstance().removeListener(this);
    }

    @Override
    public void onFaces(int numOfFaces, FaceLandmarks[] faceLandmarks) {
        // Only faceLandmarks[0] is read, whatever numOfFaces says. A null first entry resets
        // eyePoints to null, so e() sends the zero points again.
        eyePoints = faceLandmarks[0] == null ? null
                : faceLandmarks[0].getTransformedPoints(FaceRegion.BLINK.getIndices(), J, z, A, false);
    }
}
