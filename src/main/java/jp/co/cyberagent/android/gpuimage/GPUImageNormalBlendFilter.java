package jp.co.cyberagent.android.gpuimage;

/**
 * Normal blend: the second image over the input, by its alpha.
 */
public class GPUImageNormalBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageNormalBlendFilter() {
        super(blendShader("    gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a);\n"));
    }
}
