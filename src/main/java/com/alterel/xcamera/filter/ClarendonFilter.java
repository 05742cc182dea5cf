/*
 * Applies a fixed colour grade entirely in the fragment shader. It has no uniforms besides the
 * input texture.
 */
package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Clarendon look: more contrast and saturation, shadows cooled towards blue.
 */
public class ClarendonFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 c = clamp((color.rgb - 0.5) * 1.2 + 0.5, 0.0, 1.0);\n" +
            "    lowp float luma = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = clamp(mix(vec3(luma), c, 1.35), 0.0, 1.0);\n" +
            "    c = mix(c, c * vec3(0.9, 1.0, 1.15), 1.0 - luma);\n" +
            "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n" +
            "}";

    public ClarendonFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }
}
