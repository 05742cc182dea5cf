/*
 * Eye-enlarging filter driven by face landmarks. While its scale is positive it is registered with
 * FaceDetectManager, turns up to two faces' landmark points into 14 vec2 uniforms per face, and
 * uploads them with the scale on every draw. Draw, size, rotation and face events go to an
 * optional FilterCallback after the base class handles them. b_() fetches the uniform locations
 * and must run before e() uploads anything; b() unregisters the listener and drops both point
 * arrays.
 */
package com.alterel.xcamera.face;

import android.opengl.GLES20;

import com.alterel.xcamera.filter.group.FilterCallback;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.facedetect.FaceTracker;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class BigEyesFilter extends GPUImageFilter implements FaceTracker.FaceListener {

    /**
     * Uniform locations location0–13 for the first face and location14–27 for the second.
     */
    private int[] leftLocations  = new int[14];
    private int[] rightLocations = new int[14];

    private int parameterLocation = -1;
    private int xScaleLocation = -1;
    private int yScaleLocation = -1;
    /**
     * Flattened x,y pairs from getTransformedPoints; e() reads 28 floats (14 pairs) from each
     * array, and null means no face for that side.
     */
    private float[] leftParams;
    private float[] rightParams;
    /**
     * Sent to every slot of a side that has no face.
     */
    private final float[] zeroVector = {0, 0};

    private float eyeScale = 0f;

    private FilterCallback filterCallback;

    public BigEyesFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context,
                "shaders/bigger_eyes_fragment.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        // Both arrays hold 14 slots, so the second face's names start at location14.
        int N = leftLocations.length;
        for (int i = 0; i < N; i++) {
            leftLocations[i] = GLES20.glGetUniformLocation(v, "location" + i);
            rightLocations[i] = GLES20.glGetUniformLocation(v, "location" + (i + 14));
        }
        parameterLocation = GLES20.glGetUniformLocation(v, "parameter");
        xScaleLocation = GLES20.glGetUniformLocation(v, "x_a");
        yScaleLocation = GLES20.glGetUniformLocation(v, "y_a");

        // Fixed values set once at init through a(...); nothing else in this class changes them.
        a(xScaleLocation, 0.72f);
        a(yScaleLocation, 1.28f);

        // inform filter group inited
        if (filterCallback != null) {
            // Tells the callback that this filter has finished its init.
            filterCallback.P();
        }
    }

    /**
     * A scale of 0 or below unsubscribes from face detection, and any positive value subscribes.
     * The scale is stored either way and uploaded as the parameter uniform on the next draw.
     */
    public void setEyeScale(float scale) {

        if (scale <= 0) {
            FaceDetectManager.getInstance().removeListener(this);
        } else {
            FaceDetectManager.getInstance().addListener(this);
        }

        this.eyeScale = scale;
    }

    @Override
    public void e() {
        super.e();
        int i;
        int N = leftLocations.length;
        // The field is read once into a local, so the null check and the uploads use the same
        // array even if updateFaces replaces it meanwhile.
        float[] params = leftParams;
        if (params != null) {
            for (i = 0; i < N; i++) {
                // Offset i*2 selects the i-th x,y pair; slot 3, for example, reads params[6] and
                // params[7].
                GLES20.glUniform2fv(leftLocations[i], 1, params, i * 2);
            }
        } else {
            for (i = 0; i < N; i++) {
                GLES20.glUniform2fv(leftLocations[i], 1, zeroVector, 0);
            }
        }

        params = rightParams;
        N = rightLocations.length;
        if (params != null) {
            for (i = 0; i < N; i++) {
                GLES20.glUniform2fv(rightLocations[i], 1, params, i * 2);
            }
        } else {
            for (i = 0; i < N; i++) {
                GLES20.glUniform2fv(rightLocations[i], 1, zeroVector, 0);
            }
        }

        // Skipped when the shader has no parameter uniform or the scale is -1; a scale of 0 is
        // still sent.
        if (-1 != parameterLocation && eyeScale != -1) {
            float ef = eyeScale;
            GLES20.glUniform1f(parameterLocation, ef);
        }
    }

    /**
     * Draws this filter first, then passes the same input texture, buffers and transform to the
     * callback.
     */
    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureCubeBuffer,
            jp.co.cyberagent.android.gpuimage.b.MvpTransform mvpMatrix) {
        super.a(textureId, cubeBuffer, textureCubeBuffer, mvpMatrix);

        if (filterCallback != null) {
            filterCallback.a(textureId, cubeBuffer, textureCubeBuffer, mvpMatrix);
        }
    }

    /**
     * Unregisters so no face updates arrive after release, and clears both arrays so any later
     * draw uploads zeros.
     */
    @Override
    public void b() {
        super.b();
        FaceDetectManager.getInstance().removeListener(this);
        leftParams = null;
        rightParams = null;
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        // inform filter group
        if (filterCallback != null) {
            filterCallback.a(width, height);
        }
    }

    /**
     * Forwards to the callback's two-argument a(...), the same method a(int, int) forwards to.
     */
    @Override
    public void b(int width, int height) {
        super.b(width, height);

        // inform filter group
        if (filterCallback != null) {
            filterCallback.a(width, height);
        }
    }

    @Override
    public void a(int frameWidth, int frameHeight, int effectWidth) {
        super.a(frameWidth, frameHeight, effectWidth);

        // inform filter group
        if (filterCallback != null) {
            filterCallback.a(frameWidth, frameHeight, effectWidth);
        }
    }

    @Override
    public void a(Rotation sensorRotation, boolean flipHorizontal, boolean flipVertical) {
        super.a(sensorRotation, flipHorizontal, flipVertical);

        // inform filter group
        if (filterCallback != null) {
            filterCallback.a(sensorRotation, flipHorizontal, flipVertical);
        }
    }

    /**
     * The result code is ignored; only the landmark array is used.
     */
    @Override
    public void onFaces(int result, FaceLandmarks[] faces) {
        updateFaces(faces);
    }

    /**
     * faces must be non-null and hold at least two entries. Entry 0 fills the first point set and
     * entry 1 the second, while a null entry clears its side. Points are taken at the SMALL_FACE
     * indices and transformed with J and the size in z and A. Afterwards the same array goes to
     * the callback with result 0.
     */
    public void updateFaces(FaceLandmarks[] faces) {
        if (faces[0] == null) {
            leftParams = null;
        } else {
            this.leftParams = faces[0].getTransformedPoints(FaceRegion.SMALL_FACE.getIndices(),
                    J, z, A, true);
        }

        if (faces[1] == null) {
            rightParams = null;
        } else {
            this.rightParams = faces[1].getTransformedPoints(FaceRegion.SMALL_FACE.getIndices(),
                    J, z, A, true);
        }

        if (filterCallback != null) {
            filterCallback.onFaces(0, faces);
        }
    }
}
