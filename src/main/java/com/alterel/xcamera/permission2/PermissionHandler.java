/*
 * Requests permissions and takes the platform's result codes for a request.
 */
package com.alterel.xcamera.permission2;

public interface PermissionHandler {
    void requestPermissions(String[] perms, PermissionCallback callback);
    void onRequestPermissionsResult(int requestCode, String[] perms, int[] grandResults);
}
