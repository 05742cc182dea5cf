/*
 * Backs the camera interface with the single-camera API: at most one back camera, present only if
 * the device reports the camera feature. Facing and id arguments are ignored. The camera always
 * reports as back-facing with a 90-degree orientation.
 */
package com.alterel.xcamera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraHelper.CameraBackend {
    private final Context context;

    public LegacyCameraBackend(Context context) {
        this.context = context;
    }

    @Override
    public int getCameraCount() {
        // Count is 1 or 0 depending only on the system camera feature.
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public Camera openCamera(int facing) {
        // Opens the default camera regardless of the argument.
        return Camera.open();
    }

    @Override
    public boolean hasCamera(int facing) {
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return hasCameraFeature();
        } else {
            // Front cameras are never reported.
            return false;
        }
    }

    @Override
    public void getCameraInfo(int cameraId, CameraHelper.CameraInfoHolder info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    private boolean hasCameraFeature() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

}
