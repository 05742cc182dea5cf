package jp.co.cyberagent.android.gpuimage;

/**
 * Multiply blend of the second image over the input.
 */
public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageMultiplyBlendFilter() {
        super(blendShader("    gl_FragColor = overlay * base + overlay * (1.0 - base.a) + base * (1.0 - overlay.a);\n"));
    }
}
