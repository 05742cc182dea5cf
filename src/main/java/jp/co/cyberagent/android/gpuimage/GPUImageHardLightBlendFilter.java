/*
 * Hard light chooses per channel by the overlay: below 0.5 it multiplies, at or above it screens.
 * For example, base 0.25 under overlay 0.5 gives 1 - 2*0.75*0.5 = 0.25, which is then mixed by
 * overlay alpha.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Hard light blend of the second image over the input.
 */
public class GPUImageHardLightBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageHardLightBlendFilter() {
        super(blendShader("    mediump vec3 multiplied = 2.0 * base.rgb * overlay.rgb;\n" +
                "    mediump vec3 screened = 1.0 - 2.0 * (1.0 - base.rgb) * (1.0 - overlay.rgb);\n" +
                "    mediump vec3 blended = mix(multiplied, screened, step(0.5, overlay.rgb));\n" +
                "    gl_FragColor = vec4(mix(base.rgb, blended, overlay.a), base.a);\n"));
    }
}
