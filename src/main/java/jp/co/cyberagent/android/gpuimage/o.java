package jp.co.cyberagent.android.gpuimage;

/**
 * The short name of OpenGlUtils.
 */
public class o extends OpenGlUtils {
}
