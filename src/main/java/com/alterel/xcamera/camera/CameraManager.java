/*
 * Owns one legacy android.hardware.Camera at a time and runs its whole life: opening, setting
 * preview and picture parameters, handing it to the GPUImage renderer, tap focus, zoom, torch,
 * face detection and release. setUpCamera is the central path. It opens the camera if the camera
 * field is null, picks preview format, antibanding, ZSL, sizes and focus mode, and commits them in
 * one setParameters call. It then passes the camera and chosen sizes to the renderer and sets
 * cameraReady. closeCamera reverses this and nulls the camera field, which the other methods use
 * as their open/closed test; callbacks from the renderer are re-posted to a main-looper Handler
 * before they touch camera state.
 */
package com.alterel.xcamera.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.base.util.DeviceCompat;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.xsj.crasheye.Crasheye;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class CameraManager {
    public Camera camera;

    /**
     * Camera index passed to openCamera and cycled by switchCamera; isFrontCamera compares it
     * against the front-facing constant. The constructor overwrites this initial value.
     */
    public int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    private Context context;
    private GPUImage imageRenderer;
    /**
     * Holds the display orientation returned by the helper during setup, not an open index; it is
     * given to face detection as its rotation and to the renderer.
     */
    private int cameraId;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    /**
     * Guards focusAt so a new tap is ignored until the current focus attempt ends; setUpCamera
     * also resets it.
     */
    private boolean focusing = false;
    /**
     * Frame ratio index. 0 selects the primary entries of FrameSizeTable and the 1080 threshold in
     * fitsMaxSize; any other value selects the alternate ones.
     */
    private int frameRatio = 1;
    private FocusCallback focusCallback;
    /**
     * Main-looper handler; renderer callbacks are posted through it so camera setup and face
     * detection run on the main thread.
     */
    private Handler handler;

    private int previewFormat = ImageFormat.NV21;
    /**
     * True only when setUpCamera left the zsl parameter on and fitsMaxSize did not turn it off
     * again.
     */
    private boolean zslEnabled = false;
    /**
     * Set only at the very end of a successful setUpCamera and cleared by closeCamera, so it stays
     * false if setParameters throws.
     */
    private boolean cameraReady = false;

    private static int sCounter = 0;
    public CameraManager(Context context, GPUImage renderer, FocusCallback focusCallback) {
        this.context = context;
        this.imageRenderer = renderer;
        this.focusCallback = focusCallback;
        // Replaces the back-facing default of the field with the helper's default camera id.
        facing = CameraHelper.getDefaultCameraId();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reconfigures with the current facing and ratio, opening the camera first if it is closed.
     */
    public void setUpCurrent() {
        setUpCamera(facing, frameRatio);
    }

    public void close() {
        closeCamera(null);
    }

    /**
     * Cycles to the next camera index modulo the camera count, e.g. with 2 cameras index 1 wraps
     * to 0. The old camera is closed first, and the new one is set up only once the renderer
     * invokes the listener, re-posted to the main thread. With no cameras nothing happens.
     */
    public void switchCamera() {
        final int count = CameraHelper.getInstance().getCameraCount();
        if (count > 0) {
            closeCamera(new GPUImageRenderer.d() {
                @Override
                public void a() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            facing = (facing + 1) % count;
                            setUpCamera(facing, frameRatio);
                        }
                    });
                }
            });
        }
    }

    /**
     * Records the ratio and reconfigures the camera at once, opening it if needed.
     */
    public void setFrameRatio(int ratio) {
        frameRatio = ratio;
        setUpCamera(facing, frameRatio);
    }

    /**
     * Only records the ratio; it takes effect at the next setUpCamera.
     */
    public void updateFrameRatio(int ratio) {
        frameRatio = ratio;
    }

    public boolean isFrameRatioChanged(int ratio) {
        return frameRatio != ratio;
    }

    /**
     * Must run where a GL context is current, since glGetIntegerv reads from it. The size is
     * stored before the background device-level recompute starts because that recompute reads it
     * back from ConfigStore.
     */
    public static void updateMaxTextureSize() {
        int[] caps = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, caps, 0);
        final int maxTextureSize = caps[0];
        ConfigStore.setMaxTextureSize(maxTextureSize);
        Log.w("ccx", "[CameraManager.updateMaxTextureSize] maxTextureSize=" + maxTextureSize);
        DeviceManager.updateDeviceLevelAsync();
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera at the current facing without applying any of the setUpCamera
     * configuration; returns false when opening fails.
     */
    public boolean ensureOpen() {
        if (camera == null) {
            camera = openCamera(facing);
            return camera != null;
        }
        return true;
    }

    private boolean listContains(List<Integer> list, int value) {
        for (Integer num : list) {
            if (num.intValue() == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses YV12 only when DeviceCompat asks for or allows it and the camera lists YV12 among its
     * preview formats; every other case falls back to NV21. The choice is written into params and
     * kept in previewFormat for the renderer and getPreviewFormat.
     */
    private void applyPreviewFormat(Camera.Parameters params) {
        if (DeviceCompat.needsYv12Preview() || DeviceCompat.supportsYv12Preview()) {
            if (listContains(params.getSupportedPreviewFormats(), ImageFormat.YV12)) {
                previewFormat = ImageFormat.YV12;
            } else {
                previewFormat = ImageFormat.NV21;
            }
        } else {
            previewFormat = ImageFormat.NV21;
        }
        params.setPreviewFormat(previewFormat);
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    private void setUpCamera(int facing, int ratio) {
        if (camera == null) {
            camera = openCamera(facing);
        }
        if (camera != null) {
            Log.w("ccx", "[CameraManager.setUpCamera] frameRatio=" + ratio + ", mFrameRatio=" + frameRatio);
            // The passed ratio becomes the stored one, so later setUpCurrent calls reuse it.
            frameRatio = ratio;
            // Clears the tap-focus guard so a focus attempt pending before reconfiguration cannot
            // block later taps.
            focusing = false;
            Camera.Parameters params = camera.getParameters();
            applyPreviewFormat(params);

            params.setRecordingHint(false);
            List<String> antibandings = params.getSupportedAntibanding();
            if (antibandings != null) {
                // 50 Hz antibanding is preferred whenever listed, otherwise auto; nothing is set
                // if the camera reports no antibanding list.
                if (antibandings.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
                    params.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                    Log.w("ccx", "support antibanding");
                } else {
                    params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
                }
            }
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(false);
            }

            zslEnabled = false;
            // ZSL goes through raw string keys and is tried only when zsl-values mentions on.
            // zslEnabled becomes true when zsl ends up on in these parameters, either already on
            // or switched from off; any other value leaves it false.
            String zslValues = params.get("zsl-values");
            if (zslValues != null && zslValues.contains("on")) {
                if ("off".equals(params.get("zsl"))) {
                    params.set("zsl", "on");
                }
                zslEnabled = "on".equals(params.get("zsl"));
            }
            Log.w("ccx", "support zsl=" + zslEnabled);

            // Find preview supported sizes.
            final List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            checkSizes(previewSizes, true);
            // Find picture supported sizes.
            final List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            checkSizes(pictureSizes, false);
            // Find preview optimal size.
            previewSize = CameraHelper.chooseOptimalSize(previewSizes, frameRatio, zslEnabled);

            // Find picture optimal size.
            pictureSize = CameraHelper.chooseOptimalSizeDefault(pictureSizes, frameRatio);
            // When ZSL is on but fitsMaxSize accepts the chosen pair, ZSL is turned off and the
            // preview size is chosen again without the ZSL constraint.
            if (zslEnabled && fitsMaxSize(previewSize, pictureSize, frameRatio)) {
                Log.w("ccx", "close zsl");
                zslEnabled = false;
                previewSize = CameraHelper.chooseOptimalSize(previewSizes, frameRatio, zslEnabled);

                pictureSize = CameraHelper.chooseOptimalSizeDefault(pictureSizes, frameRatio);
            }
            Log.w("ccx", "[CameraManager.setUpCamera] preview.width=" + previewSize.width + ", preview.height=" + previewSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);
            Log.w("ccx", "[CameraManager.setUpCamera] pictureSize.width=" + pictureSize.width + ", pictureSize.height=" + pictureSize.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            params.setPictureFormat(ImageFormat.JPEG);
            params.setJpegQuality(100);
            // Continuous video is preferred over continuous picture, then auto; if none is listed,
            // the empty string leaves the focus mode unchanged.
            String focusMode = "";
            List<String> supportFocusModes = params.getSupportedFocusModes();
            if (supportFocusModes != null) {
                if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                }
                if (!TextUtils.isEmpty(focusMode)) {
                    params.setFocusMode(focusMode);
                }
                Log.w("ccx", "focus mode: " + focusMode);
            }

            // All settings are committed in one call. On failure, the supported and selected
            // formats, focus modes and sizes are attached to the crash report, and the exception
            // is rethrown unchecked, so setup stops and cameraReady stays false.
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                String crasheyeStackTrace = getStackTrace(e);
                Crasheye.addExtraData("support_preview_format", CameraHelper.formatIntList(params.getSupportedPreviewFormats()));
                Crasheye.addExtraData("select_preview_format", String.valueOf(previewFormat));
                Crasheye.addExtraData("support_focus_mode", CameraHelper.formatStringList(params.getSupportedFocusModes()));
                Crasheye.addExtraData("select_focus_mode", focusMode);
                Crasheye.addExtraData("support_preview_size", CameraHelper.formatSizeList(params.getSupportedPreviewSizes()));
                Crasheye.addExtraData("select_preview_size", "[" + previewSize.width + ", " + previewSize.height + "]");
                Crasheye.addExtraData("support_picture_size", CameraHelper.formatSizeList(params.getSupportedPictureSizes()));
                Crasheye.addExtraData("select_picture_size", "[" + pictureSize.width + ", " + pictureSize.height + "]");
                Crasheye.sendScriptException("SetParametersException", crasheyeStackTrace, "cn");
                throw new RuntimeException(e);
            }

            // The display orientation result is stored in cameraId and also given to face
            // detection as its rotation.
            cameraId = CameraHelper.getInstance().getDisplayOrientation((Activity) context, this.facing);
            FaceDetectManager.getInstance().setRotation(cameraId);
            // start to draw the images
            CameraHelper.CameraInfoHolder cameraInfo = new CameraHelper.CameraInfoHolder();
            CameraHelper.getInstance().getCameraInfo(this.facing, cameraInfo);
            // Front-facing cameras are marked flipped for the renderer.
            boolean isCameraFlipped = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

            // Frame height from FrameSizeTable (900 for ratio 0, 960 otherwise) goes to the
            // renderer's static helper with the orientation and preview size.
            int frameHeight = FrameSizeTable.getHeight(ratio);
            int previewLimit = GPUImageRenderer.a(cameraId, previewSize.width, previewSize.height, frameHeight);

            imageRenderer.a(camera, cameraId, false, isCameraFlipped, previewSize, previewLimit, previewFormat);

            // Face detection is not started here; it is posted to the main thread when the
            // renderer invokes this callback.
            imageRenderer.d().a(new GPUImageRenderer.b() {
                @Override
                public void a() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            enableFaceDetection();
                        }
                    });
                }
            });

            cameraReady = true;
        }
    }

    /**
     * Renders the full stack trace into a string for the crash report; a close failure is ignored
     * because the text is already captured.
     */
    public String getStackTrace(final Exception ex) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        try {
            printWriter.close();
            result.close();
        } catch (IOException e) {
        }
        return stacktrace;
    }

    /**
     * Round-trips the camera's own parameters through setParameters, so a camera that rejects them
     * is treated as failed at open time. Any exception releases what was opened, also through the
     * helper, and returns null, which callers read as not open.
     */
    private Camera openCamera(final int index) {
        Camera result = null;
        try {
            result = CameraHelper.getInstance().openCamera(index);
            if (result != null) {
                Camera.Parameters params = result.getParameters();
                result.setParameters(params);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            try {
                if (result != null) {
                    result.release();
                    CameraHelper.getInstance().releaseCamera();
                }
            } catch (Exception e3) {
                e.printStackTrace();
            }
            result = null;
        }
        return result;
    }

    /**
     * Turns the torch off and stops face detection before releasing, ignoring a RuntimeException
     * from stopping detection. Clears camera, previewSize and cameraReady, so getPreviewSize
     * returns null afterwards. The listener goes to the renderer even when no camera was open.
     */
    public void closeCamera(GPUImageRenderer.d listener) {
        if (camera != null) {
            setTorch(false);

            try {
                camera.stopFaceDetection();
                camera.setFaceDetectionListener(null);
            } catch (RuntimeException re) {
            }

            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewSize = null;
            cameraReady = false;
            CameraHelper.getInstance().releaseCamera();
        }
        imageRenderer.a(listener);
    }

    /**
     * Restores continuous-picture focus after a tap focus ends, only where that mode is listed and
     * focus areas are supported; a setParameters failure is ignored.
     */
    private void resetContinuousFocus() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> supportFocusModes = params.getSupportedFocusModes();
            if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && params.getMaxNumFocusAreas() > 0) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                try {
                    camera.setParameters(params);
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Requires an open camera. Taps are ignored while focusing is true. focusing is cleared in the
     * autofocus callback, when setParameters fails, or at once where auto focus is not offered.
     */
    public void focusAt(Point point, int width, int height) {
        if (!focusing) {
            focusing = true;

            Camera.Parameters params = camera.getParameters();
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            boolean willFocus = false;
            // Tap focus needs auto mode and at least one focus area; otherwise the tap is still
            // reported but the camera is left as is.
            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && params.getMaxNumFocusAreas() > 0) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                final Rect focusRect = calcFocusRect(point.x, point.y, width, height, 1f);
                List<Camera.Area> focusAreas = new ArrayList<>();
                // A single area around the tap with weight 1000, the top weight Camera.Area
                // allows.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                params.setFocusAreas(focusAreas);
                willFocus = true;
            }

            if (willFocus) {
                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    focusing = false;
                    return;
                }
            }

            // Fires before autofocus starts, and also where no focus is possible.
            if (focusCallback != null) {
                focusCallback.onFocusChanged(point, width, height);
            }

            if (willFocus) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (focusCallback != null) {
                            focusCallback.onAutoFocusDone(success);
                        }
                        focusing = false;
                        // Continuous focus is restored after each completed tap focus.
                        resetContinuousFocus();
                    }
                });
            } else {
                if (focusCallback != null) {
                    // Without focus support the tap counts as an immediate success.
                    focusCallback.onAutoFocusDone(true);
                }
                focusing = false;
            }
        }
    }

    /**
     * Starts hardware face detection when the camera reports at least one detectable face; the
     * listener is empty, so results are discarded. Any RuntimeException, e.g. from starting
     * detection that is already running, is only logged.
     */
    public void enableFaceDetection() {
        if (isOpen()) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (params.getMaxNumDetectedFaces() > 0) {
                    Log.d("ccx", "[CameraManage] support face detect");
                    camera.startFaceDetection();
                    camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                        @Override
                        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                        }
                    });
                } else {
                    Log.d("ccx", "[CameraManage] no support face detect");
                }
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

    public interface FocusCallback {
        void onFocusChanged(Point pointF, int width, int height);

        void onAutoFocusDone(boolean success);
    }

    /**
     * Bounds the value to [min, max]; e.g. 1052 with max 1000 gives 1000.
     */
    private int clamp(int _value, int _min, int _max) {
        int value = _value;
        if (value > _max) {
            value = _max;
        }
        if (value < _min) {
            value = _min;
        }
        return value;
    }

    /**
     * Maps a tap in a width-by-height view to the camera's -1000..1000 area space with axes
     * swapped. The view's y becomes the horizontal axis and x the inverted vertical one, and the
     * front camera mirrors y as height - y. The box reaches 50 * coefficient pixels each side.
     * Example, back camera, 1080x1920 view, tap (540, 960): left -52, right 52, top -93, bottom 93
     * after rounding and clamping.
     */
    private Rect calcFocusRect(final float x, final float y, final int width, final int height, final float coefficient) {

        Float xwData = 50f * coefficient;
        float left;
        float right;
        float top;
        float bottom;
        if (isFrontCamera()) {
            left = (height - y - xwData) / height * 2f * 1000f - 1000f;
            right = (height - y + xwData) / height * 2f * 1000f - 1000f;
            top = 1000f - (x + xwData) / width * 2f * 1000f;
            bottom = 1000f - (x - xwData) / width * 2f * 1000f;


        } else {
            left = (y - xwData) / height * 2f * 1000f - 1000f;
            right = (y + xwData) / height * 2f * 1000f - 1000f;
            top = 1000f - (x + xwData) / width * 2f * 1000f;
            bottom = 1000f - (x - xwData) / width * 2f * 1000f;
        }


        return new Rect(
                clamp(Math.round(left), -1000, 1000),
                clamp(Math.round(top), -1000, 1000),
                clamp(Math.round(right), -1000, 1000),
                clamp(Math.round(bottom), -1000, 1000)
        );
    }

    /**
     * Switches the flash between torch and off; any failure is only logged.
     */
    public void setTorch(boolean open) {
        Camera tempCamera = camera;
        try {
            if (tempCamera != null) {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFrontCamera() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * True only on API 14 or later, for a non-front camera offering focus or metering areas. If no
     * camera is open, getParameters throws and the result is false.
     */
    public boolean supportsTouchFocus() {
        if (Build.VERSION.SDK_INT >= 14) {
            Camera.Parameters params;
            try {
                params = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (!isFrontCamera()) {
                return params.getMaxNumFocusAreas() > 0 || params.getMaxNumMeteringAreas() > 0;
            }
        }
        return false;
    }

    /**
     * Steps zoom by 2 and clamps to [0, max]. E.g. with max 30, zooming in at 29 gives 31, clamped
     * to 30. At max, zoom-in leaves it unchanged, and zooming out at 1 gives -1, clamped to 0.
     */
    public void adjustZoom(boolean zoomIn) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) {
                return;
            }
            int max = params.getMaxZoom();
            int zoom = params.getZoom();
            if (zoomIn && zoom < max) {
                zoom += 2;
            } else if (zoom > 0 && (!zoomIn || zoom != max)) {
                zoom -= 2;
            }
            if (zoom > max) {
                zoom = max;
            }
            if (zoom < 0) {
                zoom = 0;
            }
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    /**
     * No flash when the flash mode is null, the supported list is null or empty, or it holds only
     * off; any exception also means no flash.
     */
    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getFlashMode() == null) {
                return false;
            }

            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            return supportedFlashModes != null && !supportedFlashModes.isEmpty() && !(supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
        } catch (Exception e) {
            return false;
        }
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraId() {
        return cameraId;
    }

    public Camera.Size getPictureSize() {
        return pictureSize;
    }

    /**
     * Face detection is started again after every preview start.
     */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
            enableFaceDetection();
        }
    }

    public boolean isZslEnabled() {
        return zslEnabled;
    }

    private void checkSizes(List<Camera.Size> sizes, boolean isPreview) {
    }

    /**
     * The threshold is 1080 for ratio 0, else 960. True when the preview's shorter side reaches
     * the threshold, or else when the picture's shorter side does not exceed it. E.g. ratio 0,
     * preview 1280x720 (720 < 1080), picture 4000x3000 (3000 > 1080) gives false, so ZSL stays on.
     */
    private boolean fitsMaxSize(Camera.Size previewSize, Camera.Size pictureSize, int ratio) {
        int sizeThreshold = (ratio == 0) ? 1080 : 960;
        int smallSide = Math.min(previewSize.width, previewSize.height);
        if (smallSide >= sizeThreshold) {
            return true;
        }
        smallSide = Math.min(pictureSize.width, pictureSize.height);
        return smallSide <= sizeThreshold;
    }

    public boolean isCameraReady() {
        return cameraReady;
    }
}
