package com.alterel.xcamera.config;

import android.content.SharedPreferences;

/**
 * One row with one column, named by the key, holding its stored text.
 */
class SinglePassGridConverter extends MultiRowCursor {

    SinglePassGridConverter(String key, SharedPreferences preferences) {
        super(new String[]{key}, preferences);
    }

    @Override
    public String[] getColumnNames() {
        return keys();
    }

    @Override
    public String getString(int column) {
        return super.getString(1);
    }
}
