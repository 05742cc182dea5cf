/*
 * Backs the camera interface with the multi-camera API, finding cameras by scanning ids for a
 * matching facing. On Funtouch OS each opened camera also passes a reflective permission check. A
 * camera that fails the check is released and null is returned, so callers of openCamera must
 * handle null.
 */
package com.alterel.xcamera.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.alterel.xcamera.permission.VivoPermissionUtil;
import com.alterel.xcamera.util2.ReflectUtils;
import com.xsj.crasheye.Crasheye;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraBackend implements CameraHelper.CameraBackend {

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int facing) {
        Camera camera;
        if (VivoPermissionUtil.isFuntouchOs()) {
            // The argument is passed to Camera.open as a camera id, and the check runs after
            // opening.
            camera = verifyPermission(Camera.open(facing));
        } else {
            camera = Camera.open(facing);
        }
        return camera;
    }

    // On Funtouch OS the camera is only usable when its mHasPermission field reads "true"
    private Camera verifyPermission(Camera camera) {
        // A null camera passes through unchanged.
        if (null != camera){
            if (VivoPermissionUtil.isFuntouchOs()) {
                Object value = ReflectUtils.getFieldValue(camera , "mHasPermission");
                if(null == value){
                    // A missing field value is reported to crash reporting with the display id
                    // before the camera is released.
                    Crasheye.sendScriptException("VIVO-CAMERA-HASPERMISSION", VivoPermissionUtil.getVivoDisplayId());
                    Crasheye.addExtraData("VIVO-CAMERA-HASPERMISSION", VivoPermissionUtil.getVivoDisplayId());
                    camera.release();
                    return null;
                } else if(!"true".equalsIgnoreCase(value.toString())){
                    camera.release();
                    return null;
                }
            }
        }
        return camera;
    }

    @Override
    public boolean hasCamera(int facing) {
        return findCameraIdByFacing(facing) != -1;
    }

    @Override
    public void getCameraInfo(int cameraId, CameraHelper.CameraInfoHolder info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }

    /**
     * Returns the first id whose facing matches, or -1 when none does or the camera service throws
     * a RuntimeException.
     */
    private int findCameraIdByFacing(int facing) {
        try {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    return i;
                }
            }
        } catch (RuntimeException e) {
        }
        return -1;
    }
}
