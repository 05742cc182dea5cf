/*
 * Asks the platform to prompt the user for permissions and turns the granted results into codes
 * for the stored callback. The result arrives in the Activity, which must pass it to
 * onRequestPermissionsResult here.
 */
package com.alterel.xcamera.permission2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionRequester implements PermissionHandler {

    protected Activity activity;
    protected PermissionCallback callback;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void requestPermissions(String[] perms, PermissionCallback callback) {
        // Each request replaces the stored callback, so only the latest caller is answered.
        this.callback = callback;
        doRequestPermissions(perms);
    }

    private void doRequestPermissions(String... perms) {
        // Always uses request code 1.
        activity.requestPermissions(perms, 1);
    }

    /**
     * Overridable hook; by default it only logs.
     */
    protected void onRationaleRequired(int requestCode, String perm) {
        Log.e("------------", "onRequestSecondTime: " + perm);
    }

    protected void onPermissionDenied(String perm) {
        Log.e("------------", "onPermissionDenied: " + perm);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Expects grantResults to hold one entry per permission, in the same order.
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // 1: granted, 3: denied but a rationale can be shown, 2: denied
            results[i] = 0;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                results[i] = 1;
            } else {
                if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    onRationaleRequired(requestCode, permissions[i]);
                    results[i] = 3;
                } else {
                    onPermissionDenied(permissions[i]);
                    results[i] = 2;
                }
            }
        }

        if (callback != null) {
            callback.onResult(permissions, results);
        }
    }
}
