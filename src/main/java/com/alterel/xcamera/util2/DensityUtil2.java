/*
 * Converts dp and sp to pixels and reports screen size from one shared DisplayMetrics field. The
 * field starts as the system metrics and is replaced by init. The Context-taking overloads read
 * the context's own metrics on each call and ignore that field.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp/sp to pixel conversions. Until init runs, the system display metrics are used. All the dp
 * names convert the same way and round to the nearest pixel.
 */
public class DensityUtil2 {
    /**
     * Read by every no-context method, so results before and after init can differ.
     */
    private static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dpToPxWithContext(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * scaledDensity includes the user's font scale, so sp results grow with the font setting.
     */
    public static int sp(float sp) {
        return (int) (sp * metrics.scaledDensity + 0.5f);
    }

    /**
     * The width is in pixels, from the system metrics until init has run.
     */
    public static int getScreenWidth() {
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        return metrics.heightPixels;
    }

    /**
     * "widthxheight" of the context's display, e.g. "1080x1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }
}
