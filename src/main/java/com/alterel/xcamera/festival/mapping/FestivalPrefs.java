/*
 * Keeps festival update state in the private festival_config SharedPreferences. It stores a
 * per-festival flag for whether the bundled config was applied, a per-festival expire date and the
 * update URL. One version number and one last-update time are shared by all festivals. Every write
 * uses commit, so it finishes on disk before the setter returns and blocks the calling thread.
 */
package com.alterel.xcamera.festival.mapping;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.cyberagent.app.context.AppContextHolder;

public class FestivalPrefs {

    /**
     * The typed helpers look up the preferences again on each call through prefs(), so
     * AppContextHolder.context must be set before any accessor runs.
     */
    private static void putInt2(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    private static int getInt2(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    private static void putLong2(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    private static long getLong2(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    private static void putBoolean2(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    private static boolean getBoolean2(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private static void putString2(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    private static String getString2(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    private static SharedPreferences prefs() {
        Context context = AppContextHolder.context;
        return context.getSharedPreferences("festival_config", Context.MODE_PRIVATE);
    }

    public static boolean isConfigUpdated(String name) {
        return getBoolean2("key_update_festival_config_2db10311017_" + name, false);
    }

    public static void setConfigUpdated(String name, boolean updated) {
        putBoolean2("key_update_festival_config_2db10311017_" + name, updated);
    }

    public static int getLocalVersion() {
        // 0 is the default when nothing is stored, and FestivalMappingLoader treats 0 as no config
        // applied yet.
        return getInt2("key_local_config_version", 0);
    }

    public static void setLocalVersion(int localVersion) {
        putInt2("key_local_config_version", localVersion);
    }

    public static void setLastUpdateTime(long time) {
        putLong2("key_last_update_time", time);
    }

    public static long getLastUpdateTime() {
        // A default of 0 makes the first due-check see a very large elapsed time, so an update is
        // due at once.
        return getLong2("key_last_update_time", 0);
    }

    public static String getUpdateUrl() {
        return getString2("key_update_url", "http://cdn.example/static/res/fixed/5a/xcamera_festival_halloween_config.json");
    }

    /**
     * An empty default means no expiry; the key is the prefix joined directly to the festival
     * name, with no separator.
     */
    public static String getExpireDate(String festival) {
        return getString2("key_festival_expire_date" + festival, "");
    }

    /**
     * expireDate as the config gives it, yyyy-MM-dd.
     */
    public static void setExpireDate(String festival, String expireDate) {
        putString2("key_festival_expire_date" + festival, expireDate);
    }
}
