package jp.co.cyberagent.android.gpuimage;

public class GPUImageNativeLibrary {
    static {
        System.loadLibrary("gpuimage-library");
    }

    /**
     * The key that XorInputStream decodes the hidden assets with.
     */
    public static native String readData();
}
