package jp.co.cyberagent.android.gpuimage;

/**
 * The short name of GPUImageRenderer.
 */
public class k extends GPUImageRenderer {
    public k(GPUImageFilter filter) {
        super(filter);
    }
}
