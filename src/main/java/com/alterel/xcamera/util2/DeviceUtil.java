/*
 * Stores hint counters, flags and sticker sizes in the private preferences file "device_util".
 * Each getter falls back to 0, 0f or false when its key was never written. Each setter writes one
 * key with apply, so the write reaches disk asynchronously and a read that follows on the same
 * process already sees it.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small per-device counters and flags (hint counts, sound, downloaded sticker size), kept in the
 * app's own preferences file "device_util".
 */
public class DeviceUtil {

    /**
     * The preferences are looked up on every call through AppContextHolder.context, which must be
     * set before any method here runs.
     */
    private static SharedPreferences prefs() {
        return jp.co.cyberagent.app.context.AppContextHolder.context.getSharedPreferences("device_util", Context.MODE_PRIVATE);
    }

    public static int getGuideShowCount() {
        return prefs().getInt("guide_show_count", 0);
    }

    public static void setGuideShowCount(int count) {
        prefs().edit().putInt("guide_show_count", count).apply();
    }

    public static boolean isGuideShown() {
        // True once the count has been set above zero.
        return getGuideShowCount() > 0;
    }

    public static int getLeadHintCount() {
        return prefs().getInt("lead_hint_count", 0);
    }

    public static void setLeadHintCount(int count) {
        prefs().edit().putInt("lead_hint_count", count).apply();
    }

    public static int getMappingHintCount() {
        return prefs().getInt("mapping_hint_count", 0);
    }

    public static void setMappingHintCount(int count) {
        prefs().edit().putInt("mapping_hint_count", count).apply();
    }

    public static int getTipsShowCount() {
        return prefs().getInt("tips_show_count", 0);
    }

    public static void setTipsShowCount(int count) {
        prefs().edit().putInt("tips_show_count", count).apply();
    }

    public static boolean isTipsDisabled() {
        // Only read in this class; it stays false unless the key is written under this name.
        return prefs().getBoolean("tips_disabled", false);
    }

    public static boolean isSoundEnabled() {
        // Sound is off until enableSound has run, and nothing here turns it back off.
        return prefs().getBoolean("sound_enabled", false);
    }

    public static void enableSound() {
        prefs().edit().putBoolean("sound_enabled", true).apply();
    }

    /**
     * Total size of the downloaded stickers.
     */
    public static float getMappingSize() {
        // 0 when no size has been stored yet.
        return prefs().getFloat("mapping_size", 0f);
    }

    public static void setMappingSize(float size) {
        prefs().edit().putFloat("mapping_size", size).apply();
    }

    /**
     * The scale last chosen for the sticker with this id.
     */
    public static void saveScale(int id, float scale) {
        // Each sticker gets its own key, e.g. id 12 is stored as "scale_12".
        prefs().edit().putFloat("scale_" + id, scale).apply();
    }
}
