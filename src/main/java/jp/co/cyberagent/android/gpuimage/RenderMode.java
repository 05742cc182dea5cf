package jp.co.cyberagent.android.gpuimage;

/**
 * What a renderer draws: nothing yet, the camera preview, a taken picture, or video frames.
 */
public enum RenderMode {
    DEFAULT, PREVIEWING, TAKE_PICTURE, VIDEO
}
