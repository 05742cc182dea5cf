package com.alterel.xcamera.util2;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and the sizes an image takes when fitted to it, keeping the image's aspect ratio.
 */
public class ScreenUtils {

    public static class FitSize {
        public int width;
        public int height;

        public FitSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Largest size of the image that fits inside the screen, e.g. 2000x1500 on 1080x1920 gives
     * 1080x810.
     */
    public static FitSize fitSize(Context context, int width, int height) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float ratio = Math.min(dm.widthPixels * 1.0f / width, dm.heightPixels * 1.0f / height);
        return new FitSize(Math.round(width * ratio), Math.round(height * ratio));
    }

    /**
     * The image scaled so that its shorter side is minSize, e.g. 4000x3000 with 1000 gives
     * 1333x1000.
     */
    public static FitSize fitSize(int minSize, int width, int height) {
        float ratio = minSize * 1.0f / Math.min(width, height);
        return new FitSize(Math.round(width * ratio), Math.round(height * ratio));
    }

    public static FitSize fitSizeInside(Context context, int width, int height) {
        return fitSize(context, width, height);
    }

    public static FitSize calculateFitSize(Context context, int width, int height) {
        return fitSize(context, width, height);
    }

    public static FitSize getFitSize(Context context, int width, int height) {
        return fitSize(context, width, height);
    }

    /**
     * The image scaled to the screen width; a tall image may be higher than the screen and is
     * cropped by the view.
     */
    public static FitSize calculateFitSizeCrop(Context context, int width, int height) {
        int screenWidth = getScreenWidth(context);
        return new FitSize(screenWidth, Math.round(height * screenWidth * 1.0f / width));
    }

    /**
     * Reference width for rendering a picture at the preview's resolution: the picture's width
     * after fitting it inside the preview, turned by the rotation (90 and 270 swap the preview's
     * sides). A preview without a size gives the picture's own width.
     */
    public static int calcRefWidth(int previewWidth, int previewHeight, int pictureWidth, int pictureHeight,
                                   Enum<?> rotation) {
        if (previewWidth <= 0 || previewHeight <= 0) {
            return pictureWidth;
        }
        String name = rotation.name();
        if (name.endsWith("90") || name.endsWith("270")) {
            int t = previewWidth;
            previewWidth = previewHeight;
            previewHeight = t;
        }
        float ratio = Math.min(previewWidth * 1.0f / pictureWidth, previewHeight * 1.0f / pictureHeight);
        return Math.round(pictureWidth * ratio);
    }
}
