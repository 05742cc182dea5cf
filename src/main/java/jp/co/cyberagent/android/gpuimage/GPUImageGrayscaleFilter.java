/*
 * Replaces each pixel's colour with its luminance in all three channels and keeps alpha. The
 * weights sum to 1.0, so white stays 1.0 and pure red becomes 0.2125 grey.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Grayscale by luminance.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {
    public GPUImageGrayscaleFilter() {
        super(NO_FILTER_VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    gl_FragColor = vec4(vec3(dot(textureColor.rgb, W)), textureColor.a);\n" +
                "}");
    }
}
