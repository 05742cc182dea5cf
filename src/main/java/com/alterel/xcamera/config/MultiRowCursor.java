/*
 * Presents SharedPreferences entries as a two-column cursor. Rows follow the order of the key
 * array, and each value is read from the preferences at the moment getString asks for it.
 */
package com.alterel.xcamera.config;

import android.content.SharedPreferences;
import android.database.AbstractCursor;

/**
 * One row per key, with the columns config_key and config_value; a value is its stored text, or
 * null when absent.
 */
class MultiRowCursor extends AbstractCursor {
    private final String[] keys;
    private final SharedPreferences preferences;

    MultiRowCursor(String[] keys, SharedPreferences preferences) {
        this.keys = keys;
        this.preferences = preferences;
    }

    /**
     * Every read goes through keys() and preferences() rather than the fields, so a subclass can
     * override them to supply both lazily.
     */
    String[] keys() {
        return keys;
    }

    SharedPreferences preferences() {
        return preferences;
    }

    @Override
    public int getCount() {
        return keys().length;
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"config_key", "config_value"};
    }

    @Override
    public String getString(int column) {
        // getPosition() is -1 until the cursor is moved, so a row must be selected first. The map
        // is fetched again for each value cell, and a Boolean true comes back as "true".
        String key = keys()[getPosition()];
        if (column == 0) {
            return key;
        }
        Object value = preferences().getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public short getShort(int column) {
        // The numeric getters parse the text, so a null or non-numeric value throws.
        return Short.parseShort(getString(column));
    }

    @Override
    public int getInt(int column) {
        return Integer.parseInt(getString(column));
    }

    @Override
    public long getLong(int column) {
        return Long.parseLong(getString(column));
    }

    @Override
    public float getFloat(int column) {
        return Float.parseFloat(getString(column));
    }

    @Override
    public double getDouble(int column) {
        return Double.parseDouble(getString(column));
    }

    @Override
    public boolean isNull(int column) {
        return getString(column) == null;
    }
}
