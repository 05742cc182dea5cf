/*
 * Answers permission requests at once, without prompting the user, by testing each named
 * permission directly. Every non-empty name is given code 1 or 4, and the callback receives the
 * original array with those codes.
 */
package com.alterel.xcamera.permission2;

import android.text.TextUtils;

import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.util.AppDirs;

public class PermissionChecker implements PermissionHandler {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grandResults) {

    }

    @Override
    public void requestPermissions(String[] perms, PermissionCallback callback) {
        // A null or empty request still calls back, with two empty arrays.
        if (perms == null || perms.length == 0) {
            if(callback != null) {
                callback.onResult(new String[]{}, new int[]{});
            }
            return ;
        }

        final int[] results = new int[perms.length];
        for (int i = 0; i < perms.length; i++) {
            results[i] = 0;
            // Empty names keep result 0 and are not checked.
            if (TextUtils.isEmpty(perms[i])) {
                continue;
            }

            // 1: available, 4: not available
            String perm = perms[i];
            if (true == performPermissionCheck(perm)) {
                results[i] = 1;

            } else {
                results[i] = 4;
            }
        }

        if (callback != null) {
            callback.onResult(perms, results);
        }
    }

    /**
     * Camera is checked through CameraHelper and audio through AppDirs; both storage permissions
     * always pass, and any other name fails.
     */
    private boolean performPermissionCheck(String perm) {
        boolean passed = false;

        if ("android.permission.CAMERA".equalsIgnoreCase(perm)) {
            passed = CameraHelper.getInstance().ensureCamera();
        } else if ("android.permission.RECORD_AUDIO".equalsIgnoreCase(perm)) {
            passed = AppDirs.hasRecordAudioPermission();

        } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equalsIgnoreCase(perm)
                || "android.permission.READ_EXTERNAL_STORAGE".equalsIgnoreCase(perm)) {
            passed = true;
        }

        return passed;
    }

}
