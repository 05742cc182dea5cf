/*
 * Warps up to two faces in one shader pass. Each face supplies 18 control points, sent before
 * every draw as vec2 uniforms location0–17 and location18–35. The intensity is sent as parameter,
 * and an aspect ratio as x_a and y_a. Points come either from the face tracker through onFaces or
 * from OpenCV point lists through setLandmarks, and are normalized against a width and height
 * first. A face that is missing sends zeros for all 18 of its uniforms. Two helper filters are
 * initialized, sized, configured and destroyed together with this one.
 */
package com.cmcm.xcamera.faceswap.lift;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

import org.opencv.core.Point;

public class FaceWarpFilter extends GPUImageFilter implements FaceTracker.FaceListener {

    private float[] leftWarpPoints;
    private float[] rightWarpPoints;
    private FloatBuffer leftBuffer;
    private FloatBuffer rightBuffer;

    /**
     * There is one uniform slot per control point, and the loops use these lengths, so each point
     * array must hold at least 36 floats.
     */
    private int[] leftLocations = new int[18];
    private int[] rightLocations = new int[18];
    private int parameterLocation = -1;
    private int xLocation = -1;
    private int yLocation = -1;
    /**
     * This shared zero pair is sent for each of the 18 slots of a missing face.
     */
    private final float[] zeroPair = new float[] { 0f, 0f };

    /**
     * This default is sent on every draw until setIntensity changes it.
     */
    private float intensity = 0.8f;

    private float[] tintColor = {1.0f, 0.0f, 0.0f, 1.0f};
    private GPUImageFilter pointsFilter = new GPUImageFilter();
    private SolidColorFilter solidColorFilter = new SolidColorFilter();

    /**
     * The vertex shader uses positions as they are. The fragment shader is read from an asset.
     */
    public FaceWarpFilter() {
        super(
                "" +
                        "attribute vec4 position;\n" +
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
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/warp_back_fragment.glsl"));
    }

    @Override
    public void onInit() {
        super.onInit();

        int length = leftLocations.length;

        // the second face uses uniforms location18 .. location35
        for (int i = 0; i < length; ++i) {
            // glGetUniformLocation returns -1 for a name the shader lacks, and under OpenGL ES,
            // glUniform calls on -1 are ignored.
            leftLocations[i] = GLES20.glGetUniformLocation(mGLProgId, "location" + i);
            // Right-face slots are offset by 18: i=0 maps to location18 and i=17 to location35.
            rightLocations[i] = GLES20.glGetUniformLocation(mGLProgId, "location" + (i + 18));
        }

        parameterLocation = GLES20.glGetUniformLocation(mGLProgId, "parameter");
        xLocation = GLES20.glGetUniformLocation(mGLProgId, "x_a");
        yLocation = GLES20.glGetUniformLocation(mGLProgId, "y_a");

        // The helpers build their programs here, on the same GL context as this filter.
        pointsFilter.init();
        solidColorFilter.init();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        int length = leftLocations.length;

        // Reading the field once means the whole loop uses a single array, even if onFaces
        // replaces it during the upload.
        float[] values = leftWarpPoints;

        if (values != null) {
            for (int i = 0; i < length; ++i) {
                // Offset i*2 selects pair i; for example, i=3 sends values[6] and values[7].
                GLES20.glUniform2fv(leftLocations[i], 1, values, i * 2);
            }
        } else {
            for (int i = 0; i < length; ++i) {
                GLES20.glUniform2fv(leftLocations[i], 1, zeroPair, 0);
            }
        }

        final float[] rightPoints = rightWarpPoints;
        final int rightLength = rightLocations.length;

        if (rightPoints != null) {
            for (int i = 0; i < rightLength; ++i) {
                GLES20.glUniform2fv(rightLocations[i], 1, rightPoints, i * 2);
            }
        } else {
            for (int i = 0; i < rightLength; ++i) {
                GLES20.glUniform2fv(rightLocations[i], 1, zeroPair, 0);
            }
        }

        if (-1 != parameterLocation) {
            GLES20.glUniform1f(parameterLocation, intensity);
        }
    }

    @Override
    public void a(int cameraTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        super.a(cameraTexture, vertexBuffer, textureBuffer, transform);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops face callbacks and drops stored points after the GL resources are released.
        FaceDetectManager.getInstance().removeListener(this);
        leftWarpPoints = null;
        rightWarpPoints = null;
        pointsFilter.destroy();
        solidColorFilter.destroy();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        pointsFilter.onOutputSizeChanged(width, height);
        solidColorFilter.onOutputSizeChanged(width, height);

        // Multiplying by 1.0f first forces float division; for example, a 1080x1920 output gives
        // x_a = 0.5625 while y_a stays 1.
        setFloat(xLocation, 1.0f * width / height * 1.0f); // x
        setFloat(yLocation, 1.0f); // y
    }

    @Override
    public void b(int width, int height) {
        super.b(width, height);

        pointsFilter.b(width, height);
        solidColorFilter.b(width, height);
    }

    @Override
    public void a(int texture, int width, int height) {
        super.a(texture, width, height);
        pointsFilter.a(texture, width, height);
        solidColorFilter.a(texture, width, height);
    }

    @Override
    public void a(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super.a(rotation, flipHorizontal, flipVertical);

        pointsFilter.a(rotation, flipHorizontal, flipVertical);
        solidColorFilter.a(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void onFaces(int number, FaceLandmarks[] faces) {
        setWarpPoints(faces);
    }

    /**
     * faces must hold at least two entries. A null entry clears that side's points, and otherwise
     * the WARP_BACK_SOURCE points are normalized against the current output size.
     */
    public void setWarpPoints(FaceLandmarks[] faces) {
        if (faces[0] == null) {
            leftWarpPoints = null;
        } else {
            float[] pointsFront = faces[0].getRawPoints(FaceRegion.WARP_BACK_SOURCE.getIndices());
            FaceWarp.normalizePoints(pointsFront, mOutputWidth, mOutputHeight);
            leftWarpPoints = pointsFront;
        }

        if (faces[1] == null) {
            rightWarpPoints = null;
        } else {
            float[] pointsFront = faces[1].getRawPoints(FaceRegion.WARP_BACK_SOURCE.getIndices());
            FaceWarp.normalizePoints(pointsFront, mOutputWidth, mOutputHeight);
            rightWarpPoints = pointsFront;
        }
    }

    /**
     * The first call wraps the values. Later calls overwrite in place and rewind to position 0, so
     * later arrays must not exceed the first one's capacity, which is always 36 floats here.
     */
    private void updateLeftBuffer(float[] values) {
        if (leftBuffer == null) {
            leftBuffer = GlBufferUtils.toFloatBuffer(values);
        } else {
            leftBuffer.put(values).position(0);
        }
    }

    private void updateRightBuffer(float[] values) {
        if (rightBuffer == null) {
            rightBuffer = GlBufferUtils.toFloatBuffer(values);
        } else {
            rightBuffer.put(values).position(0);
        }
    }

    public void setLandmarks(List<Point> leftPoints, int leftWidth, int leftHeight, List<Point> rightPoints, int rightWidth, int rightHeight) {
        // Only a list of exactly 18 points is used; null or any other size clears that side.
        if (leftPoints == null || leftPoints.size() != 18) {
            leftWarpPoints = null;
        } else {
            float[] pointsFront = new float[36];

            for (int i = 0; i < 18; ++i) {
                Point point = leftPoints.get(i);
                pointsFront[i * 2] = (float) point.x;
                pointsFront[i * 2 + 1] = (float) point.y;
            }

            // A separate copy is needed because the render copy is transformed and scaled into
            // output space for leftBuffer, while pointsFront stays in source-image coordinates for
            // the uniforms.
            float[] renderPoints = new float[pointsFront.length];
            System.arraycopy(pointsFront, 0, renderPoints, 0, renderPoints.length);

            FaceWarp.transformPoints(renderPoints, leftWidth, leftHeight, mOutputWidth, mOutputHeight, Rotation.NORMAL);
            FaceWarp.scalePoints(renderPoints, (float) mOutputWidth, (float) mOutputHeight);
            updateLeftBuffer(renderPoints);

            // Here uniforms are normalized against the source image size, unlike setWarpPoints,
            // which uses the output size.
            FaceWarp.normalizePoints(pointsFront, leftWidth, leftHeight);
            leftWarpPoints = pointsFront;
        }

        // Same steps as the left side, writing rightBuffer and rightWarpPoints.
        if (rightPoints == null || rightPoints.size() != 18) {
            rightWarpPoints = null;
        } else {
            float[] pointsFront = new float[36];

            for (int i = 0; i < 18; ++i) {
                Point point = rightPoints.get(i);
                pointsFront[i * 2] = (float) point.x;
                pointsFront[i * 2 + 1] = (float) point.y;
            }

            float[] renderPoints = new float[pointsFront.length];
            System.arraycopy(pointsFront, 0, renderPoints, 0, renderPoints.length);

            FaceWarp.transformPoints(renderPoints, rightWidth, rightHeight, mOutputWidth, mOutputHeight, Rotation.NORMAL);
            FaceWarp.scalePoints(renderPoints, (float) mOutputWidth, (float) mOutputHeight);
            updateRightBuffer(renderPoints);

            FaceWarp.normalizePoints(pointsFront, rightWidth, rightHeight);
            rightWarpPoints = pointsFront;
        }
    }
}
