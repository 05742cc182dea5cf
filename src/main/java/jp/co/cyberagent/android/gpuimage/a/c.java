package jp.co.cyberagent.android.gpuimage.a;

/**
 * Another name of BitmapCompressor.
 */
public class c extends jp.co.cyberagent.android.gpuimage.util.BitmapCompressor {
}
