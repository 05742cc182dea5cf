/*
 * Wraps a PermissionHandler from PermissionHandlerFactory (a PermissionRequester on Android 6+
 * unless FlymeUtils.isFlyme(), otherwise the legacy handler) and adds permission-state checks.
 * Callers build the request array with getRequiredPermissions and pass it to requestPermissions.
 * The activity's onRequestPermissionsResult must then be forwarded here, and this class hands it
 * straight to the handler.
 */
package com.alterel.xcamera.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.alterel.xcamera.permission2.PermissionCallback;
import com.alterel.xcamera.permission2.PermissionHandler;
import com.alterel.xcamera.util.AppDirs;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    /**
     * Set once in the constructor and never replaced.
     */
    private PermissionHandler permissionImpl;

    public PermissionChecker(Activity activity) {
        permissionImpl = PermissionHandlerFactory.createPermissionHandler(activity);
    }

    /**
     * Returns 1 if granted, 3 if a rationale should be shown, otherwise 2.
     */
    public int checkPermissionState(Activity activity, String permission) {
        if (PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(permission)) {
            return 1;
        } else if (activity.shouldShowRequestPermissionRationale(permission)) {
            return 3;
        } else {
            return 2;
        }
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        if (null != permissionImpl) {
            permissionImpl.requestPermissions(permissions, callback);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //always notify
        permissionImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only a granted result is cached: once true it stays true for this instance, while a denial
     * is re-checked on the next call.
     */
    private boolean storageGranted = false;
    public boolean hasStoragePermission(Activity acitvity) {
        if (!storageGranted) {
            storageGranted = checkPermissionState(acitvity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    1;
        }
        return storageGranted;
    }

    /**
     * Cached the same way: only a true result from AppDirs.isRecordAudioAvailable is kept.
     */
    private boolean externalReady = false;
    public boolean isDeviceSupported() {
        if (!externalReady) {
            externalReady = AppDirs.isRecordAudioAvailable();
        }
        return externalReady;
    }

    public String[] getRequiredPermissions(Activity activity, boolean needAudio) {
        String[] permissions;
        // Only on Android 6+ with isMiui() is the list trimmed to permissions not yet granted, and
        // RECORD_AUDIO is considered only when needAudio is set. For example, camera granted,
        // needAudio false and storage denied give {WRITE_EXTERNAL_STORAGE}, and the array may be
        // empty.
        if (PermissionHandlerFactory.isAndroid6OrAbove() && MiuiPermissionUtil.isMiui()) {
            List<String> permissionList = new ArrayList<>();
            if (checkPermissionState(activity, Manifest.permission.CAMERA) != 1) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (needAudio) {
                if (checkPermissionState(activity, Manifest.permission.RECORD_AUDIO) != 1) {
                    permissionList.add(Manifest.permission.RECORD_AUDIO);
                }
            }
            if (checkPermissionState(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 1) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            permissions = permissionList.toArray(new String[permissionList.size()]);
        } else {
            // Every other device gets all three permissions, RECORD_AUDIO included even when
            // needAudio is false.
            permissions = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return permissions;
    }
}
