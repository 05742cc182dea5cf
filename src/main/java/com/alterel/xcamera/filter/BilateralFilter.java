/*
 * Two GPUImageFilter passes built on one shader, each drawn into its own OffscreenFramebuffer;
 * renderPasses feeds the first pass's output texture into the second and returns the second's
 * texture.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Edge-keeping blur in two passes (across, then down), each into its own framebuffer.
 */
public class BilateralFilter extends FilterGroup {
    /**
     * Nine taps along texelStep; each neighbour's weight is its distance falloff times colour
     * similarity, so i = 2 with equal colour weighs 1 - 2/5 = 0.6, and any RGB distance of 1/3 or
     * more weighs 0; the centre always counts 1, so total never reaches 0.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelStep;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 sum = centre;\n" +
            "    lowp float total = 1.0;\n" +
            "    for (int i = -4; i <= 4; i++) {\n" +
            "        if (i != 0) {\n" +
            "            lowp vec4 c = texture2D(inputImageTexture, textureCoordinate + texelStep * float(i));\n" +
            "            lowp float w = (1.0 - abs(float(i)) / 5.0) * (1.0 - min(distance(c.rgb, centre.rgb) * 3.0, 1.0));\n" +
            "            sum += c * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = sum / total;\n" +
            "}";

    private Pass across = new Pass(1f, 0f);
    private Pass down = new Pass(0f, 1f);
    private OffscreenFramebuffer acrossTarget = new OffscreenFramebuffer();
    private OffscreenFramebuffer downTarget = new OffscreenFramebuffer();

    /**
     * Each pass is registered together with the framebuffer it draws into.
     */
    public BilateralFilter() {
        addFilterAndTarget(across, acrossTarget);
        addFilterAndTarget(down, downTarget);
    }

    /**
     * Returns the smoothed texture.
     */
    public int renderPasses(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        R();
        // Each target is cleared just before its pass, so nothing drawn in an earlier frame
        // remains.
        acrossTarget.clear();
        across.a(texture, cubeBuffer, textureBuffer, transform);
        int acrossTexture = acrossTarget.getTexture();
        downTarget.clear();
        // The down pass reads the across pass's output, which is why the across pass must run
        // first.
        down.a(acrossTexture, cubeBuffer, textureBuffer, transform);
        return downTarget.getTexture();
    }

    private static class Pass extends GPUImageFilter {
        private final float stepX;
        private final float stepY;
        private int texelStepLocation;

        Pass(float stepX, float stepY) {
            super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
            this.stepX = stepX;
            this.stepY = stepY;
        }

        @Override
        public void a() {
            super.a();
            // The uniform location is looked up here once and used by e() on each draw.
            texelStepLocation = GLES20.glGetUniformLocation(X(), "texelStep");
        }

        @Override
        protected void e() {
            super.e();
            // A zero step, when the divisor is not above 0 or on the axis the pass does not run
            // along, makes every tap sample the centre, so that axis is left unblurred.
            GLES20.glUniform2f(texelStepLocation, z > 0 ? stepX / z : 0f, A > 0 ? stepY / A : 0f);
        }
    }
}
