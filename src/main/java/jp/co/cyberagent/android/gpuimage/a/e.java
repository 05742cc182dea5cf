package jp.co.cyberagent.android.gpuimage.a;

/**
 * Another name of MemInfo.
 */
public class e extends jp.co.cyberagent.android.gpuimage.util.MemInfo {
}
