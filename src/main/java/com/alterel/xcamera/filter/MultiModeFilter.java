/*
 * Draws the smoothed and toned frame into its own OffscreenFramebuffer instead of the current
 * target, and callers read the result with getOutputTextureId after the draw. Intensity and params
 * are kept in fields, so they can be set before a() and are sent again once the uniform locations
 * exist. While setBeautyApplied is on, the intensity uniform is 0, but the stored value is kept,
 * so clearing the flag brings back the earlier strength. The framebuffer follows the output size
 * and is freed in b().
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import com.alterel.xcamera.beauty2.FloatPoint;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Skin smoothing into its own framebuffer: an edge-keeping blur mixed in by the intensity, then
 * whitening (params x) and rosy cheeks (params y), both scaled by the intensity as well. The
 * params come with the chosen filter (FilterRegistry.getFilterParams).
 */
public class MultiModeFilter extends GPUImageFilter {
    private static final String FRAGMENT = "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float intensity;\n" +
            "uniform vec2 params;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = color.rgb;\n" +
            "    float total = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelSize * 2.0).rgb;\n" +
            "            float w = 1.0 - min(distance(c, color.rgb) * 4.0, 1.0);\n" +
            "            sum += c * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 result = mix(color.rgb, sum / total, intensity);\n" +
            "    result = mix(result, log(result * 3.0 + 1.0) / log(4.0), params.x * intensity * 0.5);\n" +
            "    result.r = mix(result.r, min(result.r * 1.1, 1.0), params.y * intensity);\n" +
            "    gl_FragColor = vec4(result, color.a);\n" +
            "}";

    private OffscreenFramebuffer outputPass = new OffscreenFramebuffer();
    private int texelSizeLocation;
    private int intensityLocation;
    private int paramsLocation;
    private float intensity;
    private boolean beautyApplied = false;
    private FloatPoint params = new FloatPoint();

    public MultiModeFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void a() {
        super.a();
        texelSizeLocation = GLES20.glGetUniformLocation(X(), "texelSize");
        intensityLocation = GLES20.glGetUniformLocation(X(), "intensity");
        paramsLocation = GLES20.glGetUniformLocation(X(), "params");
        setIntensity(intensity);
        setParams(params);
    }

    @Override
    public void a(final int width, final int height) {
        super.a(width, height);
        outputPass.setSize(width, height);
        a(new Runnable() {
            @Override
            public void run() {
                // Sends the size of one texel, the blur step. For example, 720 wide gives about
                // 0.00139.
                GLES20.glUniform2f(texelSizeLocation, 1f / width, 1f / height);
            }
        });
    }

    @Override
    public void b() {
        super.b();
        outputPass.release();
    }

    /**
     * Draws into the filter's own framebuffer; getOutputTextureId gives the result.
     */
    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // clear() must come before the draw so that the draw lands in the texture.
        // getOutputTextureId binds the earlier framebuffer and viewport back, so call it once
        // after each draw before drawing to the earlier target.
        outputPass.clear();
        super.a(textureId, cubeBuffer, textureBuffer, transform);
    }

    public int getOutputTextureId() {
        return outputPass.getTexture();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        a(intensityLocation, beautyApplied ? 0f : intensity);
    }

    /**
     * The picture already carries the skin smoothing (done on the CPU), so the filter's own
     * smoothing and toning stop until this is cleared.
     */
    public void setBeautyApplied(boolean applied) {
        beautyApplied = applied;
        // Sends the stored intensity again, so the new flag takes effect at once.
        setIntensity(intensity);
    }

    public void setParams(final FloatPoint params) {
        this.params = params;
        a(new Runnable() {
            @Override
            public void run() {
                // coordX and coordY are read from the passed object when the Runnable runs, not
                // when setParams is called.
                GLES20.glUniform2f(paramsLocation, params.coordX, params.coordY);
            }
        });
    }
}
