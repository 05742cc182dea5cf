package com.alterel.xcamera.util;

import android.content.Context;

/**
 * How many times the dynamic sticker guide hint has been shown, kept across launches.
 */
public class StickerGuideCounter {

    private static final String PREFS = "sticker_guide";
    private static final String KEY_COUNT = "guide_show_count";

    public static int getGuideShowCount() {
        return jp.co.cyberagent.app.context.AppContextHolder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_COUNT, 0);
    }

    public static void setGuideShowCount(int count) {
        jp.co.cyberagent.app.context.AppContextHolder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_COUNT, count).apply();
    }
}
