package com.alterel.xcamera.util2;

import android.content.Context;
import android.view.View;

import com.alterel.xcamera.config.ConfigStore;

/**
 * The picture watermark settings: whether photos carry a watermark (ConfigStore) and which one was
 * chosen last. The name "0" is the no-watermark choice.
 */
public class WatermarkUtil {

    private static final String PREFS = "watermark";
    private static final String KEY_NAME = "watermark_name";
    private static final String DEFAULT_NAME = "master";

    public static boolean isWatermarkEnabled() {
        return ConfigStore.isTakePhotoWithWaterMark();
    }

    /**
     * True when the chosen watermark is the no-watermark entry.
     */
    public static boolean isWatermarkHidden(Context context) {
        return "0".equals(getWatermarkName(context));
    }

    public static String getWatermarkName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, DEFAULT_NAME);
    }

    public static void setWatermarkName(Context context, String name) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NAME, name).apply();
    }

    /**
     * Width and height the view wants when it may take any size.
     */
    public static int[] measureView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    public static int[] getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
