/*
 * Stores boolean settings in the private "private_config" shared preferences through the
 * statically held application context, with key names kept in PrivateKeys. Writes commit
 * synchronously.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivateConfig {

    public static class PrivateKeys {
        /**
         * This string is the stored key, so changing it means values already saved are no longer
         * found.
         */
        public static String reverseFlagKey = "key_abtest_erverse_flag";

        public static String beautyLightKey = "key_beauty_light";
        public static String beautyFaceColorKey = "key_beauty_facecolor";
    }

    public static void putBoolean4(final String key, final boolean val) {
        getPrefs().edit().putBoolean(key,val).commit();
    }

    public static boolean getBoolean4(final String key, final boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    private static SharedPreferences getPrefs() {
        return jp.co.cyberagent.app.context.AppContextHolder.context.getSharedPreferences("private_config", Context.MODE_PRIVATE);
    }
}
