package com.alterel.xcamera.config;

import android.content.Context;
import android.database.AbstractCursor;

/**
 * Direct access to the global shared preferences, used in the process that hosts the
 * config provider. A single instance is kept.
 */
class GlobalConfigStore extends PreferenceStore {

    // Ensure that only one copy of GlobalConfigStore exists.
    private static GlobalConfigStore instance = null;
    /**
     * Synchronized so every caller in the process shares one instance and therefore one editor.
     */
    public synchronized static GlobalConfigStore getInstance() {
        if (instance == null) {
            instance = new GlobalConfigStore();
        }

        return instance;
    }

    private GlobalConfigStore() {
        super(jp.co.cyberagent.app.context.AppContextHolder.context, "global_config", Context.MODE_PRIVATE);
    }

    /**
     * A one-column projection gets a SinglePassGridConverter over that column, and any other
     * length gets a MultiRowCursor. projection must not be null.
     */
    synchronized AbstractCursor createCursor(String[] projection) {
        if (projection.length == 1) {
            return new SinglePassGridConverter(projection[0], this.getPreferences());
        } else {
            return new MultiRowCursor(projection, this.getPreferences());
        }
    }

    /**
     * Synchronized so no other put on the shared editor can land between this put and its commit.
     */
    synchronized public void putAndCommit(String key, String value) {
        putString(key, value);
        commit();
    }

    synchronized public String getConfigString(String key) {
        String s = null;
        // getString throws ClassCastException if the value was stored with another type;
        // then the value is tried as long and as int.
        try {
            s = getString(key, null);
        } catch (ClassCastException e) {
        }

        if (s == null) {
            try {
                // Long.MIN_VALUE doubles as "absent", so a stored long equal to it reads as null;
                // Integer.MIN_VALUE works the same way below. A long 1500 comes back as "1500".
                // Values of other types give null.
                long l = getLong(key, Long.MIN_VALUE);
                if (l != Long.MIN_VALUE) {
                    s = l + "";
                }
            } catch (ClassCastException e) {
            }
            if (s == null) {
                try {
                    int i = getInt(key, Integer.MIN_VALUE);
                    if (i != Integer.MIN_VALUE) {
                        s = i + "";
                    }
                } catch (ClassCastException e) {
                }
            }
        }

        return s;
    }
}
