/*
 * Classifies the ROM by case-insensitive substring tests on its display-ID system property. The
 * property is read again on every call, through reflection on android.os.SystemProperties.
 */
package com.alterel.xcamera.permission;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VivoPermissionUtil {

    public static boolean isVivoOs25() {
        String versionName = getVivoDisplayId();
        return !TextUtils.isEmpty(versionName) && (!TextUtils.isEmpty(versionName)
                    && versionName.toLowerCase().contains("os_2.5"));
    }

    public static boolean isVivoOs2Family() {
        String versionName = getVivoDisplayId();
        // Matches "os_1" or "os_2" anywhere, so "os_2.5" counts, and so does "os_10".
        return !TextUtils.isEmpty(versionName) && (!TextUtils.isEmpty(versionName)
                    && (versionName.toLowerCase().contains("os_1") || versionName.toLowerCase().contains("os_2")));
    }

    public static boolean isFuntouchOs() {
        String versionName = getVivoDisplayId();
        return !TextUtils.isEmpty(versionName) && versionName.toLowerCase().contains("funtouch");
    }

    public static String getVivoDisplayId() {
        // Defaults to "", so every check returns false when the property is unset or the read
        // fails.
        return getSystemProperty("ro.vivo.os.build.display.id", "");
    }

    private static String getSystemProperty(String propName, String defValue) {
        String value = defValue;
        try {
            // Reflection reaches the platform's hidden SystemProperties.get(String, String), a
            // static method, so the receiver passed to invoke is ignored. Any listed reflective
            // failure leaves the default in place.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, propName, defValue));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {
        }
        return value;
    }
}
