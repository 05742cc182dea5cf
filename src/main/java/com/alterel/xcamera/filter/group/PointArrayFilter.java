/*
 * Runs a caller-supplied fragment shader over a pass-through vertex shader and feeds it arrays of
 * 2D points. At b_() it looks up a pair of uniforms for each point, plus "parameter",
 * "surfaceWidth" and "surfaceHeight". On each draw e() uploads alpha, every point (or zeros when
 * no values are set) and the sizes z and A to those uniforms. setValues supplies the points, and
 * b() clears them.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class PointArrayFilter extends GPUImageFilter {
    private int pointCount = 15;
    private float[] xValues;
    private float[] yValues;
    private int[] xLocations;
    private int[] yLocations;

    private int parameterLocation = -1;

    private int surfaceWidthLocation = -1;
    private int surfaceHeightLocation = -1;

    public PointArrayFilter(String body) {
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
                body);
    }

    /**
     * The location arrays are allocated only here, so this must be called before b_(), and called
     * again with the new count whenever the count changes.
     */
    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
        xLocations = new int[pointCount];
        yLocations = new int[pointCount];
    }

    @Override
    public void b_() {
        super.b_();
        for (int i = 0; i < pointCount; i++) {
            xLocations[i] = GLES20.glGetUniformLocation(v, "location" + i);
            // The second set of names continues after the first: with pointCount 15, x uses
            // location0..location14 and y uses location15..location29.
            yLocations[i] = GLES20.glGetUniformLocation(v, "location" + (1 * pointCount + i));
        }
        parameterLocation = GLES20.glGetUniformLocation(v, "parameter");
        surfaceWidthLocation = GLES20.glGetUniformLocation(v, "surfaceWidth");
        surfaceHeightLocation = GLES20.glGetUniformLocation(v, "surfaceHeight");
    }

    public boolean hasValues() {
        return xValues != null || yValues != null;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Sent to the "parameter" uniform, and it stays 0 until setAlpha is called.
     */
    float alpha = 0;

    @Override
    protected void e() {
        super.e();
        // A location of -1 means the shader has no such uniform, so the upload is skipped.
        if (-1 != parameterLocation) {
            GLES20.glUniform1f(parameterLocation, alpha);
        }
        uploadValues(xLocations, xValues);
        uploadValues(yLocations, yValues);
        if (-1 != surfaceWidthLocation) {
            GLES20.glUniform1i(surfaceWidthLocation, z);
        }
        if (-1 != surfaceHeightLocation) {
            GLES20.glUniform1i(surfaceHeightLocation, A);
        }
    }

    private void uploadValues(int[] uniformLocation, float[] value) {
        int count = uniformLocation.length;
        if (value != null) {
            for (int i = 0; i < count; i++) {
                if (uniformLocation[i] != -1) {
                    // Point i is read from offset i*2, so each value array needs 2*pointCount
                    // floats; for example, point 3 uses elements 6 and 7.
                    GLES20.glUniform2fv(uniformLocation[i], 1, value, i * 2);
                }
            }
        } else {
            // With no values, every uniform found is set to (0, 0), so points from an earlier draw
            // do not stay in the program.
            for (int i = 0; i < count; i++) {
                if (uniformLocation[i] != -1) {
                    GLES20.glUniform2fv(uniformLocation[i], 1, zeros, 0);
                }
            }
        }
    }
    private final float[] zeros = new float[]{0, 0};

    @Override
    public void b() {
        super.b();
        // After super.b(), both arrays are dropped, so hasValues() returns false until setValues
        // is called again.
        xValues = yValues = null;
    }

    /**
     * The arrays are stored by reference, so changes the caller makes later appear in the next
     * draw.
     */
    public void setValues(float[] xValue, float[] yValue) {
        xValues = xValue;
        yValues = yValue;
    }
}
