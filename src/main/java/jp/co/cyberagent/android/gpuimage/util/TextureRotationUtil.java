package jp.co.cyberagent.android.gpuimage.util;

/**
 * Another name of TextureCoords.
 */
public class TextureRotationUtil extends TextureCoords {
}
