/*
 * Uses the same formulas as hard light, but the base channel decides: below 0.5 it multiplies, so
 * base 0.25 under overlay 0.5 gives 2*0.25*0.5 = 0.25. The result is mixed by overlay alpha, and
 * base alpha is kept.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Overlay blend of the second image over the input.
 */
public class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageOverlayBlendFilter() {
        super(blendShader("    mediump vec3 multiplied = 2.0 * base.rgb * overlay.rgb;\n" +
                "    mediump vec3 screened = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb);\n" +
                "    mediump vec3 blended = mix(multiplied, screened, step(0.5, base.rgb));\n" +
                "    gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n"));
    }
}
