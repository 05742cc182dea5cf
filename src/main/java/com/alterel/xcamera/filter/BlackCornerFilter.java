/*
 * Single-pass fragment filter that scales each pixel's RGB by how far it lies from the texture
 * centre, leaving alpha unchanged.
 */
package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Black corner (vignette): darkens the frame towards its corners.
 */
public class BlackCornerFilter extends GPUImageFilter {
    /**
     * Pixels up to 0.45 from the centre are untouched, and darkening reaches full black at 0.85:
     * at d = 0.65, smoothstep gives 0.5 and RGB is halved, while a corner at about 0.707 keeps
     * about 29%.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float d = distance(textureCoordinate, vec2(0.5));\n" +
            "    gl_FragColor = vec4(color.rgb * (1.0 - smoothstep(0.45, 0.85, d)), color.a);\n" +
            "}";

    public BlackCornerFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }
}
