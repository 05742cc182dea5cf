package jp.co.cyberagent.android.gpuimage;

/**
 * Lighten blend: the lighter of the input and the second image.
 */
public class e extends m {
    public e() {
        super(blendShader("    gl_FragColor = max(base, overlay);\n"));
    }
}
