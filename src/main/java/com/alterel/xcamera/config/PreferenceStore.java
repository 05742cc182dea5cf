/*
 * Thin wrapper over one named SharedPreferences file, with a single Editor opened at construction.
 * Getters read straight from the preferences, putString stages changes into the shared editor, and
 * commit writes everything staged so far. If the context is null or opening fails, both stay null:
 * getters return their defaults, puts are dropped and commit returns false.
 */
package com.alterel.xcamera.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public PreferenceStore(Context context, String prefName, int mode) {
        if (context != null) {
            try {
                prefs = context.getSharedPreferences(prefName, mode);
                editor = prefs.edit();
            } catch (Exception e) {
            }
        }
    }

    public int getInt(String key, int defValue) {
        return prefs != null ? prefs.getInt(key, defValue) : defValue;
    }

    public long getLong(String key, long defValue) {
        return prefs != null ? prefs.getLong(key, defValue) : defValue;
    }

    public String getString(String key, String defValue) {
        return prefs != null ? prefs.getString(key, defValue) : defValue;
    }

    public void putString(String key, String value) {
        if (editor != null) {
            editor.putString(key, value);
        }
    }

    public boolean commit() {
        return editor != null ? editor.commit() : false;
    }
}
