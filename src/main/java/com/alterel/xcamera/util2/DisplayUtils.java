/*
 * Maps the default display's density to fixed constants: a threshold that is computed once and
 * cached, and a scale factor that is read again on every call.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * A negative value means the threshold has not been computed yet. Once it is set, it is kept
     * for the life of the process.
     */
    private static float cachedThreshold = -1f;

    public static float getScreenThreshold(Context context) {
        if (cachedThreshold < 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // The test is strictly greater than 3, so a density of exactly 3.0 gets 699.
            if (metrics.density > 3) {
                cachedThreshold = 999f;
            } else {
                cachedThreshold = 699f;
            }
        }

        return cachedThreshold;
    }

    public static float getDensityScale(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Density 3.5 returns 3.5, density 3.0 or 2.75 returns 2.5, and density 2.0 returns 2.
        if (metrics.density > 3) {
            return 3.5f;
        } else if (metrics.density >= 2.75f) {
            return 2.5f;
        } else {
            return 2f;
        }
    }
}
