package jp.co.cyberagent.android.gpuimage.util;

/**
 * Another name of AssetUtil.
 */
public class a_2 extends AssetUtil {
}
