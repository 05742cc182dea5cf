package jp.co.cyberagent.android.gpuimage.a;

/**
 * Another name of TextureCoords.
 */
public class f extends jp.co.cyberagent.android.gpuimage.util.TextureCoords {
}
