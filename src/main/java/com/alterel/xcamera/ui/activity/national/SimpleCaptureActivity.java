/*
 * Runs a camera capture screen: a GLSurfaceView shows the camera feed through a CameraRenderer
 * session carrying filters from FilterRegistry, and the capture button turns a rendered frame into
 * a Bitmap. onCreate reads the intent, builds the session, views and CameraManager, then checks
 * permissions; onResume and onPause reopen and close the camera and resume or pause the session.
 * Work on the session is passed to renderController as a Runnable and followed by
 * surfaceView.requestRender(). A captured frame goes to NationDayEditorActivity, or, when the
 * festival flag is set, to a HalloweenPreviewFragment laid over the camera views; closing that
 * preview restores the views and restarts the preview.
 */
package com.alterel.xcamera.ui.activity.national;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.analytics.event.PassportEditEvent;
import com.alterel.xcamera.analytics.event.PassportShotEvent;
import com.alterel.xcamera.util2.PermissionConfig;
import com.alterel.xcamera.util2.StorageUtils;
import com.alterel.xcamera.util2.ViewStyleUtils;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.ui.activity.ActivityGallery;
import com.alterel.xcamera.ui.activity.BaseCameraActivity;
import com.alterel.xcamera.ui.activity.PermissionActivity;
import com.alterel.xcamera.ui.activity.WatermarkCache;
import com.alterel.xcamera.ui.activity.halloween.HalloweenPreviewFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.FocusImageView;
import com.alterel.xcamera.ui.widget.TakeImageBtn;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.permission.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * @category 改头换脸拍摄
 */
public class SimpleCaptureActivity extends BaseCameraActivity implements View.OnClickListener, CameraManager.FocusCallback, PermissionDialog.PermissionDialogListener, GPUImageRenderer.a_2 {

    /**
     * View ids restyled as a group by onDisplayFlagsChanged: the top ids follow the top-bar flag
     * and the bottom ids follow the bottom-bar flag.
     */
    private static int[] topBarIds = new int[]{R.id.simple_capture_btn_close, R.id.img_switch_camera};
    private static int[] bottomBarIds = new int[]{R.id.button_gallery, R.id.name_gallery_tv, R.id.button_capture};

    /**
     * Created with the activity, so its Handler is bound to the looper of the constructing thread.
     * It also runs the Runnable that hides black_overlay and the delayed permission check from
     * onResume.
     */
    ActivityHandler handler = new ActivityHandler(this);
    private RelativeLayout cameraLayout;

    private AlphaBtn galleryBtn;

    private TakeImageBtn captureBtn;
    private AlphaBtn switchCameraBtn;

    private FocusImageView focusView;

    private GLSurfaceView surfaceView;

    private GPUImage cameraEngine;
    private CameraRenderer cameraSession;
    private GPUImageRenderer renderController;
    private CameraManager cameraController;
    private List<GPUImageFilter> filters = new ArrayList<>();
    /**
     * Stays true until the first resumeFlow call. That first call does not try to reopen the
     * camera, because checkAndRequestPermissions in onCreate has already called ensureOpen.
     */
    private boolean firstResume = true;
    private ExposureView exposureView;
    /**
     * When true after readIntent, festivalBean is non-null; a festival intent without the bean
     * finishes the activity instead.
     */
    private boolean isFestival;
    private FestivalInfo festivalBean;
    private FrameLayout halloweenLayout;
    private PermissionDialog permissionDialog;
    private ViewStub faceSwapHintStub;
    private ViewStub noFaceStub;

    private PermissionChecker storagePermission;
    /**
     * Set on a capture tap and cleared only by the UNLOCK_BUTTON message LOCK_TIME ms later, so
     * taps inside that window are ignored whether or not the bitmap has arrived.
     */
    private boolean captureBusy;
    private HalloweenPreviewFragment festivalFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_capture);

        // readIntent may call finish(). onCreate then returns before the session is created or
        // the camera is opened.
        readIntent();
        if (isFinishing())
            return;
        WatermarkCache.clearReady();
        resetDisplay();
        onReady();
        storagePermission = new PermissionChecker(this);
        permissionDialog = new PermissionDialog(this);
        permissionDialog.setListener(this);
        // The session must exist before loadFilters, initViews (initCamera passes it to the GPUImage
        // constructor) and configureSession, which all use it.
        cameraSession = new CameraRenderer(RenderMode.VIDEO);
        loadFilters(1);

        initViews();
        // With (false, true), the top ids get the non-light style and the bottom ids the light
        // style, and content_container turns white because the two flags are not both false.
        onDisplayFlagsChanged(false, true);
        configureSession();

        initListeners();

        // Needs cameraController, which initViews creates through initCamera, so it must stay
        // after initViews.
        checkAndRequestPermissions();

        // Shot source 1 is reported on creation; the capture tap reports 2 and the gallery buttons
        // report 3.
        PassportShotEvent.reportPassportShotSource((byte) 1);
    }

    @Override
    public void onGranted() {
        // Called back by PermissionDialog once permissions are granted. The preview starts only
        // when a CameraManager exists and ensureOpen reports success.
        if (cameraController != null) {
            boolean result = cameraController.ensureOpen();
            if (result)
                startPreview();
        }
    }

    @Override
    public void onCancelled() {
        // Cancelling the permission dialog acts like Back: it finishes the activity, or hands Back
        // to the festival preview when that layer is visible.
        onBackPressed();
    }

    private void configureSession() {
        cameraSession.setZoom(1.0f);
        cameraSession.setSmoothness(0.3f);
    }

    @Override
    public void m() {
        surfaceView.requestRender();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // A missing intent leaves isFestival false, so a capture later goes to
        // NationDayEditorActivity.
        if (intent == null)
            return;

        isFestival = intent.getBooleanExtra("is_festival_flag", false);
        if (isFestival) {
            festivalBean = intent.getParcelableExtra("param_festival_bean");
            if (festivalBean == null) {
                finish();
                return;
            }
        }
    }

    private void initViews() {
        galleryBtn = (AlphaBtn) findViewById(R.id.button_gallery);
        captureBtn = (TakeImageBtn) findViewById(R.id.button_capture);
        // The capture button's progress is reset to zero, and only when the layout contains that
        // view.
        if (captureBtn != null) {
            captureBtn.setProgress(0.0f);
        }

        cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);
        halloweenLayout = (FrameLayout) findViewById(R.id.halloween_preview_layout);
        focusView = (FocusImageView) findViewById(R.id.focusImageView);
        surfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        exposureView = (ExposureView) findViewById(R.id.exposureView);

        // Example at 1080 px wide and density 3 (120 dp = 360 px): padding 720, width 240, height
        // 576, top margin (720 - 576) / 2 + 360 = 432. The slider is right-aligned, 80% of the
        // span below the 120 dp offset, and centred in it.
        int expViewHeightPadding = ScreenUtils.getScreenWidth(getApplicationContext()) - DensityUtil.dpToPx(getApplicationContext(), 120.0f);
        int expViewWidth = DensityUtil.dpToPx(getApplicationContext(), 80.0f);
        int expViewHeight = (int) (expViewHeightPadding * 0.8f);
        int expViewTopMargin = (int) ((expViewHeightPadding - expViewHeight) / 2.0f) + DensityUtil.dpToPx(getApplicationContext(), 120.0f);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(expViewWidth, expViewHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, expViewTopMargin, 0, 0);
        exposureView.setLayoutParams(layoutParams);

        initCamera();

        faceSwapHintStub = (ViewStub) findViewById(R.id.mainpage_mapping_swapface_hint);
        // Setting a ViewStub visible inflates its layout, so the face-swap hint appears at once;
        // noFaceStub stays un-inflated until updateFaceStatus first sets it.
        faceSwapHintStub.setVisibility(View.VISIBLE);
        noFaceStub = (ViewStub) findViewById(R.id.mainpage_facedetect_noFace);
    }

    /**
     * 初始化相机
     */
    private void initCamera() {
        GLSurfaceView surfaceViewTemp = (GLSurfaceView) findViewById(R.id.surfaceView);

        int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Forces a 3:4 portrait frame: the height is the width times 4/3, so a 1080 px wide screen
        // gets a 1440 px tall surface.
        layoutParams.height = (int) ((screenWidth * 1.0f / 3.0f * 4.0f));

        surfaceViewTemp.setLayoutParams(layoutParams);

        cameraEngine = new GPUImage(this, cameraSession);
        renderController = cameraEngine.d();
        cameraEngine.a(surfaceViewTemp);
        renderController.a(this);

        // Runs the two steps in this callback: the overlay change is posted to handler so it runs
        // on that handler's looper, while updateMaxTextureSize is called on whatever thread
        // invokes the callback.
        renderController.a(new GPUImageRenderer.b() {
            @Override
            public void a() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.black_overlay).setVisibility(View.GONE);
                    }
                });
                CameraManager.updateMaxTextureSize();
            }
        });

        cameraController = new CameraManager(this, cameraEngine, this);
        int cameraId = 1;
        cameraController.updateFrameRatio(cameraId);

        switchCameraBtn = (AlphaBtn) findViewById(R.id.img_switch_camera);
        switchCameraBtn.setOnClickListener(this);

        // The switch button is shown only when the device reports both a front and a back camera;
        // onLongPressEnd re-applies the same rule.
        if (!CameraHelper.getInstance().hasFrontCamera() || !CameraHelper.getInstance().hasBackCamera())
            switchCameraBtn.setVisibility(View.GONE);

        ensureOrientationListener();
    }

    private void initListeners() {
        captureBtn.setCallback(new TakeImageListener());
        // The exposure slider's intensity goes to the session as its sharpen level.
        exposureView.setProgressListener(new ExposureView.ExposureListener() {
            @Override
            public void onProgressChanged(float intensity) {
                cameraSession.setSharpenLevel(intensity);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the festival preview layer is up, Back goes to handleBackPressed and its return
        // value is ignored, so Back does nothing while that preview reports busy.
        if (halloweenLayout.getVisibility() == View.VISIBLE)
            handleBackPressed();
        else
            finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {
        // cameraSession is still null when readIntent calls finish() from onCreate, so the release
        // is skipped in that case. Otherwise the release Runnable is handed to renderController
        // and a frame is requested before super.finish().
        if (cameraSession != null) {
            renderController.b(new Runnable() {
                @Override
                public void run() {
                    cameraSession.release();
                }
            });

            surfaceView.requestRender();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Drops pending tip messages so they do not reach a destroyed activity. The
        // ActivityHandler's weak reference also lets such messages find no activity.
        handler.removeMessages(ActivityHandler.HIDE_MOSAIC_TIPS);
        handler.removeMessages(ActivityHandler.HIDE_REPLACE_TIPS);

        ConfigStore.setIsFirstOpenApp(false);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the festival preview is visible the camera is not reopened here; onPreviewClosed
        // restarts it with resumeFlow(true).
        if (halloweenLayout == null || halloweenLayout.getVisibility() != View.VISIBLE) {
            resumeFlow(false);
        }

        resumeCamera();

        // 及时更新权限弹窗状态
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermissions();
            }
        }, 100);

    }

    private void checkPermissions() {
        if (permissionDialog != null) {
            permissionDialog.releaseHelper();
        }

        // Runs only in request-all mode. Each permission's request count is stored as 0 when
        // missing and 1 when held. Example: camera held and storage missing gives
        // [WRITE_EXTERNAL_STORAGE], prompted with request code 1; with both held the dialog is
        // dismissed.
        if (PermissionConfig.isRequestAllPermissions()) {
            List<String> permissionsNeedCheck = new ArrayList<String>();
            boolean hasCameraPermission = CameraHelper.getInstance().ensureCamera();
            if (!hasCameraPermission) {
                permissionsNeedCheck.add(Manifest.permission.CAMERA);
                PermissionConfig.setPermissionRequestCount(Manifest.permission.CAMERA, 0);
            } else {
                PermissionConfig.setPermissionRequestCount(Manifest.permission.CAMERA, 1);
            }

            boolean hasStoragePermission = storagePermission.hasStoragePermission(this);
            if (!hasStoragePermission) {
                permissionsNeedCheck.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionConfig.setPermissionRequestCount(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            } else {
                PermissionConfig.setPermissionRequestCount(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            }

            if (permissionsNeedCheck.size() == 0) {
                dismissPermissionDialog();
            } else {
                String[] temp = new String[permissionsNeedCheck.size()];
                for (int i = 0; i < permissionsNeedCheck.size(); i++)
                    temp[i] = permissionsNeedCheck.get(i);
                promptPermissions(temp, 1);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void resumeCamera() {
        // Mirrors pauseCamera: the session's resume is handed to renderController and a frame is
        // requested so it is processed.
        if (cameraSession != null) {
            renderController.a(new Runnable() {
                @Override
                public void run() {
                    cameraSession.resume();
                }
            });

            surfaceView.requestRender();
        }
    }

    private void pauseCamera() {
        // Skipped while finishing, because finish() has already handed the session's release to
        // renderController.
        if (cameraSession != null && !isFinishing()) {
            renderController.a(new Runnable() {
                @Override
                public void run() {
                    cameraSession.pause();
                }
            });

            surfaceView.requestRender();
        }
    }

    private void resumeFlow(boolean needPreviewFlag) {
        // Trace: on the first call only needPreviewFlag matters, and true restarts the
        // controller's preview. Later, if the camera is closed, it is reopened, the open result is
        // stored for the loading page, and setUpCurrent runs even when ensureOpen failed; if it is
        // already open, a true flag restarts the preview.
        if (!firstResume && !cameraController.isOpen()) {
            boolean result = cameraController.ensureOpen();
            ConfigStore.setIsCameraOpenForLoadingPage(result);
            startPreview();
        } else if (needPreviewFlag) {
            cameraController.startPreview();
        }

        firstResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordFirstLaunch();
        // Temporary files are cleared each time the window is attached, which happens before any
        // capture on this screen.
        StorageUtils.cleanTempFiles();
    }

    private void recordFirstLaunch() {
        long time = ConfigStore.getFirstInstallAppTime();
        // Zero means no install time has been stored yet, so the current time is written once and
        // later launches keep it.
        if (time == 0) {
            ConfigStore.setFirstInstallAppTime(System.currentTimeMillis());
        }
    }

    private void startPreview() {
        cameraController.setUpCurrent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed before the session is paused. UNLOCK_BUTTON is not removed, so
        // captureBusy still clears after a pause.
        cameraController.close();
        pauseCamera();
        handler.removeMessages(ActivityHandler.HIDE_MOSAIC_TIPS);
        handler.removeMessages(ActivityHandler.HIDE_REPLACE_TIPS);
        handler.removeMessages(ActivityHandler.SHOW_CAPTURE_TIPS);
    }

    @Override
    public void onFocusChanged(final Point point, int faceDetected, int isFilling) {
        // The focus marker is shown only when touch-to-capture is off and the point is at least 40
        // dp above the display bottom. Example: bottom 1920 px and density 3 (40 dp = 120 px)
        // shows it for y up to 1800.
        if (!ConfigStore.isTakePhotoByTouch()) {
            Rect rect = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(rect);
            if (point.y <= rect.bottom - DensityUtil2.dpToPx(getApplicationContext(), 40.0f))
                focusView.showAt(point);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.simple_capture_btn_close:
                finish();
                break;
            case R.id.img_switch_camera:
                switchCamera();
                break;
            case R.id.button_gallery_layout:
            case R.id.button_gallery:
            case R.id.name_gallery_tv:
                // The gallery opens only while the activity is resumed, but the shot source and
                // edit scene are recorded on every click.
                if (this.isResumed()) {
                    openGallery();
                }

                PassportShotEvent.reportPassportShotSource((byte) 3);
                PassportEditEvent.scene = 2;
                break;
            default:
                break;
        }
    }

    private class TakeImageListener implements TakeImageBtn.TouchCallback {
        @Override
        public void onClick() {
            // Drops taps until UNLOCK_BUTTON clears the flag; the flag is set before the capture
            // starts so a second tap in the same frame is ignored.
            if (captureBusy)
                return;

            captureBusy = true;

            // Removing any pending unlock first leaves exactly one unlock pending, timed from the
            // latest accepted tap.
            handler.removeMessages(ActivityHandler.UNLOCK_BUTTON);
            handler.sendEmptyMessageDelayed(ActivityHandler.UNLOCK_BUTTON, ActivityHandler.LOCK_TIME);

            PassportEditEvent.scene = 1;
            takePicture();

            PassportShotEvent.reportPassportShotSource((byte) 2);
        }

        @Override
        public void onLongPressStart() {
            // A long press runs the button's registered callback, which initListeners sets to this
            // listener, so it takes one photo and obeys the captureBusy lock.
            TakeImageBtn.TouchCallback callback = captureBtn.getCallback();
            if (callback != null)
                callback.onClick();
        }

        @Override
        public void onLongPressCancel() {
        }

        @Override
        public void onLongPressEnd() {
            if (CameraHelper.getInstance().hasFrontCamera() && CameraHelper.getInstance().hasBackCamera())
                switchCameraBtn.setVisibility(View.VISIBLE);
            else
                switchCameraBtn.setVisibility(View.GONE);
        }
    }

    private void switchCamera() {
        // The session's preview filter is refreshed before the controller switches cameras.
        prepareSwitch();
        cameraController.switchCamera();
    }

    @Override
    public void onAutoFocusDone(boolean success) {

    }

    @Override
    public void onPreviewFrame2(final byte[] data, final int size, final int rotation) {
        // Raw preview bytes, with their size and rotation, go directly into the render session.
        cameraSession.pushPreviewData(data, size, rotation);
    }

    private void takePicture() {
        capturePhoto();
    }

    private void capturePhoto() {
        // The bitmap callback is installed through renderController, and then cameraEngine.a() is
        // called. A frame arriving after the activity has left the resumed state is dropped, and
        // the captured bitmap then goes nowhere.
        renderController.a(new Runnable() {
            @Override
            public void run() {
                cameraSession.setPreviewCallback(new CameraRenderer.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {
                        if (isResumed()) {
                            WatermarkCache.setSharedBitmap(bmp);

                            // PictureInfo carries the bitmap's size and, in its display fields,
                            // the values of renderController.d() and e(); from type 3 marks this
                            // capture path for the editor.
                            PictureInfo info = new PictureInfo();
                            info.setWidth(bmp.getWidth());
                            info.setHeight(bmp.getHeight());
                            info.setDisplayWidth(renderController.d());
                            info.setDisplayHeight(renderController.e());
                            showPreview(3, info);
                        }
                    }
                });
            }
        });

        cameraEngine.a();
    }

    private void openGallery() {
        Intent intent = new Intent(this, ActivityGallery.class);
        intent.putExtra("from", 2);
        intent.putExtra("CAPTURE_MODE", 3);
        // festivalBean is null outside festival mode, so the extra is then null.
        intent.putExtra("param_festival_bean", festivalBean);

        startActivity(intent);
    }

    private void loadFilters(int identify) {
        List<GPUImageFilter> filtersTemp = FilterRegistry.createGpuFilters(getApplicationContext(), identify);
        // An empty list from the registry leaves the current filters and params in place.
        // Otherwise the old filters are removed from the session, replaced, added back and given
        // the params for the same identifier.
        if (filtersTemp.isEmpty())
            return;

        if (filters != null && !filters.isEmpty()) {
            cameraSession.removeFilters(filters);
            filters.clear();
        }

        if (filters != null) {
            filters.addAll(filtersTemp);
        }

        cameraSession.addFilters(filters);
        cameraSession.getEffectFilter().setParams(FilterRegistry.getFilterParams(identify));
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable. Only
     * HIDE_MOSAIC_TIPS (face count in arg1) and UNLOCK_BUTTON are handled; other codes, and any
     * message after the activity is collected, are ignored.
     */
    static class ActivityHandler extends Handler {
        public static final int LOCK_TIME = 1000;
        static final int HIDE_MOSAIC_TIPS = 1;
        static final int HIDE_REPLACE_TIPS = 2;
        static final int SHOW_CAPTURE_TIPS = 3;
        static final int UNLOCK_BUTTON = 822;
        WeakReference<SimpleCaptureActivity> activityRef;

        ActivityHandler(SimpleCaptureActivity activity) {
            activityRef = new WeakReference<SimpleCaptureActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SimpleCaptureActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case HIDE_MOSAIC_TIPS:
                        activity.updateFaceStatus(msg.arg1);
                        break;
                    case UNLOCK_BUTTON:
                        activity.captureBusy = false;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void updateFaceStatus(int numOfFaceDetected) {
        // Ignores updates once the activity is finishing or destroyed, so the stub is not inflated
        // for a screen that is closing.
        if (isFinishing() || isDestroyed())
            return;

        // Any positive face count hides the no-face hint; zero or a negative value shows it.
        if (numOfFaceDetected > 0) {
            noFaceStub.setVisibility(View.GONE);
        } else {
            noFaceStub.setVisibility(View.VISIBLE);
        }
    }

    private void prepareSwitch() {
        cameraSession.refreshPreviewFilter();
    }

    @Override
    protected void onDisplayFlagsChanged(boolean topBarFlag, boolean bottomBarFlag) {
        if (topBarFlag) {
            ViewStyleUtils.setLightStyleByActivity(this, topBarIds, true);
        } else {
            ViewStyleUtils.setLightStyleByActivity(this, topBarIds, false);
        }

        if (bottomBarFlag) {
            ViewStyleUtils.setLightStyleByActivity(this, bottomBarIds, true);
        } else {
            ViewStyleUtils.setLightStyleByActivity(this, bottomBarIds, false);
        }

        if (bottomBarFlag) {
            getResources().getColor(R.color.bottom_bar_background_gray);
        } else {
            getResources().getColor(R.color.black_translucence);
        }

        // Truth table for content_container: both flags false gives main_page_background, any
        // other pair gives white. The base class gets the same flags last.
        if (!topBarFlag && !bottomBarFlag) {
            ViewStyleUtils.setBackgroundColorById(this, R.id.content_container, getResources().getColor(R.color.main_page_background));
        } else {
            ViewStyleUtils.setBackgroundColorById(this, R.id.content_container, getResources().getColor(R.color.white));
        }

        super.onDisplayFlagsChanged(topBarFlag, bottomBarFlag);
    }

    public void showPreview(int fromType, PictureInfo info) {
        // National Day capture (no festival flag): the PARAM_* extras go on to the national result.
        if (!isFestival) {
            startActivity(new Intent(this, NationDayEditorActivity.class).putExtras(getIntent())
                    .putExtra("extra_from_type", fromType).putExtra("extra_picture_info", info));
            return;
        }
        // Festival path: the fragment receives the from type, picture info and festival bean as
        // arguments, and fragmentListener receives its layout and close events.
        Bundle bundle = new Bundle();
        bundle.putInt("extra_from_type", fromType);
        bundle.putParcelable("extra_picture_info", info);
        bundle.putParcelable("param_festival_bean", festivalBean);

        festivalFragment = new HalloweenPreviewFragment();
        festivalFragment.setArguments(bundle);
        festivalFragment.setCallback(fragmentListener);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.halloween_preview_layout, festivalFragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();

        PassportEditEvent.reportShow((byte) 1);

        // runOnUiThread puts the visibility change on the main thread whichever thread calls
        // showPreview.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                halloweenLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void closePreviewFragment() {
        // Does nothing without an open preview.
        if (festivalFragment != null) {
            festivalFragment.close();
        }
    }

    private void dismissPermissionDialog() {
        // Dismisses only a dialog that is showing.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    private void promptPermissions(String[] permissions, int requestCode) {
        if (permissionDialog != null) {
            permissionDialog.setPermissions(permissions);
            permissionDialog.showPermissionTip(permissions, requestCode);
            // The permission list and tip are always refreshed, but the request is shown only when
            // the dialog is not already up, so repeated checks from onResume update an open
            // dialog.
            if (!permissionDialog.isShowing()) {
                permissionDialog.showPermissionRequest(requestCode);
            }
        }
    }

    /**
     * onLayoutReady hides the camera views behind the preview once the fragment has laid out;
     * onClosed brings them back through onPreviewClosed.
     */
    private HalloweenPreviewFragment.PreviewCallback fragmentListener = new HalloweenPreviewFragment.PreviewCallback() {
        @Override
        public void onLayoutReady() {
            cameraLayout.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);
        }

        @Override
        public void onClosed() {
            onPreviewClosed();
        }
    };

    private void onPreviewClosed() {
        // The fragment reference is cleared first so handleBackPressed no longer routes Back to a
        // closed preview. The views are then restored and the preview restarted, and finally the
        // session's effect is stopped.
        festivalFragment = null;
        restoreViews();
        resumeFlow(true);

        if (cameraSession != null) {
            renderController.a(new Runnable() {
                @Override
                public void run() {
                    cameraSession.stopEffect();
                }
            });
            surfaceView.requestRender();
        }
    }

    private void restoreViews() {
        cameraLayout.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        halloweenLayout.setVisibility(View.GONE);
    }

    private boolean handleBackPressed() {
        boolean previewFragment = false;
        // Returns true whenever a preview fragment exists, even when it is busy and nothing was
        // done.
        if (festivalFragment != null) {
            previewFragment = true;
            // While the preview is busy, this method takes no further action. Otherwise the
            // preview is closed and the camera flow resumed with preview.
            if (!festivalFragment.isBusy()) {
                closePreviewFragment();
                resumeFlow(true);

            }
        }

        return previewFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 12852 is the request code checkAndRequestPermissions uses to start
            // PermissionActivity. No result data finishes the activity; a false result leaves it
            // open without a camera.
            case 12852:
                if (data == null)
                    finish();
                else {
                    boolean succ = data.getBooleanExtra("PARAM_PERMISSION_RESULT", false);
                    if (succ) {
                        String[] permissions = data.getStringArrayExtra("PARAM_PERMISSIONS");
                        boolean needRequest = false;
                        // RECORD_AUDIO entries are blanked and skipped. needRequest becomes true
                        // only if another non-empty entry remains. Example: [CAMERA, RECORD_AUDIO]
                        // becomes [CAMERA, ""] and is prompted; [RECORD_AUDIO] becomes [""] and
                        // nothing is prompted.
                        for (int i = 0; i < permissions.length; i++) {
                            if (!TextUtils.isEmpty(permissions[i])) {
                                if (permissions[i].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
                                    permissions[i] = "";
                                else
                                    needRequest = true;
                            }
                        }
                        if (needRequest) {
                            promptPermissions(permissions, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The dialog receives the system's permission result and reports through onGranted or
        // onCancelled.
        permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkAndRequestPermissions() {
        // Outside request-all mode, required permissions are first requested through
        // PermissionActivity, and the method returns before opening the camera; onActivityResult
        // continues from there.
        if (!PermissionConfig.isRequestAllPermissions()) {
            String[] permissions = storagePermission.getRequiredPermissions(this, true);
            if (permissions.length != 0) {
                startActivityForResult(PermissionActivity.createIntent(this, permissions, 1, false), 12852);
                return;
            }
        }

        List<String> permissionsNeedCheck = new ArrayList<String>();
        // An open camera stores that state for the loading page and starts the preview; a failed
        // open is treated as a missing CAMERA permission.
        boolean cameraOpen = cameraController.ensureOpen();
        if (cameraOpen) {
            ConfigStore.setIsCameraOpenForLoadingPage(true);
            startPreview();
        } else {
            permissionsNeedCheck.add(Manifest.permission.CAMERA);
        }

        boolean hasStoragePermission = storagePermission.hasStoragePermission(this);
        if (!hasStoragePermission) {
            permissionsNeedCheck.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsNeedCheck.size() == 0) {
            dismissPermissionDialog();
        } else {
            String[] temp = new String[permissionsNeedCheck.size()];
            for (int i = 0; i < permissionsNeedCheck.size(); i++)
                temp[i] = permissionsNeedCheck.get(i);
            // Request code 2 separates this first check from the code 1 used by checkPermissions
            // and onActivityResult.
            promptPermissions(temp, 2);
        }
    }
}
