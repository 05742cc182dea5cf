/*
 * Exposes GlobalConfigStore, in the process that hosts this provider, to the other processes.
 * Reads go through query or getType, and writes go through insert, which commits before it
 * returns.
 */
package com.alterel.xcamera.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves GlobalConfigStore to the other processes. getType of CONTENT_URI/key returns the stored
 * value; insert stores config_key = config_value.
 */
public class GlobalConfigProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.alterel.mastercamera.config");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri and selection are ignored; every query reads the whole store with the given
        // projection.
        return GlobalConfigStore.getInstance().createCursor(projection);
    }

    @Override
    public String getType(Uri uri) {
        // The key is the last path segment, so a uri ending in /mode returns the stored text for
        // mode.
        return GlobalConfigStore.getInstance().getConfigString(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The same uri is returned whatever was stored.
        GlobalConfigStore.getInstance().putAndCommit(values.getAsString("config_key"), values.getAsString("config_value"));
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing can be removed or changed through the provider; both calls report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
