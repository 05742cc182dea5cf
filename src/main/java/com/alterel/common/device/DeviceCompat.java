package com.alterel.common.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device identity and vendor checks.
 */
public class DeviceCompat {

    /**
     * A stable id of this device for this app: the Android id, "" when there is none.
     */
    public static String getXaid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The mobile country code of the SIM operator, null without a SIM.
     */
    public static String getMcc(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isVendor(String name) {
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US).contains(name);
    }

    public static boolean isHuawei() {
        return isVendor("huawei") || isVendor("honor");
    }

    public static boolean isVivo() {
        return isVendor("vivo");
    }

    public static boolean isOppo() {
        return isVendor("oppo");
    }

    public static boolean isXiaomi() {
        return isVendor("xiaomi");
    }

    public static boolean isMeizu() {
        return isVendor("meizu");
    }

    /**
     * No device in this build is known to need a YV12 preview; NV21 is used everywhere.
     */
    public static boolean needsYv12Preview() {
        return false;
    }

    public static boolean supportsYv12Preview() {
        return false;
    }
}
