package jp.co.cyberagent.android.gpuimage.util;

/**
 * Another name of TextureCoords.
 */
public class f extends TextureCoords {
}
