package com.alterel.xcamera.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

/**
 * Whether the device can run the camera: Android 4.1 or later, without an OpenGL ES version below
 * 2.0 (an undefined version does not count against it).
 */
public class DeviceSupport {

    public static boolean isSupported(Context context) {
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        return info == null || info.reqGlEsVersion == ConfigurationInfo.GL_ES_VERSION_UNDEFINED
                || info.reqGlEsVersion >= 0x20000;
    }
}
