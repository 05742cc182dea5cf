package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel, read from the manifest meta-data "CHANNEL" (e.g. "600000"); the id and
 * the key are the same value. Empty when it can't be read.
 */
public class ChannelUtils {
    private static String channel;

    public static String getChannel(Context context) {
        if (channel == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Object value = info.metaData == null ? null : info.metaData.get("CHANNEL");
                channel = value == null ? "" : String.valueOf(value);
            } catch (Exception e) {
                return "";
            }
        }
        return channel;
    }

    public static String getChannelId(Context context) {
        return getChannel(context);
    }

    public static String getChannelKey(Context context) {
        return getChannel(context);
    }
}
