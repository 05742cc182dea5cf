package jp.co.cyberagent.android.gpuimage;

/**
 * Lighten blend: the lighter of the input and the second image.
 */
public class GPUImageLightenBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageLightenBlendFilter() {
        super(blendShader("    gl_FragColor = max(base, overlay);\n"));
    }
}
