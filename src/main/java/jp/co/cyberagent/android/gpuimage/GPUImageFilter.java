package jp.co.cyberagent.android.gpuimage;

/**
 * The readable name of b_2.
 */
public class GPUImageFilter extends b_2 {
    public GPUImageFilter() {
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
