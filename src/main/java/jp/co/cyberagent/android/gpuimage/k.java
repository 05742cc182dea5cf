package jp.co.cyberagent.android.gpuimage;

/**
 * The short name of GPUImageRenderer.
 */
public class k extends GPUImageRenderer {
    public k(b_2 filter) {
        super(filter);
    }
}
