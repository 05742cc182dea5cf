/*
 * Applies a fixed colour grade entirely in the fragment shader, with no settings.
 */
package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Gingham look: faded (lifted blacks, less contrast), slightly desaturated and warm.
 */
public class GinghamFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 c = color.rgb * 0.85 + 0.1;\n" +
            "    lowp float luma = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = mix(vec3(luma), c, 0.85) * vec3(1.04, 1.0, 0.94);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}";

    public GinghamFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }
}
