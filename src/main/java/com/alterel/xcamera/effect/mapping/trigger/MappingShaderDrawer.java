/*
 * GPU filter that feeds landmark points of two faces into a caller-supplied fragment shader, with
 * a vertex stage that passes position and texture coordinate through unchanged. configure sets how
 * many points each face contributes, which landmark indices are used and how they are transformed,
 * and must run before b_, which looks up uniforms location0..location(n-1) for the first face and
 * location(n)..location(2n-1) for the second. updatePoints turns landmarks into point arrays, and
 * e uploads the parameter, the points and the surfaceWidth and surfaceHeight uniforms; a face that
 * is disabled or has no points receives zeros.
 */
package com.alterel.xcamera.effect.mapping.trigger;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceRegion;
import com.alterel.xcamera.util2.Logger;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MappingShaderDrawer extends GPUImageFilter {
    private int[] firstLocations;
    private int[] secondLocations;

    int vectorSize = 2;
    /**
     * Points per face, 15 until configure; also the uniform-name offset of the second face.
     */
    int locationOffset = 15;

    private float[] firstPoints, secondPoints;

    private int parameterLocation = -1;
    private int surfaceWidthLocation = -1;
    private int surfaceHeightLocation = -1;
    /**
     * Landmark indices read from each face; MAPPING_PIXIE until configure supplies the trigger's
     * list.
     */
    private int[] mappingIndices = FaceRegion.MAPPING_PIXIE.getIndices();

    /**
     * Zero fallback, two floats per point, sent for missing or disabled points.
     */
    private float[] defaultPoints = null;

    /**
     * Mode 0 passes true as the last getTransformedPoints flag, mode 1 passes false; any other
     * value makes extractPoints return null.
     */
    private int mode;
    float parameter = 1.0f;

    ArrayList<Integer> enabledPoints = new ArrayList<>();

    public MappingShaderDrawer(String fragShader) {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragShader);
    }

    public void configure(int param, int[] points, int mode) {
        this.locationOffset = param;
        this.mappingIndices = points;
        this.mode = mode;

        // Example: param 10 gives ten locations per face and a 20-float zero array.
        firstLocations = new int[locationOffset];
        secondLocations = new int[locationOffset];
        allocateDefaultPoints(locationOffset * 2);

        enabledPoints.clear();
        enabledPoints.add(0);
        enabledPoints.add(1);
    }

    private void allocateDefaultPoints(int size) {
        defaultPoints = new float[size];
        for (int i = 0; i < defaultPoints.length; i++) {
            defaultPoints[i] = 0.0f;
        }
    }

    @Override
    public void b_() {
        super.b_();

        // With n = 10, location0..location9 serve the first face and location10..location19 the
        // second; names the shader lacks get -1, which glUniform calls ignore.
        for (int i = 0, z = firstLocations.length; i < z; i++) {
            firstLocations[i] = GLES20.glGetUniformLocation(v, "location" + i);
            secondLocations[i] = GLES20.glGetUniformLocation(v, "location" + (locationOffset + i));
        }

        parameterLocation = GLES20.glGetUniformLocation(v, "parameter");
        surfaceWidthLocation = GLES20.glGetUniformLocation(v, "surfaceWidth");
        surfaceHeightLocation = GLES20.glGetUniformLocation(v, "surfaceHeight");
    }

    public boolean hasPoints() {
        return firstPoints != null;
    }

    public void setParameter(float parameter) {
        this.parameter = parameter;
    }

   @Override
    protected void e() {
       super.e();
       if (-1 != parameterLocation) {
           GLES20.glUniform1f(parameterLocation, parameter);
       }
        uploadPoints();
        if (-1 != surfaceWidthLocation) {
            GLES20.glUniform1i(surfaceWidthLocation, z);
        }
        if (-1 != surfaceHeightLocation) {
            GLES20.glUniform1i(surfaceHeightLocation, A);
        }
    }

    private void uploadPoints() {
        if (null == firstPoints && defaultPoints.length != firstLocations.length * 2) {
            allocateDefaultPoints(firstLocations.length * 2);
        }
        final float[] firstPoints = null == this.firstPoints ? defaultPoints : this.firstPoints;
        final float[] secondPoints = null == this.secondPoints ? defaultPoints : this.secondPoints;

        if (enabledPoints.contains(0)) {
            if (firstPoints != null) {
                for (int i = 0, z = firstLocations.length; i < z; ++i) {
                    // Uniform i takes the vec2 at floats 2i and 2i+1, so each point array needs at
                    // least 2n floats.
                    GLES20.glUniform2fv(firstLocations[i], 1, firstPoints, i * 2);
                }
            }
        } else {
            // Disabled groups are overwritten with zeros, since a uniform left alone would keep
            // its value from an earlier draw.
            if (firstPoints != null) {
                for (int i = 0, z = firstLocations.length; i < z; ++i) {
                    GLES20.glUniform2fv(firstLocations[i], 1, defaultPoints, i * 2);
                }
            }
        }
        if (enabledPoints.contains(1)) {
            if (secondPoints != null) {
                for (int i = 0, z = secondLocations.length; i < z; ++i) {
                    GLES20.glUniform2fv(secondLocations[i], 1, secondPoints, i * 2);
                }
            }
        } else {
            if (secondPoints != null) {
                for (int i = 0, z = secondLocations.length; i < z; ++i) {
                    GLES20.glUniform2fv(secondLocations[i], 1, defaultPoints, i * 2);
                }
            }
        }
    }

    @Override
    public void b() {
        super.b();
        // After this, hasPoints is false until updatePoints runs again.
        firstPoints = null;
        secondPoints = null;
        defaultPoints = null;
        Logger.log("OnDestroy " + toString());
    }

    public void updatePoints(int faceCount, FaceLandmarks[] faceLandmarks) {
        // faceCount is not read: any array of length two or more is taken at indices 0 and 1, and
        // a null entry there becomes a null point array.
        if (faceLandmarks == null  || faceLandmarks.length < 2) {
            firstPoints = null;
            secondPoints = null;
            return;
        }
        setPoints(faceLandmarks);
    }

    public void setPoints(FaceLandmarks[] faceLandmarks) {
        firstPoints = extractPoints(faceLandmarks[0]);
        secondPoints = extractPoints(faceLandmarks[1]);
    }

    /**
     * Null comes back for a null face, null indices or an unknown mode.
     */
    private float[] extractPoints(FaceLandmarks faceLandmarks) {
        float[] newPoints = null;
        if (faceLandmarks != null && mappingIndices != null) {
            switch (mode) {
                case 0:
                    newPoints = faceLandmarks.getTransformedPoints(mappingIndices, J, z, A, true);
                    break;
                case 1:
                    newPoints = faceLandmarks.getTransformedPoints(mappingIndices, J, z, A, false);
                    break;
            }
        }
        return newPoints;
    }

    public void setEnabledPoints(ArrayList<Integer> enabledPoints) {
        // The caller's list is copied, so later changes to it don't affect uploads.
        this.enabledPoints.clear();
        this.enabledPoints.addAll(enabledPoints);
    }
}
