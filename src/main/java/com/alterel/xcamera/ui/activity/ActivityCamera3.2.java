package com.alterel.xcamera.ui.activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.RamUsageEvent;
import com.alterel.xcamera.analytics.event.RealResolutionEvent;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.MappingItem;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraFilterGroup;
import com.alterel.xcamera.filter.TransitionFilter;
import com.alterel.xcamera.permission.PermissionHelper;
import com.alterel.xcamera.ui.StarAnimator;
import com.alterel.xcamera.ui.sticker.emotion.text.EmotionTextListener;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.util2.ChannelUtils;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util.LogUtils;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.CameraTouchView;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.FilterFactory;
import com.alterel.xcamera.ui.widget.FilterNameText;
import com.alterel.xcamera.ui.widget.FocusImageView;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.ui.widget.TestGroupDialog;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.q;

public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener, View.OnLayoutChangeListener,
        CameraManager.FocusCallback, FaceTracker.ResultCallback, BeautyFragment.EditorCallback,
        FilterPageFragment.FilterActionListener, EmotionTextListener, MappingCallback,
        MappingActionListener, PermissionDialog.PermissionDialogListener, jp.co.cyberagent.android.gpuimage.k.a_2 {

    private PermissionDialog permissionDialog;
    private PermissionHelper permissionHelper;
    private CameraFilterGroup cameraController2;
    private RelativeLayout topBar;
    private List<b_2> filterList = new ArrayList<>();
    private int selectedIndex = -1;

    private FrameLayout beautyContainer;

    interface ActionListener {
        void onStart2();
        void onStop2();
    }

    private RelativeLayout bottomPanel;

    private TestGroupDialog filterView;

    private RelativeLayout bottomPanel2;
    private TextView emotionHintText;

    private ViewStub emojiStub;
    private ViewStub emojiStub2;

    static class CaptureParams {
        public int count;
        public int focusX;
        public boolean flipped;
        public boolean flipped2;
    }

    private enum CaptureState {
        IDLE,
        NORMAL_PIC,
        NORMAL_VIDEO,
        DELAY_PIC,
        DELAY_VIDEO,
        VIDEO_RECORDING,
        VOL_PIC,
        VOL_VIDEO,
        TOUCH_PIC,
        TOUCH_VIDEO,
        TAKE_EMOJI,
        BLINK
    }

    private enum VideoRecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE
    }

    private RelativeLayout rootLayout;

    private TextView hintText;

    private MappingItem currentItem;
    private int screenHeight;
    CameraHandler handler = new CameraHandler(this);

    private RelativeLayout bottomLayout2;
    private FrameLayout effectLayout;
    private LinearLayout bottomControls;
    private FrameLayout frameOverlay;
    private HorizonScrollView scrollView;

    private AlphaBtn filterBtn;
    private AlphaBtn filterBtn2;
    private AlphaBtn mappingBtn;

    private LinearLayout filterBar;
    private LinearLayout effectBar;
    private LinearLayout beautyBar;
    private LinearLayout modeBar;

    private LinearLayout bottomBtnGroup;

    private TextView beautyLabel;
    private TextView mappingLabel;
    private TextView titleText;

    private TextView filterNameText;
    private FilterNameText filterNameText2;

    private ImageView cameraImage;
    private ImageView bottomPanelIcon;
    private FocusImageView focusImageView;

    private MappingNameText mappingNameText;

    private GLSurfaceView glView;
    private GLSurfaceView glSurfaceView;

    private TextView filterGroupText;

    private AlphaBtn leftBtn;
    private TextView beautyLabel2;

    private RelativeLayout containerLayout;

    private AlphaBtn lightBtn;

    private RelativeLayout recordLayout;
    private TextView timeText;

    private AlphaBtn blurBtn;

    private TextView beautyNameText;
    private AlphaBtn switchCameraBtn;

    private ExposureView exposureView;
    private CameraTouchView touchView;
    private View shutterView;
    private View colorOverlay;

    private RelativeLayout bottomBar;

    private View captureBtnGradient;

    private ViewStub guideStub;

    private TakePhotoBtn takePhotoBtn;
    private TakeVideoBtn takeVideoBtn;
    private TakeGifBtn takeGifBtn;

    private boolean guideShown = false;

    private int captureMode = 0;
    private boolean beautyVisible = false;

    private jp.co.cyberagent.android.gpuimage.a_2 gpuFilter;
    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
    private CameraManager cameraManager;
    private int blinkSoundId = -1;
    private SoundPool soundPool;
    private byte pendingMode = -1;

    /**
     * Swaps the active filter set for the filters of filterId. If FilterFactory returns no filters
     * for that id, the current filters and overlay config stay as they are.
     */
    private void selectFilter(int filterId) {
        long currentTimeMillis = System.currentTimeMillis();
        List<b_2> filters = FilterFactory.getFilters(getApplicationContext(), filterId);
        if (!filters.isEmpty()) {
            // The old filters must leave cameraController2 before filterList is cleared, or they
            // would stay in the group with nothing left to remove them.
            if (filterList != null && !filterList.isEmpty()) {
                cameraController2.removeFilters(filterList);
                filterList.clear();
            }
            if (filterList != null) {
                filterList.addAll(filters);
            }
            cameraController2.addFilters(filterList);
            cameraController2.getOverlayFilter().setConfig(FilterFactory.getConfig(filterId));
            LogUtils.log("selectFilter cost=" + (System.currentTimeMillis() - currentTimeMillis)
                    + " id:" + filterId);
        }
    }

    @Override
    public void showFilterName(String filterName, String groupName, boolean delayed) {
        // Drops any pending name message, so only the latest call shows. Several calls within 500
        // ms collapse into the last one.
        handler.removeMessages(3);
        Bundle bundle = new Bundle();
        bundle.putString("filterName", filterName);
        bundle.putString("groupName", groupName);
        Message message = handler.obtainMessage(3);
        message.setData(bundle);
        if (delayed) {
            handler.sendMessageDelayed(message, 500L);
        } else {
            handler.sendMessage(message);
        }
    }

    @Override
    public void onCornerToggled() {
        reportCaptureMode((byte) 13);
        toggleBlackCorner();
    }

    @Override
    public void applyDefaultBeauty() {
        // The face-shape values apply only when no mapping item is active. The remaining beauty
        // values always apply.
        if (currentItem == null) {
            cameraController2.setThinFace(0.4f);
            cameraController2.setBigEye(0.35f);
            cameraController2.setThinNose(0.35f);
        }
        cameraController2.setTopNose(0.3f);
        cameraController2.setLightEye(0.25f);
        cameraController2.setWhiteTooth(0.5f);
        cameraController2.setLipStick(0.15f);
        cameraController2.setBeauty(0.6f);
        cameraController2.setRemovePouch(0.5f);
        cameraController2.setBlusher(0.2f);
    }

    @Override
    public void applyBeautyParam(final float value, final BeautyFragment.BeautyType type) {
        switch (type) {
            case BEAUTY:
                cameraController2.setBeauty(value);
                break;
            case BIG_EYE:
                cameraController2.setBigEye(value);
                break;
            case THIN_FACE:
                cameraController2.setThinFace(value);
                break;
            case LIP_STICK:
                cameraController2.setLipStick(value);
                break;
            case TOP_NOSE:
                cameraController2.setTopNose(value);
                break;
            case LIGHT_EYE:
                cameraController2.setLightEye(value);
                break;
            case BLUSHER:
                cameraController2.setBlusher(value);
                break;
            case THIN_NOSE:
                cameraController2.setThinNose(value);
                break;
            case WHITE_TOOTH:
                cameraController2.setWhiteTooth(value);
                break;
            case REMOVE_POUCH:
                cameraController2.setRemovePouch(value);
                break;
            // Types without a matching setter are ignored.
            default:
                break;
        }
    }
    @Override
    public boolean hasCurrentPhoto() {
        return currentItem != null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view has to be set before initViews, because every findViewById lookup there
        // depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera3);
        onReady();
        WatermarkCache.clearReady();
        resetDisplay();
        permissionHelper = new PermissionHelper(this);
        permissionDialog = new PermissionDialog(this);
        permissionDialog.setListener(this);
        // Must exist before initViews, since initCameraPreview passes it to the GPU pipeline.
        cameraController2 = new CameraFilterGroup(q.PREVIEWING);
        initViews();
        bindListeners();
        applyCameraSettings();
        setupCaptureCallbacks();
        requestPermissions();
        showMappingFragment();
        showEmotionFragment();
        restoreMode(savedInstanceState);
        // Uses views looked up in initViews, so it must run after it.
        adjustBottomMargins();
        // RAM usage is reported once, 2 s after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RamUsageEvent.reportCurrentRam((byte) 1);
            }
        }, 2000);
    }

    /**
     * The capture state goes back to IDLE only when the star animation finishes.
     */
    private void showBlinkEffect() {
        final ImageView blinkImage = (ImageView) findViewById(R.id.imageView_blink);
        blinkImage.setVisibility(View.VISIBLE);
        new StarAnimator().animate(getBaseContext(), blinkImage, new StarAnimator.AnimationEndListener() {
            @Override
            public void onFinished() {
                blinkImage.setVisibility(View.GONE);
                if (permissionHelper.hasStoragePermission(ActivityCamera3.this)) {
                    showBeautyTip();
                }
                setCaptureState(CaptureState.IDLE);
            }
        });
        // The sound plays only if loadBlinkSound finished loading while resumed. The pool is
        // released 3 s later.
        if (-1 != blinkSoundId && soundPool != null) {
            soundPool.play(blinkSoundId, 1f, 1f, 0, 0, 1f);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseBlinkSound();
                }
            }, 3000);
        }
    }

    /**
     * Bound 800 ms after the first preview frame, once the BLINK state is set.
     */
    private void bindBlinkCallback() {
        cameraController2.setTransitionListener(new TransitionFilter.TransitionListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
                // When the transition ends while not resumed, the state returns to IDLE, so BLINK
                // does not persist without the effect.
                if (isResumed()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBlinkEffect();
                        }
                    });
                } else {
                    setCaptureState(CaptureState.IDLE);
                }
            }
        });
    }

    private void loadBlinkSound() {
        // Allows one stream at a time. The pool is kept in the field only if loading succeeds
        // (status 0) while resumed. Otherwise soundPool stays null and showBlinkEffect plays
        // nothing.
        final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundPool.load(getBaseContext(), R.raw.blink, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int blinkSoundId, int status) {
                if (isResumed() && status == 0) {
                    ActivityCamera3.this.blinkSoundId = blinkSoundId;
                    ActivityCamera3.this.soundPool = soundPool;
                }
            }
        });
    }

    /**
     * The load listener is cleared before release. The field is nulled, so repeated calls do
     * nothing.
     */
    private void releaseBlinkSound() {
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
    }

    private void showPromoDialog() {
        String channel = ChannelUtils.getChannel(getApplicationContext());
        // The two test channels never get this dialog
        boolean othersChannel = TextUtils.isEmpty(channel) || (!channel.equalsIgnoreCase("600001") && !channel.equalsIgnoreCase("600003"));
        // An empty channel counts as an "other" channel and can see the dialog.
        if (othersChannel) {
            if (!ConfigStore.isHasShowTestGroupDialog()) {
                int installTime = ConfigStore.getFirstUseTimestamp();
                long current = System.currentTimeMillis() / 1000;
                // The first-use timestamp is in seconds, so it is compared with the current time
                // in seconds. The dialog appears only after more than one day (86400 s) and at
                // most once, because the flag is stored when it is shown.
                if (current - installTime > 86400) {
                    if (filterView == null) {
                        filterView = new TestGroupDialog(this);
                    }
                    if (!filterView.isShowing()) {
                        filterView.show();
                        ConfigStore.setHasShowTestGroupDialog(true);
                    }
                }
            }
        }
    }

    private void setScrollDisabled(final boolean disabled) {
        if (scrollView != null) {
            scrollView.setDisableAction(disabled);
        }
    }

    /**
     * getRectSize gives the area available to the app, while getRealMetrics gives the full display
     * height.
     */
    private void adjustBottomMargins() {
        Rect rect = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(rect);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int realHeight = dm.heightPixels;
        // A navigation bar takes part of the screen, so pull the bottom controls down
        if (rect.bottom != realHeight) {
            RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) bottomBtnGroup.getLayoutParams();
            // The margins are reduced relative to their current values, so each call moves the
            // controls further down. With density 2.0, 10 dp is 20 px.
            bottomParam.bottomMargin -= DensityUtil2.dpToPx(getApplicationContext(), 10f);
            bottomBtnGroup.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams photoParam = (RelativeLayout.LayoutParams) takePhotoBtn.getLayoutParams();
            photoParam.bottomMargin -= DensityUtil2.dpToPx(getApplicationContext(), 5f);
            RelativeLayout.LayoutParams videoParam = (RelativeLayout.LayoutParams) takeVideoBtn.getLayoutParams();
            videoParam.bottomMargin -= DensityUtil2.dpToPx(getApplicationContext(), 10f);
            RelativeLayout.LayoutParams gifParam = (RelativeLayout.LayoutParams) takeGifBtn.getLayoutParams();
            gifParam.bottomMargin -= DensityUtil2.dpToPx(getApplicationContext(), 10f);
        }
    }

    /**
     * A saved mode of 0 selects mode two, and so does a bundle without "mode", because getInt
     * returns 0 for a missing key. Any other value selects mode one. With no bundle, mode two is
     * used.
     */
    private void restoreMode(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("mode") == 0) {
                scheduleModeTwo();
            } else {
                scheduleModeOne();
            }
        } else {
            scheduleModeTwo();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreMode(savedInstanceState);
        if (savedInstanceState != null) {
            // The support library fragment state is removed from this bundle after the mode is
            // restored.
            savedInstanceState.remove("android:support:fragments");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null == outState) {
            outState = new Bundle();
        }
        // Only the capture mode is saved, and restoreMode reads it back.
        outState.putInt("mode", captureMode);
    }

    /**
     * All view lookups happen here. Later steps in onCreate assume these fields are set.
     */
    private void initViews() {
        initBeautyFragment();
        ensureFilterFragment();
        initSettingViews();
        initCaptureViews();
        initTiezhiViews();
        initFilterViews();
        initHotTextViews();
        initMainLayouts();
        initCameraPreview();
    }

    private void initCameraPreview() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // getSize may leave out system decorations, so this can be smaller than the real display
        // height.
        screenHeight = size.y;
        glView = (GLSurfaceView) findViewById(R.id.surfaceView);
        gpuFilter = new jp.co.cyberagent.android.gpuimage.a_2(this, cameraController2);
        // cameraController2 must already exist here.
        gpuRenderer = gpuFilter.d();
        gpuFilter.a(glView);
        gpuRenderer.a(this);
        gpuRenderer.a(new jp.co.cyberagent.android.gpuimage.k.b() {
            @Override
            public void a() {
                // cameraManager is assigned further below. This runnable relies on it being set by
                // the time the first frame arrives.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Camera.Size previewSize = cameraManager.getPreviewSize();
                        // The resolution is reported only when both dimensions are known and
                        // non-zero.
                        if (previewSize != null && previewSize.width != 0 && previewSize.height != 0) {
                            new RealResolutionEvent().reportResolution(previewSize.width, previewSize.height);
                        }
                        // The first-launch transition is shown once. Its flag is stored right
                        // away, even if the activity is paused before the transition runs.
                        if (!ConfigStore.isHasShowMainpageTransAnim()) {
                            setCaptureState(CaptureState.BLINK);
                            // Loading starts 800 ms before the transition callback is bound, so
                            // the sound can be ready when onEnd fires.
                            loadBlinkSound();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isResumed()) {
                                        bindBlinkCallback();
                                    } else {
                                        setCaptureState(CaptureState.IDLE);
                                    }
                                }
                            }, 800);
                            ConfigStore.setHasShowMainpageTransAnim(true);
                        }
                        updateLightButton();
                        if (getIntent() != null && getIntent().getBooleanExtra("IMMD_TRY_BLUR", false)) {
                            // The extra is reset so the blur tip shows only once for this intent.
                            getIntent().putExtra("IMMD_TRY_BLUR", false);
                            showBlurTip();
                        }
                    }
                });
            }
        });
        gpuRenderer.a(new Runnable() {
            @Override
            public void run() {
                CameraManager.updateMaxTextureSize();
            }
        });
        cameraManager = new CameraManager(this, gpuFilter, this);
        switchCameraBtn = (AlphaBtn) findViewById(R.id.img_switch_camera);
        switchCameraBtn.setOnClickListener(this);
        // Switching is hidden unless the device has both a front and a back camera.
        if (!CameraHelper.getCameraCount().hasFrontCamera() || !CameraHelper.getCameraCount().hasBackCamera()) {
            switchCameraBtn.setVisibility(View.GONE);
        }
        touchView = (CameraTouchView) findViewById(R.id.touch_view);
        touchView.setCameraLoader(cameraManager);
        touchView.setTouchDownCallback(cameraTouchListener);
        ensureOrientationListener();
    }

    private void initMainLayouts() {
        topBar = (RelativeLayout) findViewById(R.id.mainpage_filter_lead_layout);
        bottomPanel = (RelativeLayout) findViewById(R.id.mainpage_camera_lead_layout);
        cameraImage = (ImageView) findViewById(R.id.filter_lead_finger_iv);
        bottomPanelIcon = (ImageView) findViewById(R.id.camera_lead_finger_iv);
        rootLayout = (RelativeLayout) findViewById(R.id.content_container);
        rootLayout.addOnLayoutChangeListener(this);
        bottomLayout2 = (RelativeLayout) findViewById(R.id.cameraLayout);
        frameOverlay = (FrameLayout) findViewById(R.id.pictureEditorFragment);
        effectLayout = (FrameLayout) findViewById(R.id.filter_fragment_layout);
        beautyContainer = (FrameLayout) findViewById(R.id.beauty_fragment_layout);
        bottomControls = (LinearLayout) findViewById(R.id.top_tool_layout);
        focusImageView = (FocusImageView) findViewById(R.id.focusImageView);
        // Looks up the same view as glView in initCameraPreview.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        bottomBtnGroup = (LinearLayout) findViewById(R.id.rl_mainpage_bottom_btn_group);
        exposureView = (ExposureView) findViewById(R.id.exposureView);
        // The exposure view fills 80% of the screen height below a 120 dp top area and is centred
        // in it. For example, with a 1920 px screen at density 3.0: viewHeight = 1920 − 360 =
        // 1560, expHeight = 1248, offset = 156 + 360 = 516, width = 240 px, aligned to the right
        // edge.
        int viewHeight = ScreenUtils.getScreenHeight(getApplicationContext()) - DensityUtil.dpToPx(getApplicationContext(), 120f);
        int viewWidth = DensityUtil.dpToPx(getApplicationContext(), 80f);
        int expHeight = (int)(viewHeight * 0.8f);
        int expOffset = (int)((viewHeight - expHeight) / 2.0f) + DensityUtil.dpToPx(getApplicationContext(), 120f);
        RelativeLayout.LayoutParams expViewParam = new RelativeLayout.LayoutParams(viewWidth, expHeight);
        expViewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        expViewParam.setMargins(0, expOffset, 0, 0);
        exposureView.setLayoutParams(expViewParam);
        beautyLabel2 = (TextView) findViewById(R.id.mainpage_delay_capture_number_tv);
        colorOverlay = findViewById(R.id.color_overlay);
        bottomBar = (RelativeLayout) findViewById(R.id.white_overlay);
    }

    private void initTiezhiViews() {
        bottomPanel2 = (RelativeLayout) findViewById(R.id.mainpage_tiezhi_tab_layout);
        emotionHintText = (TextView) findViewById(R.id.mainpage_mapping_trigger_tips);
        mappingNameText = (MappingNameText) findViewById(R.id.mapping_name);
        captureBtnGradient = findViewById(R.id.mainpage_capture_btn_gradiant_bg);
        guideStub = (ViewStub) findViewById(R.id.mainpage_facedetect_noFace);
        hintText = (TextView) findViewById(R.id.mainpage_tiezhi_lead_text);
        // Hidden from the start. Other code shows it when needed.
        hintText.setVisibility(View.GONE);
        emojiStub = (ViewStub) findViewById(R.id.mainpage_mapping_not_available);
        emojiStub2 = (ViewStub) findViewById(R.id.mainpage_mapping_swapface_hint);
    }

    private void initFilterViews() {
        filterNameText2 = (FilterNameText) findViewById(R.id.filter_name);
        containerLayout = (RelativeLayout) findViewById(R.id.filter_name_parent_layout);
        filterGroupText = (TextView) findViewById(R.id.filter_group);
    }

}
