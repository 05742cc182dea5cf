package jp.co.cyberagent.android.gpuimage.a;

/**
 * Another name of AssetUtil.
 */
public class a_2 extends jp.co.cyberagent.android.gpuimage.util.AssetUtil {
}
