/*
 * Keeps permission bookkeeping in the private "permission_config" shared preferences: whether all
 * permissions were requested, and a request count for each permission stored under key_permission_
 * followed by the permission name. Writes use commit, so the value is on disk when the call
 * returns.
 */
package com.alterel.xcamera.util2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

public class PermissionConfig {

    public static class PermissionKeys {
        public static String allPermissionsKey = "key_request_all_permissions";
        public static String requestedPermissionsKey = "key_requested_permissions";
        /**
         * These strings are the stored keys, so changing them loses values already saved.
         */
        public static String permissionKeyPrefix = "key_permission_";
    }

    public static void putInt3(final String key, final int val) {
        getPrefs().edit().putInt(key,val).commit();
    }

    public static int getInt3(final String key, final int defVal) {
        return getPrefs().getInt(key, defVal);
    }

    public static void putBoolean3(final String key, final boolean val) {
        getPrefs().edit().putBoolean(key,val).commit();
    }

    public static boolean getBoolean3(final String key, final boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    private static SharedPreferences getPrefs() {
        return jp.co.cyberagent.app.context.AppContextHolder.context.getSharedPreferences("permission_config", Context.MODE_PRIVATE);
    }

    public static boolean isRequestAllPermissions() {
        return getBoolean3(PermissionKeys.allPermissionsKey,false);
    }

    public static void setRequestAllPermissions(boolean val) {
        putBoolean3(PermissionKeys.allPermissionsKey, val);
    }

    public static boolean hasStoragePermission() {
        // True only when the stored count is exactly 1; a count of 0 or more than 1 gives false.
        return (1 == getPermissionRequestCount(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    public static int getPermissionRequestCount(String permission) {
        // For example, WRITE_EXTERNAL_STORAGE is read from
        // key_permission_android.permission.WRITE_EXTERNAL_STORAGE, and a missing entry reads as
        // 0.
        return getInt3(PermissionKeys.permissionKeyPrefix + permission,0);
    }

    public static void setPermissionRequestCount(String permission, int count) {
        putInt3(PermissionKeys.permissionKeyPrefix + permission, count);
    }
}
