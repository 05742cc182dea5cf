/*
 * Receives permission names together with one integer result code per name.
 */
package com.alterel.xcamera.permission2;

public interface PermissionCallback {
    void onResult(String[] perms, int results[]);
}
