/*
 * Derives a two-digit ROM version from Build.DISPLAY, or -1 when the string is empty, lacks the
 * checked marker or cannot be parsed. The boolean check is true exactly when that result is not
 * -1.
 */
package com.alterel.xcamera.rom;

import android.os.Build;
import android.text.TextUtils;

public class FlymeUtils {
    public static int getFlymeVersion() {
        int i = -1;
        String str = Build.DISPLAY;
        if (TextUtils.isEmpty(str)) {
        } else if (!str.toLowerCase().contains("flyme")) {
        } else {
            str = str.replace(" ", "");
            try {
                String[] split = str.toLowerCase().split("\\.");
                if (2 <= split.length) {
                    // Example: after spaces are removed, a first dot segment ending in 6 and a
                    // second segment starting with 1 give 6*10+1 = 61.
                    i = (Integer.valueOf(split[0].substring(split[0].length() - 1)).intValue() * 10) + Integer.valueOf(str.toLowerCase().split("\\.")[1].substring(0, 1)).intValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    public static boolean isFlyme() {
        return -1 != getFlymeVersion();
    }
}
