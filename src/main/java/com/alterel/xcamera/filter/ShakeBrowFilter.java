/*
 * Feeds eyebrow point sets from face detection into a shader, together with a strength value that
 * sweeps back and forth. a() registers the filter with FaceDetectManager and b() removes it.
 * onFaces turns the first two landmark entries into smoothed point arrays and their projections
 * onto a line, stored in the left and right fields. e() uploads those arrays as ten vec2 values
 * each, or zeros when an entry is null. advanceAnimation updates the strength before every draw
 * through a(textureId, ...).
 */
package com.alterel.xcamera.filter;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.animation.LinearInterpolator;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.util2.anim.AnimationTimer;
import com.alterel.xcamera.s.geometry.GeometryUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class ShakeBrowFilter extends GPUImageFilter implements FaceTracker.FaceListener {
    private int pointLocation;
    private int centerLocation;

    private int point1Location;
    private int center1Location;

    private int strengthLocation;
    private int ratioLocation;

    private float[] leftBrowPoints;
    private float[] leftBrowCurve;

    private float[] rightBrowPoints;
    private float[] rightBrowCurve;

    /**
     * 20 floats match the ten vec2 values that each glUniform2fv call below reads.
     */
    private final float[] emptyPoints = new float[20];

    private boolean reversed;

    private AnimationTimer timer = new AnimationTimer();
    private LinearInterpolator interpolator = new LinearInterpolator();

    public ShakeBrowFilter() {
        super("attribute vec4 position;\n" +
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
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/shakebrow_fragment.glsl"));
        timer.setDuration(100);
    }

    @Override
    public void a() {
        super.a();
        pointLocation = GLES20.glGetUniformLocation(X(), "point");
        centerLocation = GLES20.glGetUniformLocation(X(), "center");
        point1Location = GLES20.glGetUniformLocation(X(), "point1");
        center1Location = GLES20.glGetUniformLocation(X(), "center1");
        strengthLocation = GLES20.glGetUniformLocation(X(), "strength");
        ratioLocation = GLES20.glGetUniformLocation(X(), "ratio");
        // The strength location is handed 0 here; advanceAnimation replaces the value on each
        // draw.
        a(strengthLocation, 0.00f);
        // The listener added here is removed in b(), so the two calls must stay paired or the
        // filter stays registered after b().
        FaceDetectManager.getInstance().addListener(this);
        timer.start();
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        // Float division keeps the fraction: 720 x 1280 gives 0.5625 rather than 0.
        a(ratioLocation, width / (float) height);
    }

    @Override
    public void a(int textureId, FloatBuffer vertexBuffer,
            FloatBuffer textureBuffer, MvpTransform tm) {
        // The strength is updated before the base draw, so this frame uses the current value.
        advanceAnimation();
        super.a(textureId, vertexBuffer, textureBuffer, tm);
    }

    @Override
    protected void e() {
        super.e();
        // A non-null point array always has its curve array assigned, because onFaces sets the
        // curve before the points.
        if (leftBrowPoints != null) {
            GLES20.glUniform2fv(pointLocation, 10, leftBrowPoints, 0);
            GLES20.glUniform2fv(centerLocation, 10, leftBrowCurve, 0);
        } else {
            // Zeros fill all ten slots when this entry has no landmarks.
            GLES20.glUniform2fv(pointLocation, 10, emptyPoints, 0);
            GLES20.glUniform2fv(centerLocation, 10, emptyPoints, 0);
        }
        if (rightBrowPoints != null) {
            GLES20.glUniform2fv(point1Location, 10, rightBrowPoints, 0);
            GLES20.glUniform2fv(center1Location, 10, rightBrowCurve, 0);
        } else {
            GLES20.glUniform2fv(point1Location, 10, emptyPoints, 0);
            GLES20.glUniform2fv(center1Location, 10, emptyPoints, 0);
        }
    }

    @Override
    public void b() {
        super.b();
        FaceDetectManager.getInstance().removeListener(this);
    }

    // Strength goes back and forth between 0 and 1, reversing at the end of each cycle
    private void advanceAnimation() {
        float progress = timer.getProgress();
        float t = interpolator.getInterpolation(progress);
        // Example: progress 0.25 gives t = 0.25, or 0.75 when reversed, because LinearInterpolator
        // returns its input unchanged.
        if (reversed) {
            t = 1 - t;
        }
        a(strengthLocation, t);

        if (1.0f == progress) {
            timer.start();
            reversed = !reversed;
        }
    }

    /**
     * Overwrites the array in place and returns it, so it needs at least 20 floats (ten x,y
     * pairs). Points 1, 3, 6 and 8 become the midpoints of their neighbours, while points 0, 2, 4,
     * 5, 7 and 9 stay as anchors. For example, point 0 at (0,0) and point 2 at (4,2) set point 1
     * to (2,1).
     */
    private float[] smoothBrowPoints(float[] browPoints) {
        browPoints[2] = ( browPoints[0] + browPoints[4] )/2;
        browPoints[3] = ( browPoints[1] + browPoints[5] )/2;

        browPoints[6] = ( browPoints[4] + browPoints[8] )/2;
        browPoints[7] = ( browPoints[5] + browPoints[9] )/2;

        browPoints[12] = ( browPoints[10] + browPoints[14] )/2;
        browPoints[13] = ( browPoints[11] + browPoints[15] )/2;

        browPoints[16] = ( browPoints[14] + browPoints[18] )/2;
        browPoints[17] = ( browPoints[15] + browPoints[19] )/2;

        return browPoints;
    }

    /**
     * The last two points define the line. Every point, those two included, is passed with that
     * line to GeometryUtils.perpendicularFoot, and the returned x,y values fill a new array of the
     * same length. With 20 floats the line runs through points 8 and 9, and point 8 is already a
     * midpoint because onFaces smooths first.
     */
    private float[] interpolateBrowCurve(final float[] browPoints) {
        float[] browCurve = new float[browPoints.length];
        PointF start = new PointF(browPoints[browPoints.length - 4],
                browPoints[browPoints.length - 3]);

        PointF end = new PointF(browPoints[browPoints.length - 2],
                browPoints[browPoints.length - 1]);
        PointF p = new PointF();

        for (int i = 0; i < browPoints.length; i+=2) {
            p.set(browPoints[i], browPoints[i+1]);
            PointF o = GeometryUtils.perpendicularFoot(start, end, p);
            browCurve[i] = o.x;
            browCurve[i+1] = o.y;
        }

        return browCurve;
    }

    @Override
    public void onFaces(int numOfFaces, FaceLandmarks[] faceLandmarks) {
        // A null entry clears only the point array; the old curve stays, but e() no longer reads
        // it.
        if (faceLandmarks[0] == null) {
            leftBrowPoints = null;
        } else {
            float[] browPoints = faceLandmarks[0].getTransformedPoints(
                    FaceRegion.SHAKE_BROW.getIndices(), J, z, A, false);

            // Smoothing must come before interpolateBrowCurve, because the curve is built from the
            // smoothed points.
            browPoints = smoothBrowPoints(browPoints);
            leftBrowCurve = interpolateBrowCurve(browPoints);
            leftBrowPoints = browPoints;
        }

        if (faceLandmarks[1] == null) {
            rightBrowPoints = null;
        } else {
            float[] browPoints = faceLandmarks[1].getTransformedPoints(
                    FaceRegion.SHAKE_BROW.getIndices(), J, z, A, false);

            browPoints = smoothBrowPoints(browPoints);
            rightBrowCurve = interpolateBrowCurve(browPoints);
            rightBrowPoints = browPoints;
        }
    }

}
