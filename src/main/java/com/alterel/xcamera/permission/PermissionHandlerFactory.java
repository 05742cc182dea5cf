package com.alterel.xcamera.permission;

import android.app.Activity;
import android.os.Build;

import com.alterel.xcamera.permission2.PermissionHandler;
import com.alterel.xcamera.permission2.PermissionRequester;
import com.alterel.xcamera.rom.FlymeUtils;

public class PermissionHandlerFactory {
    /**
     * Runtime requests are used only on Android 6+ and when FlymeUtils.isFlyme() is false. All other
     * cases get the legacy handler.
     */
    public static PermissionHandler createPermissionHandler(Activity activity) {
        if (isAndroid6OrAbove() && !FlymeUtils.isFlyme()) {
            return new PermissionRequester(activity);
        } else {
            return new com.alterel.xcamera.permission2.PermissionChecker();
        }
    }

    public static boolean isAndroid6OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroid7OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
