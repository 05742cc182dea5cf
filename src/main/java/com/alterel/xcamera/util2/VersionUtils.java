package com.alterel.xcamera.util2;

import android.content.Context;

/**
 * The app's own version code, 0 when it can't be read.
 */
public class VersionUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
