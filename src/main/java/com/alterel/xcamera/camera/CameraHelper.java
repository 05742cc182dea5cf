/*
 * Holds at most one open camera and picks the backend once at construction from the SDK level.
 * Callers reach it through a lazily created singleton. openCamera reuses the open camera when the
 * id matches, and otherwise releases it before opening the new one. ensureCamera opens the default
 * camera only when none is held. Static helpers choose preview sizes, with 16:9 considered only
 * for back cameras. They also compute the display rotation and format lists for logging.
 */
package com.alterel.xcamera.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import com.alterel.xcamera.util2.Logger;

import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraHelper {

    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    public interface CameraBackend {
        public int getCameraCount();
        public Camera openCamera(int facing);
        public void getCameraInfo(int cameraId, CameraInfoHolder info);
        public boolean hasCamera(int facing);
    }

    private static CameraHelper instance;

    /**
     * Double-checked lazy creation under the class lock; it needs AppContextHolder.context to be
     * set first, which MyApplication does in attachBaseContext.
     */
    public static CameraHelper getInstance() {
        if (instance == null) {
            synchronized (CameraHelper.class) {
                if (instance == null) {
                    instance = new CameraHelper(jp.co.cyberagent.app.context.AppContextHolder.context);
                }
            }
        }
        return instance;
    }

    private final CameraBackend backend;

    public CameraHelper(Context context) {
        // SDK 9 and later use the multi-camera API; older releases fall back to the single-camera
        // backend.
        if (Build.VERSION.SDK_INT >= 9) {
            backend = new ModernCameraBackend();
        } else {
            backend = new LegacyCameraBackend(context);
        }
    }

    public int getCameraCount() {
        return backend.getCameraCount();
    }

    private Camera camera;
    /**
     * -1 marks no camera held; it is reset by releaseCamera.
     */
    private int cameraId = -1;

    public Camera openCamera(int cameraId) {
        // The same id with a live camera returns that object without reopening it.
        if (this.cameraId == cameraId && camera != null) {
            Logger.info("CameraHelper","use exist Camera: " + cameraId);
            return camera;
        }
        Logger.info("CameraHelper","Open Camera: " + cameraId);
        // Releases any held camera first, so two cameras are never open through this helper at
        // once.
        releaseCamera();
        this.cameraId = cameraId;
        // The backend may return null, for example when the permission check releases the camera,
        // leaving cameraId set but camera null.
        camera = backend.openCamera(cameraId);
        return camera;
    }

    public void releaseCamera() {
        Logger.info("CameraHelper","release Camera");
        // Clears the id before releasing, and a failing release is logged and swallowed, so camera
        // always ends up null.
        this.cameraId = -1;
        try {
            if(camera != null) {
                camera.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera = null;
    }

    public static int getDefaultCameraId() {
        // Returns id 0 with zero or one camera, otherwise id 1, without checking which way that
        // camera faces.
        return Camera.getNumberOfCameras() <= 1? 0 : 1;
    }

    public boolean ensureCamera() {
        if (camera == null) {
            try {
                openCamera(getDefaultCameraId());
                if (camera != null) {
                    // Writes the camera's own parameters back, so a camera that opens but rejects
                    // configuration throws here and gets released.
                    camera.setParameters(camera.getParameters());
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseCamera();
            }
        }
        return camera != null;
    }

    public boolean hasFrontCamera() {
        return backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return backend.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void getCameraInfo(int cameraId, CameraInfoHolder info) {
        backend.getCameraInfo(cameraId, info);
    }

    /**
     * Rotations outside the four cases leave degrees at 0.
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }

        CameraInfoHolder info = new CameraInfoHolder();
        getCameraInfo(cameraId, info);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras add rotation: sensor 270 on a 90-degree display gives (270+90)%360 =
            // 0.
            result = (info.orientation + degrees) % 360;
        } else {
            // Back cameras subtract, with +360 keeping it non-negative: sensor 90, display 270
            // gives (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int facing, boolean is16By9) {
        Camera.Size size;
        // Front cameras are never treated as 16:9.
        boolean device16by9 = facing == Camera.CameraInfo.CAMERA_FACING_BACK && SizeBuilder.supports16By9(sizes);
        size = SizeBuilder.getSize(sizes, device16by9, DeviceManager.getPreviewTarget(is16By9, device16by9));
        return size;
    }

    public static Camera.Size chooseOptimalSizeDefault(List<Camera.Size> sizes, int facing) {
        Camera.Size size;
        boolean device16by9 = facing == Camera.CameraInfo.CAMERA_FACING_BACK && SizeBuilder.supports16By9(sizes);
        // Same as chooseOptimalSize but uses the fixed preview limit instead of a target chosen by
        // the caller's aspect preference.
        size = SizeBuilder.getSize(sizes, device16by9, DeviceManager.getFixedPreviewLimit(device16by9));
        return size;
    }

    public static String formatIntList(List<Integer> list) {
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (int i = 0; i < list.size(); i++) {
            // Every item is followed by ", ", so [1, 2] prints as "[1, 2, ]" and an empty list as
            // "[]".
            b.append(list.get(i).intValue() + ", ");
        }
        b.append("]");
        return b.toString();
    }

    public static String formatStringList(List<String> list) {
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (int i = 0; i < list.size(); i++) {
            b.append(list.get(i) + ", ");
        }
        b.append("]");
        return b.toString();
    }

    public static String formatSizeList(List<Camera.Size> list) {
        StringBuilder b = new StringBuilder();
        b.append("{");
        for (int i = 0; i < list.size(); i++) {
            Camera.Size size = list.get(i);
            // Each size starts on a new line inside braces.
            b.append("\n["+ size.width + ", " + size.height + "]");
        }
        b.append("\n}");
        return b.toString();
    }

}
