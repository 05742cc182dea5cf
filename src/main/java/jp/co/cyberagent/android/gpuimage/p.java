package jp.co.cyberagent.android.gpuimage;

/**
 * The short name of PixelBuffer.
 */
public class p extends PixelBuffer {
    public p(int width, int height) {
        super(width, height);
    }

    public p(int width, int height, int outputWidth, int outputHeight) {
        super(width, height, outputWidth, outputHeight);
    }
}
