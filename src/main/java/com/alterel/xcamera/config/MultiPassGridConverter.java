package com.alterel.xcamera.config;

import android.content.SharedPreferences;

/**
 * Every stored config entry, one row each, read from GlobalConfigStore when used.
 */
class MultiPassGridConverter extends MultiRowCursor {

    MultiPassGridConverter() {
        super(null, null);
    }

    @Override
    SharedPreferences preferences() {
        return GlobalConfigStore.getInstance().getPreferences();
    }

    @Override
    String[] keys() {
        return preferences().getAll().keySet().toArray(new String[0]);
    }
}
