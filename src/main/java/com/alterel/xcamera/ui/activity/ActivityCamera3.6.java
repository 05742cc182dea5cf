package com.alterel.xcamera.ui.activity;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AuthoritySceneReport;
import com.alterel.xcamera.analytics.event.MainAuthorityEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.FilterNameText;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.DeviceUtil;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.PermissionConfig;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.StorageUtils;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;

/**
 * Main camera screen, covering preview ratio changes, switching between the photo, emoji and video
 * modes, permission prompts and capture state. Most work is posted to handler so that views and
 * the camera are only touched on the main thread.
 */
public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener, View
        .OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener, EmotionTextFragment
        .EmotionTextListener, MappingCallback, MappingActionListener, PermissionDialog
        .PermissionDialogListener, jp.co.cyberagent.android.gpuimage.k.a_2 {

    private AlphaBtn mappingBtn;
    private View shutterView;
    private TakePhotoBtn takePhotoBtn;
    private TakeGifBtn takeGifBtn;
    private TakeVideoBtn takeVideoBtn;
    private AlphaBtn filterBtn2;
    private LinearLayout bottomLayout;
    private LinearLayout lightLayout;
    private AlphaBtn lightBtn;
    private TextView countdownText;
    private TextView beautyLabel2;
    private TextView hintText;
    private HorizonScrollView scrollView;
    private ImageView bottomImage;
    private FrameLayout effectLayout;
    private long startTime;
    private ViewStub emojiStub;
    private ViewStub emojiStub2;
    private FilterPageFragment filterController;
    private FrameLayout beautyContainer;
    private ImageView auxIcon;
    private View focusView;
    private EmotionSubtitleEditText subtitleEdit;
    private View colorPickerContainer;
    private ColorPicker colorPicker;
    private ExposureView exposureView;
    private int screenHeight;
    private ViewStub guideStub;
    private MappingNameText mappingNameText;
    private PermissionChecker permissionHelper;
    private PermissionDialog permissionDialog;
    private View captureBtnGradient;
    private String currentText;
    private TextView modeLabel;
    private AnimatorSet animatorSet;
    private MappingFragment backgroundPanel;
    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
    private CameraManager cameraManager;
    private GLSurfaceView glSurfaceView;
    private FilterNameText filterNameText2;
    private LinearLayout bottomControls;
    private AlphaBtn blurBtn;

    private List<b_2> filterList = new ArrayList<>();
    private List<b_2> backFilters = new ArrayList<>();
    /**
     * -1 means no ratio has been applied yet. changeRatio treats -1 as ratio 1, and
     * switchToPhotoMode then compares against the stored cameraMode.
     */
    private int selectedIndex = -1;
    boolean lightOn = false;
    private String currentMappingName = null;
    private boolean isResumed = false;
    private boolean enableAutoFocus = true;
    private boolean guideShown = false;
    CameraHandler handler = new CameraHandler(this);
    private boolean isGridOn = false;
    private boolean guideShown2 = false;
    private boolean enableLock = true;
    /**
     * Holds the ratio last used in photo mode, so switchToPhotoMode can restore it after video or
     * emoji mode forced their own ratio.
     */
    private int cameraMode = 1;
    /**
     * 0 is photo, 1 is emoji (gif) and 2 is video, as set by the switchTo methods.
     */
    private int captureMode = 0;
    private boolean emotionInit = false;
    private boolean hasSubtitle = false;
    private boolean emojiStubEnabled = false;
    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();
    private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            hidePreviewMask();
        }
    };
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // When capture is no longer possible, any recording is stopped. In emoji mode
            // (captureMode 1) a pending tap capture is dropped.
            if (!canCapture()) {
                stopRecording();
            } else {
                if (captureMode != 1) {
                    onCaptureTap();
                }
            }
        }
    };
    private Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            hideTopToast();
        }
    };
    private boolean busy = false;
    private int barVisibility = View.GONE;
    private PhotoTask cameraConfig = null;

    interface ActionListener {
        void onStart2();

        void onStop2();
    }

    static class CaptureParams {
        public int focusX;
        public int count;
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

    private enum RecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initModelScroll already queues a mode message. scheduleModeTwo runs next and removes all
        // pending 820/821/822 messages, so within 50 ms only its 820 message is delivered.
        initModelScroll();
        scheduleModeTwo();
        updateSubtitleTextSize();
        // Posted so the picker is reset once the current attach work has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                colorPicker.setSelectedColor("#FFFFFF");
                colorPicker.setVisibility(View.GONE);
            }
        });
        recordFirstLaunchTime();
        showPromoDialog();
        checkFirstLaunch();
        StorageUtils.cleanTempFiles();
    }

    private void checkFirstLaunch() {
        // The tip is shown only while idle, only once, and only after the beauty layout has been
        // shown at least once.
        if (getCaptureState() == CaptureState.IDLE && !ConfigStore.isHasShowOriginEffectBtnTip() && ConfigStore.isHasShowBeautyLayout()) {
            showOriginEffectTip();
        }
    }

    private void recordFirstLaunchTime() {
        // 0 means no install time has been stored yet, so the first launch is recorded once and
        // never overwritten.
        if (ConfigStore.getFirstInstallAppTime() == 0L) {
            ConfigStore.setFirstInstallAppTime(System.currentTimeMillis());
        }
    }

    private void initModelScroll() {
        bottomImage = (ImageView) findViewById(R.id.mainpage_model_indicator);
        scrollView = (HorizonScrollView) findViewById(R.id.mainpage_model_scroll);
        scrollView.selectNormalMode();
        scrollView.setOnModelChangedListener(new HorizonScrollView.ModelChangedListener() {
            @Override
            public void onModelChanged(int modelIndex) {
                // Index 2 and every index other than 3 report capture mode 1. Index 3 reports
                // nothing here.
                if (2 == modelIndex) {
                    scheduleModeTwo();
                    reportCaptureMode((byte) 1);
                } else if (3 == modelIndex) {
                    scheduleModeThree();
                } else {
                    scheduleModeOne();
                    reportCaptureMode((byte) 1);
                }
            }

            @Override
            public boolean isBusy() {
                // Opening overlays are always dismissed first. The scroll is reported busy only if
                // a settings panel had to be closed.
                dismissOverlays();
                return closeSettingsIfOpen();
            }

            @Override
            public boolean isModeSwitchAllowed() {
                // The mode can only be switched while nothing is being captured or counted down.
                return getCaptureState() == CaptureState.IDLE;
            }
        });
        if (scrollView.getCurMode() == 2) {
            scheduleModeTwo();
        } else {
            scheduleModeOne();
        }
    }

    private void scheduleModeTwo() {
        // All three mode messages are cleared first, so a quick series of swipes applies only the
        // last mode, 50 ms after it.
        handler.removeMessages(821);
        handler.removeMessages(820);
        handler.removeMessages(822);
        handler.sendEmptyMessageDelayed(820, 50L);
    }

    private void scheduleModeOne() {
        handler.removeMessages(821);
        handler.removeMessages(820);
        handler.removeMessages(822);
        handler.sendEmptyMessageDelayed(821, 50L);
    }

    private void scheduleModeThree() {
        handler.removeMessages(821);
        handler.removeMessages(820);
        handler.removeMessages(822);
        handler.sendEmptyMessageDelayed(822, 50L);
    }

    private void updateBottomLayout() {
        if (captureMode != 0) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * video Mode
     */
    private void switchToVideoMode() {
        // The photo ratio is saved only when leaving photo mode. Switching from emoji to video
        // keeps the earlier saved value.
        if (captureMode == 0) {
            cameraMode = selectedIndex;
        }
        takePhotoBtn.setVisibility(View.GONE);
        takeGifBtn.setVisibility(View.GONE);
        takeVideoBtn.setVisibility(View.VISIBLE);

        shutterView = takeVideoBtn;
        // The scroll stays disabled until the ratio change finishes. If the ratio is already
        // full-screen (0), no change runs, so it is re-enabled here directly.
        setScrollDisabled(true);
        subtitleEdit.setText("");
        captureMode = 2;
        focusView.setVisibility(View.GONE);
        subtitleEdit.setVisibility(View.GONE);
        filterBtn2.setVisibility(View.GONE);
        hideLongPressTip();
        hidePicTip();
        if (selectedIndex != 0) {
            changeRatio(0);
        } else {
            setScrollDisabled(false);
        }
        updateSubtitleVisibility("normal_preview");
        updateBottomLayout();
    }

    /**
     * Photo Mode
     */
    private void switchToPhotoMode() {
        takePhotoBtn.setVisibility(View.VISIBLE);
        takeGifBtn.setVisibility(View.GONE);
        takeVideoBtn.setVisibility(View.GONE);
        shutterView = takePhotoBtn;
        setScrollDisabled(true);
        filterBtn2.setVisibility(View.VISIBLE);
        subtitleEdit.setText("");
        captureMode = 0;
        focusView.setVisibility(View.GONE);
        subtitleEdit.setVisibility(View.GONE);
        hideLongPressTip();
        hidePicTip();
        // This restores the ratio saved in cameraMode. Scrolling is re-enabled at once only when
        // that ratio is already active.
        if (selectedIndex != cameraMode) {
            changeRatio(cameraMode);
        } else {
            setScrollDisabled(false);
        }
        updateSubtitleVisibility("normal_preview");
        updateBottomLayout();
    }


    /**
     * Emoji Mode
     */
    private void switchToEmojiMode() {
        if (captureMode == 0) {
            cameraMode = selectedIndex;
        }
        takePhotoBtn.setVisibility(View.GONE);
        takeGifBtn.setVisibility(View.VISIBLE);
        takeVideoBtn.setVisibility(View.GONE);

        shutterView = takeGifBtn;
        setScrollDisabled(true);
        captureMode = 1;
        // Only one tip is shown per switch. The picture tip waits until the long-press tip has
        // been shown.
        if (!ConfigStore.isEmojiLongClickTipShown()) {
            showLongPressTip(getString(R.string.emoji_long_click_tip), false);
        } else if (!ConfigStore.isPicEmojiLeadTipShown()) {
            showPicTip(getResources().getString(R.string.pic_emoji_lead_text), false);
        }
        filterBtn2.setVisibility(View.GONE);
        // Emoji mode always uses the square, inset frame (ratio 3), whatever ratio photo mode had.
        changeRatio(3);
        colorPicker.setSelectedColor("#FFFFFF");
        subtitleEdit.setVisibility(View.VISIBLE);
        // The text is white with a black stroke in this mode.
        subtitleEdit.setTextColor(getResources().getColor(R.color.white));
        subtitleEdit.setStrokeColor(getResources().getColor(R.color.black));

        if (!DeviceUtil.isSoundEnabled()) {
            DeviceUtil.enableSound();
        }
        updateSubtitleVisibility("emoji_preview");
        updateBottomLayout();
    }

    private void updateSubtitleVisibility(String filtername) {
        if (backgroundPanel != null) {
            // hasSubtitle records whether the current mapping item matches filtername. The stubs
            // and the mapping config change only when that match flips, so repeated calls with the
            // same state do nothing.
            if (!MaterialUtil.matchesFilter(backgroundPanel.getCurrentItem2(), filtername)) {
                if (hasSubtitle) {
                    hasSubtitle = false;
                    if (emojiStubEnabled) {
                        emojiStub2.setVisibility(View.GONE);
                    }
                    emojiStub.setVisibility(View.VISIBLE);
                    releaseMapping();
                }
            } else {
                if (!hasSubtitle) {
                    hasSubtitle = true;
                    emojiStub.setVisibility(View.GONE);
                    if (emojiStubEnabled) {
                        emojiStub2.setVisibility(View.VISIBLE);
                    }
                    applyMappingConfig(backgroundPanel.getCurrentItem2(), backgroundPanel.getMappingSlot());
                }
            }
        }
    }

    public void requestPermissions() {
        // When not every permission is requested at once, missing permissions go to
        // PermissionActivity and the method returns here. The camera is not opened on that path.
        if (!PermissionConfig.isRequestAllPermissions()) {
            MainAuthorityEvent event = new MainAuthorityEvent();
            event.reportMainAuthority((byte) 1, (byte) 1);
            String[] permissions = permissionHelper.getRequiredPermissions(this, true);
            if (permissions.length != 0) {
                Intent intent = PermissionActivity.createIntent(this, permissions, 1, false);
                startActivityForResult(intent, 12852);
                return;
            }
        }
        final List<String> permissionList = new ArrayList<String>();

        // The camera is opened before the permission list is built, because a failed open is what
        // adds CAMERA to the list.
        if (cameraManager.ensureOpen()) {
            ConfigStore.setIsCameraOpenForLoadingPage(true);
            changeRatio(1);
        } else {
            permissionList.add("android.permission.CAMERA");
        }

        if (!permissionHelper.hasStoragePermission(ActivityCamera3.this))
            permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");

        // Type 2 dialog for whatever is still missing. When nothing is missing, the dialog is only
        // dismissed and its instance is kept.
        if (permissionList.size() != 0) {
            String[] strs = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++) {
                strs[i] = permissionList.get(i);
            }
            showPermissionDialog(strs, 2);
        } else {
            dismissPermissionDialog();
        }
    }

    @Override
    public void restartPreviewIfNeeded() {
        if (cameraManager != null && !cameraManager.ensureOpen()) {
            changeRatio(1);
        }
    }

    private void updateLightButton() {
        if (!cameraManager.hasFlash()) {
            lightLayout.setVisibility(View.GONE);
        } else {
            lightLayout.setVisibility(View.VISIBLE);
            if (lightOn) {
                lightBtn.setImageResource(R.drawable.mainpage_setting_light_on);
            } else {
                lightBtn.setImageResource(R.drawable.mainpage_setting_light_off);
            }
        }
    }

    @Override
    public void onBackKeyPressed() {
        onBackPressed();
    }

    private void dismissAndClearPermissionDialog() {
        // The field is cleared only when the dialog was showing. After that, showPermissionDialog
        // does nothing until a new dialog is assigned.
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        }
    }

    private void dismissPermissionDialog(){
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }
    }

    private void showPermissionDialog(String[] permission, int permissionType) {
        if (permissionDialog != null) {
            // Contents are refreshed on every call. showPermissionRequest runs only when the
            // dialog is not already visible, so repeated calls do not show it twice.
            permissionDialog.setPermissions(permission);
            permissionDialog.showPermissionTip(permission, permissionType);

            if(!permissionDialog.isShowing()){
                permissionDialog.showPermissionRequest(permissionType);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.log("activityCamera3 -> ", "onPause");
        // The camera is closed before rendering pauses. Pending capture, messages 1, 2 and 3 and
        // the guide are cleared, and message 9 is queued for 1.5 s later.
        cameraManager.close();
        pauseRender();

        if (beautyLabel2.getVisibility() == View.VISIBLE) {
            animatorSet.cancel();
        }
        setScrollDisabled(false);
        handler.removeCallbacks(captureTask);
        handler.removeMessages(1);
        handler.removeMessages(2);
        guideStub.setVisibility(View.GONE);
        barVisibility = View.GONE;
        filterNameText2.clearAnimation();
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(9, 1500L);
        reportPermissionState(7);

        pauseRecordingView();

        // Any recording state is stopped and returned to IDLE, so that resuming does not see a
        // recording that no longer exists.
        if (getCaptureState() == CaptureState.DELAY_VIDEO || getCaptureState() == CaptureState.VOL_VIDEO ||
                getCaptureState() == CaptureState.VIDEO_RECORDING || getCaptureState() == CaptureState.NORMAL_VIDEO ||
                getCaptureState() == CaptureState.TOUCH_VIDEO) {
            stopRecording();
            setCaptureState(CaptureState.IDLE);
        }

        // A pending countdown photo is cancelled so it cannot fire after the pause.
        if (getCaptureState() == CaptureState.DELAY_PIC) {
            handler.removeCallbacks(captureTask);
            setCaptureState(CaptureState.IDLE);
        }
    }

    // Reports 1 for a granted and 2 for a missing permission.
    private void reportPermissionState(int status) {
        int sdcardPermission = 1;
        if (!permissionHelper.hasStoragePermission(this)) {
            sdcardPermission = 2;
        }

        // Microphone and camera come from the stored request count rather than a live check. Only
        // a count of exactly 1 is reported as granted. Storage is checked live.
        int mircroPermission = 1;
        int microPermissionRequestCount = PermissionConfig.getPermissionRequestCount("android.permission.RECORD_AUDIO");
        if (microPermissionRequestCount != 1) {
            mircroPermission = 2;
        }

        int cameraPermission = 2;
        int cameraPermissionRequestCount = PermissionConfig.getPermissionRequestCount("android.permission.CAMERA");
        if (cameraPermissionRequestCount == 1) {
            cameraPermission = 1;
        }

        AuthoritySceneReport authoritySceneReport = new AuthoritySceneReport();
        authoritySceneReport.reportAuthoritySceneState(status, mircroPermission, sdcardPermission, cameraPermission);
    }

    private int measureToolbarHeight() {
        // UNSPECIFIED specs give the toolbar its natural height even when it has not been laid out
        // yet.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bottomControls.measure(widthSpec, heightSpec);
        return bottomControls.getMeasuredHeight();
    }

    private void changeRatio(int frameMode) {
        Log.d("ccx", "dealChangeRatio start, ratio=" + frameMode);

        // isGridOn marks a ratio change in progress and blocks new ones. It is cleared only in the
        // render callbacks in reloadCamera.
        if (isGridOn) {
            setScrollDisabled(false);
            return;
        }
        if (!cameraManager.isOpen()) {
            setScrollDisabled(false);
            return;
        }

        final int newMode = frameMode == -1 ? 1 : frameMode;
        boolean modeChanged = (selectedIndex != newMode);
        isGridOn = true;

        final int width = ScreenUtils.getScreenWidth(getApplicationContext());
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (newMode == 1) {
            selectedIndex = newMode;
            // Ratio 1 is 3:4. For example, a width of 1080 px gives a height of 1440 px.
            layoutParams.height = (int) (width * 1.0f / 3.0f * 4.0f);
            filterBtn2.setIconDrawables(getResources().getDrawable(R.drawable.mainpage_34), null);
            captureInfo.frameType = 2;
            setDisplayFlags(false, true);
        } else if (newMode == 2 || newMode == 3) {
            selectedIndex = newMode;
            if (newMode == 3) {
                // Ratio 3 is a square inset 60 dp on each side and 120 dp from the top. For
                // example, a width of 1080 px at 3x density gives 1080 - 2*180 = 720 px, so the
                // frame is 720x720.
                int w = width - DensityUtil.dpToPx(getBaseContext(), 60.0f) * 2;
                layoutParams.setMargins(DensityUtil.dpToPx(getBaseContext(), 60.0f), DensityUtil.dpToPx(getBaseContext(), 120.0f)
                        , DensityUtil.dpToPx(getBaseContext(), 60.0f), 0);
                layoutParams.width = w;
                layoutParams.height = w;
            } else {
                // Ratio 2 is a full-width square placed just below the measured toolbar.
                layoutParams.setMargins(0, measureToolbarHeight(), 0, 0);
                layoutParams.height = width;
            }
            filterBtn2.setIconDrawables(getResources().getDrawable(R.drawable.mainpage_11), getResources().getDrawable(R.drawable.mainpage_11_gray));
            captureInfo.frameType = 3;
            setDisplayFlags(true, true);
        } else if (newMode == 0) {
            selectedIndex = newMode;
            // Ratio 0 fills the whole screen height.
            layoutParams.height = ScreenUtils.getScreenHeight(getApplicationContext());
            filterBtn2.setIconDrawables(getResources().getDrawable(R.drawable.mainpage_916), null);
            captureInfo.frameType = 1;
            setDisplayFlags(false, false);
        }

        final boolean isOne2OneFrame = (newMode == 3);
        // The mask covers the preview while it is resized. It is white for the inset square and
        // black otherwise, and delayedShootTask hides it later.
        if (!isOne2OneFrame) {
            showPreviewMask(Color.BLACK, newMode, isOne2OneFrame, false);
        } else {
            showPreviewMask(Color.WHITE, newMode, isOne2OneFrame, false);
        }

        final boolean changed = modeChanged;
        final boolean square = isOne2OneFrame;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the ratio changed, the surface is resized first and the camera is reloaded
                // once the renderer reports its new size. Otherwise the camera is reloaded right
                // away.
                if (changed) {
                    gpuRenderer.a(new jp.co.cyberagent.android.gpuimage.k.e() {
                        @Override
                        public void a(int width2, int height2, int orientation, int previewSize) {
                            // The renderer callback can arrive off the main thread, so the reload
                            // is posted back to handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reloadCamera(selectedIndex);
                                    if (square) {
                                        focusView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            glSurfaceView.setLayoutParams(layoutParams);

                            // The side icon is only laid out while neither panel is shown
                            if (beautyContainer.getVisibility() != View.VISIBLE && effectLayout
                                    .getVisibility() != View.VISIBLE) {
                                layoutSwitchIcon();
                            }
                        }
                    });
                } else {
                    reloadCamera(selectedIndex);
                }
            }
        }, 20L);
    }

    private void layoutSwitchIcon() {
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DensityUtil2.dpToPx(40.0f),
                DensityUtil2.dpToPx(40.0f));
        // The 40 dp icon sits under the square preview (ratio 2), inside the bottom of the 3:4
        // preview (ratio 1), or 170 dp above the screen bottom otherwise. It is always 10 dp from
        // the right edge.
        if (selectedIndex == 2) {
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.surfaceView);
            layoutParams2.topMargin = DensityUtil2.dpToPx(10.0f);
        } else if (selectedIndex == 1) {
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.surfaceView);
            layoutParams2.bottomMargin = DensityUtil2.dpToPx(10.0f);
        } else {
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams2.bottomMargin = DensityUtil2.dpToPx(170.0f);
        }

        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams2.rightMargin = DensityUtil2.dpToPx(10.0f);
        auxIcon.setLayoutParams(layoutParams2);
        auxIcon.setVisibility(View.VISIBLE);
    }

    private void reloadCamera(final int type) {
        // A changed frame ratio needs a full close and reopen. A camera that is merely not ready
        // only needs setUpCurrent. When neither applies, only scrolling is re-enabled.
        boolean needModeChange = cameraManager.isFrameRatioChanged(type);
        boolean needReload = !cameraManager.isCameraReady();
        if (!needModeChange && !needReload) {
            setScrollDisabled(false);
        } else if (needModeChange) {
            cameraManager.closeCamera(new jp.co.cyberagent.android.gpuimage.k.d() {
                @Override
                public void a() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Filter 0 is applied while the ratio changes. The selected filter is
                            // then re-applied after setFrameRatio, so it is built for the new
                            // frame.
                            filterController.onFilterSelected(0, false, false, false, false);
                            pauseVideo();
                            resumeVideo();
                            pauseRecordingView();
                            cameraManager.setFrameRatio(type);
                            filterController.onFilterSelected(filterController.getSelectedIndex(), false, false, false, true);

                            gpuRenderer.a(new jp.co.cyberagent.android.gpuimage.k.b() {
                                @Override
                                public void a() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any earlier pending mask-hide is cancelled, so the
                                            // mask is hidden only once, 200 ms after the first
                                            // frame at the new ratio.
                                            handler.removeCallbacks(delayedShootTask);
                                            handler.postDelayed(delayedShootTask, 200L);
                                            setScrollDisabled(false);
                                            isGridOn = false;
                                        }
                                    });
                                }
                            });

                            glSurfaceView.requestRender();
                        }
                    });
                }
            });

        } else if (needReload) {
            cameraManager.setUpCurrent();
            gpuRenderer.a(new jp.co.cyberagent.android.gpuimage.k.b() {
                @Override
                public void a() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(delayedShootTask);
                            handler.postDelayed(delayedShootTask, 200L);
                            setScrollDisabled(false);
                            isGridOn = false;
                        }
                    });
                }
            });

            glSurfaceView.requestRender();
        }
    }
}
