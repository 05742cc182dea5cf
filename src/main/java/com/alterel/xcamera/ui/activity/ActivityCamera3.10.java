package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alterel.xcamera.analytics.event.AuthoritySceneReport;
import com.alterel.xcamera.analytics.event.FilterClickReport;
import com.alterel.xcamera.analytics.event.StickerPageClickReport;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.ui.fragment.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.widget.FilterNameText;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.DeviceUtil;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;

public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener, View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback, BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener, EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener, PermissionDialog.PermissionDialogListener, jp.co.cyberagent.android.gpuimage.k.a_2 {
    private AlphaTextView alphaTextView;
    private ObjectAnimator hintHideAnimator;
    private RelativeLayout bottomLayout3;
    private RelativeLayout bottomPanel2;
    private FilterNameText filterNameText2;
    private TextView filterGroupText;
    private List<b_2> filterList = new ArrayList<>();
    private ObjectAnimator countShowAnimator;
    private ImageView bottomImage;
    private int selectedIndex = -1;
    private boolean editedByUser;
    private int cameraMode = 1;
    private int captureMode = 0;
    /**
     * Fades out the preview mask when the delayed task runs.
     */
    private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            ActivityCamera3.this.fadeOutPreviewMask();
        }
    };
    boolean lightOn = false;
    CameraHandler handler = new CameraHandler(this);
    private CameraManager cameraManager;
    private FilterPageFragment filterController;

    /**
     * IDLE is the only state in which the end of a panel animation brings the controls back.
     */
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

    private void hideAuxView() {
        if (this.auxIcon != null && this.auxIcon.getVisibility() == 0) {
            // layoutSwitchIcon is called only when the aux icon exists and is visible.
            layoutSwitchIcon();
        }
    }

    public void hidePanel() {
        // 0 and 8 are View.VISIBLE and View.GONE. The panel slides down by its own height over 100
        // ms and is only marked GONE when the slide ends.
        if (this.effectLayout == null || this.effectLayout.getVisibility() == 0) {
            AnimationUtil.animate(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ActivityCamera3.this.effectLayout.clearAnimation();
                    ActivityCamera3.this.effectLayout.setVisibility(8);
                    ActivityCamera3.this.hideAuxView();
                    // The shake hint plays at most once: setting the flag right after keeps it
                    // from playing again.
                    if (!ConfigStore.isFirstShowFilterLead() && (ActivityCamera3.this.filterController.isUserTouched() || ActivityCamera3.this.filterController.isFilterChanged())) {
                        ActivityCamera3.this.playShakeHint();
                        ConfigStore.setFirstShowFilterLead(true);
                    }
                    if (ActivityCamera3.this.captureMode == 1) {
                        ActivityCamera3.this.enableSubtitleInput();
                    }
                    if (ActivityCamera3.this.getCaptureState() == CaptureState.IDLE) {
                        ActivityCamera3.this.showControls();
                    }
                    ActivityCamera3.this.updateAnalytics();
                    // Runs after updateAnalytics, which still needs the changed and touched flags
                    // that resetState clears.
                    ActivityCamera3.this.filterController.resetState();
                }
            }, 100, this.effectLayout, "translationY", (float) this.effectLayout.getHeight());
        }
    }

    private void updateAnalytics() {
        // The report fields are static and reportFilterClick reads them, so all of them are set
        // first.
        FilterClickReport.source = 1;
        FilterClickReport.switchValue = 1;
        FilterClickReport.filterName = this.filterController.getFilterKey();
        FilterClickReport.tabName = this.filterController.getCurrentFilterName();
        // 1 means the filter was changed while the panel was open, 2 means it was not.
        FilterClickReport.switch1Value = this.filterController.isFilterChanged() ? 1 : 2;
        FilterClickReport.reportFilterClick();
    }

    /**
     * Shrinks the shutter and moves it down while a bottom panel is open. In photo mode it also
     * restyles the photo button; in GIF mode it only makes the button bold.
     */
    private void adjustShutterLayout(boolean fadeOutInCircle) {
        if (this.captureMode == 0) {
            if (fadeOutInCircle) {
                this.takePhotoBtn.setInCircleVisiable(false);
                this.takePhotoBtn.setLightStyle(false);
            } else if (this.selectedIndex == 0) {
                this.takePhotoBtn.setLightOutCircleColor(Color.parseColor("#2C2C2C"));
            }
            this.takePhotoBtn.setBoldStyle(true);
            this.takePhotoBtn.invalidate();
        } else if (this.captureMode == 1) {
            this.takeGifBtn.setBoldStyle(true);
        }
        // The shutter drops by 50dp, or by 40dp when the check below takes off 10dp.
        int bottomShoot = DensityUtil2.dpToPx(50.0f);
        Rect rect = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(rect);
        DisplayMetrics realMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        // a visible navigation bar leaves less room below the shutter
        if (rect.bottom != realMetrics.heightPixels) {
            bottomShoot -= DensityUtil2.dpToPx(10.0f);
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator x = ObjectAnimator.ofFloat(this.shutterView, "scaleX", new float[]{1.0f, 0.71f});
        ObjectAnimator y = ObjectAnimator.ofFloat(this.shutterView, "scaleY", new float[]{1.0f, 0.71f});
        ObjectAnimator z = ObjectAnimator.ofFloat(this.shutterView, "translationY", new float[]{(float) bottomShoot});
        z.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the translation ends, the scale snaps from the animated 0.71 to 0.61.
                ActivityCamera3.this.shutterView.setScaleX(0.61f);
                ActivityCamera3.this.shutterView.setScaleY(0.61f);
            }
        });
        set.setDuration(100);
        set.play(x).with(y).with(z);
        set.start();
    }

    private void restoreShutterLayout() {
        if (this.captureMode == 0) {
            this.takePhotoBtn.setInCircleVisiable(true);
            if (this.selectedIndex != 0) {
                this.takePhotoBtn.setLightStyle(true);
            }
            this.takePhotoBtn.setLightOutCircleColor(Color.parseColor("#FFFFFF"));
            this.takePhotoBtn.setBoldStyle(false);
            this.takePhotoBtn.invalidate();
        } else if (this.captureMode == 1) {
            this.takeGifBtn.setBoldStyle(false);
        }
        AnimatorSet set = new AnimatorSet();
        // The scale animates from 0.71 back to 1.0 and is set to exactly 1.0 when the set ends.
        ObjectAnimator x = ObjectAnimator.ofFloat(this.shutterView, "scaleX", new float[]{0.71f, 1.0f});
        ObjectAnimator y = ObjectAnimator.ofFloat(this.shutterView, "scaleY", new float[]{0.71f, 1.0f});
        // A translation of -0 moves the shutter back to its resting position.
        ObjectAnimator z = ObjectAnimator.ofFloat(this.shutterView, "translationY", new float[]{-DensityUtil2.dpToPx(0.0f)});
        set.setDuration(100);
        set.play(x).with(y).with(z);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ActivityCamera3.this.shutterView.setScaleX(1.0f);
                ActivityCamera3.this.shutterView.setScaleY(1.0f);
            }
        });
        set.start();
    }

    private boolean guideShown = false;
    private RelativeLayout containerLayout;
    private TextView captureText;

    private ViewStub guideStub;

    private int barVisibility = 8;
    private ImageView cameraImage;
    private TextView blackCornerToast;
    private EditText inputEdit;
    private TextView countText;
    private TextView recordTimeText;

    private FrameLayout effectLayout;
    private AlphaBtn filterBtn;
    private ImageView auxIcon;

    private MappingNameText mappingNameText;
    private MappingFragment backgroundPanel;
    private boolean isBusy2 = false;

    private TextView emotionHintText;

    private TakePhotoBtn takePhotoBtn;
    private TakeVideoBtn takeVideoBtn;
    private TakeGifBtn takeGifBtn;
    private CameraRenderer cameraController2;
    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;

    private TextView hintText;

    private PhotoTask cameraConfig = null;
    private jp.co.cyberagent.android.gpuimage.k.f filterConfig = null;

    private AlphaBtn blurBtn;
    private ObjectAnimator hintShowAnimator;
    private ObjectAnimator countHideAnimator;
    private AlphaBtn leftBtn;

    private RelativeLayout topBar;
    private AlphaTextView flashText;
    private View shutterView;

    private View captureBtnGradient;
    private String originalText;
    private AlphaBtn switchCameraBtn;

    private PermissionChecker permissionHelper;


    private void showMappingFragment() {
        // While isBusy2 is set, repeated calls create no second MappingFragment.
        if (!this.isBusy2) {
            this.isBusy2 = true;
            this.backgroundPanel = new MappingFragment();
            this.backgroundPanel.setView(this);
            this.backgroundPanel.setListener(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(com.alterel.mastercamera.R.id.mainpage_mapping_container, this.backgroundPanel);
            // commitAllowingStateLoss does not throw after the activity state has been saved, but
            // the transaction is lost if that state is later restored.
            ft.commitAllowingStateLoss();
        }
    }

    private void showCaptureHint() {
        // Needs backgroundPanel to be set already. The hint shows only while the panel's seek bar
        // is visible.
        if (this.backgroundPanel.getSeekBarVisibility() == 0) {
            if (this.mappingNameText.getVisibility() == 0) {
                this.mappingNameText.setVisibility(8);
            }
            this.hintText.setVisibility(0);
            // Each showing counts toward the limit of three checked in onCameraReady.
            DeviceUtil.setMappingHintCount(DeviceUtil.getMappingHintCount() + 1);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 2.5 s the hint is hidden only if nothing else has hidden it first.
                    if (ActivityCamera3.this.hintText.getVisibility() == 0) {
                        ActivityCamera3.this.hintText.setVisibility(8);
                    }
                }
            }, 2500);
        }
    }

    public void onCameraReady() {
        if (DeviceUtil.getMappingHintCount() < 3 && this.guideShown) {
            showCaptureHint();
        }
        disableSubtitleInput();
        // Passing true hides the inner circle of the photo button as the panel opens.
        adjustShutterLayout(true);
        // Measured before the panel is shown, so loc[1] is the start offset the panel slides up
        // from, to 0.
        int[] loc = measureView(this.bottomPanel2);
        showMappingFragment();
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (ActivityCamera3.this.auxIcon != null) {
                    ActivityCamera3.this.auxIcon.setVisibility(8);
                }
                ActivityCamera3.this.captureBtnGradient.setVisibility(0);
                ActivityCamera3.this.hideControls(true);
                ActivityCamera3.this.bottomPanel2.setVisibility(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ActivityCamera3.this.bottomPanel2.clearAnimation();
            }
        }, 100, this.bottomPanel2, "translationY", (float) loc[1], 0.0f);
    }

    private void hideCaptureUi() {
        this.hintText.setVisibility(8);
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (ActivityCamera3.this.auxIcon != null) {
                    ActivityCamera3.this.auxIcon.setVisibility(0);
                }
                ActivityCamera3.this.captureBtnGradient.setVisibility(8);
                ActivityCamera3.this.bottomPanel2.clearAnimation();
                ActivityCamera3.this.bottomPanel2.setVisibility(8);
                // Controls come back only when no capture is in progress. Otherwise they stay
                // hidden until resetShutterUi.
                if (ActivityCamera3.this.getCaptureState() == CaptureState.IDLE) {
                    ActivityCamera3.this.showControls();
                    if (ActivityCamera3.this.captureMode == 1) {
                        // Subtitle input comes back only in GIF mode, where onCameraReady turned
                        // it off.
                        ActivityCamera3.this.enableSubtitleInput();
                    }
                    ActivityCamera3.this.showControls();
                }
                if (ActivityCamera3.this.backgroundPanel != null) {
                    // backgroundPanel is null until showMappingFragment has run once.
                    ActivityCamera3.this.backgroundPanel.resetSeekBar();
                }
                ActivityCamera3.this.syncAnalyticsMode();
            }
        }, 100, this.bottomPanel2, "translationY", (float) this.bottomPanel2.getHeight());
    }

    private void syncAnalyticsMode() {
        // StickerPageClickReport.source is 2 in GIF mode and 1 in every other mode.
        if (this.captureMode == 1) {
            StickerPageClickReport.source = 2;
        } else {
            StickerPageClickReport.source = 1;
        }
        StickerPageClickReport.reportStickerPageClick();
        StickerPageClickReport.toMap();
    }

    private void applyFilterLabel(String filterName, String groupName) {
        // Below 320 dpi the guide stub is hidden so the filter label has room.
        if (getResources().getDisplayMetrics().densityDpi < 320 && this.guideStub.getVisibility() == 0) {
            this.guideStub.setVisibility(8);
        }
        if (this.blackCornerToast != null && this.blackCornerToast.getVisibility() == 0) {
            this.blackCornerToast.setVisibility(8);
        }
        if (this.emotionHintText.getVisibility() == 0) {
            this.emotionHintText.setVisibility(8);
        }
        // In GIF mode the container sits 47dp from the top; in photo mode it sits below the
        // toolbar. Other modes keep their margin.
        if (this.captureMode == 1) {
            ((RelativeLayout.LayoutParams) this.containerLayout.getLayoutParams()).topMargin = DensityUtil2.dpToPx(getApplicationContext(), 47.0f);
        } else if (this.captureMode == 0) {
            ((RelativeLayout.LayoutParams) this.containerLayout.getLayoutParams()).topMargin = measureToolbarHeight();
        }
        this.filterGroupText.setText(groupName);
        this.filterNameText2.showName(filterName);
        this.barVisibility = -1;
    }

    @SuppressLint({"DefaultLocale"})
    private void showRecordTime(long time) {
        // Both fields are zero-padded to two digits.
        this.recordTimeText.setText(String.format("%02d:%02d", new Object[]{Long.valueOf(time / 1000), Integer.valueOf(((int) ((time - 60L * time / 1000L) % 1000L)) / 10)}));
    }

    private RecordState recordState = RecordState.STATE_RELEASE;

    private void setupCaptureCallbacks() {
        this.takeVideoBtn.setUpdateProgressCallback(new TakeVideoBtn.ProgressCallback() {
            @Override
            public void onProgressUpdate(ValueAnimator animation) {
                // Each animation frame posts message 1092 with the elapsed play time in
                // milliseconds, so the timer text is updated through the handler.
                ActivityCamera3.this.handler.obtainMessage(1092, Long.valueOf(animation.getCurrentPlayTime())).sendToTarget();
            }
        });
        this.takeVideoBtn.setAnimLifeCallback(new TakeVideoBtn.AnimLifeCallback() {
            long start = 0;

            @Override
            public void onAnimationStart2(Animator animation) {
                // Recording starts only from one of the three video request states; from any other
                // state the button's animation is cancelled at once.
                if (ActivityCamera3.this.getCaptureState() == CaptureState.NORMAL_VIDEO || ActivityCamera3.this.getCaptureState() == CaptureState.VOL_VIDEO || ActivityCamera3.this.getCaptureState() == CaptureState.TOUCH_VIDEO) {
                    // VIDEO_RECORDING is set before recording begins so a second start from the
                    // same press falls through to the cancel below.
                    ActivityCamera3.this.setCaptureState(CaptureState.VIDEO_RECORDING);
                    ActivityCamera3.this.recordTimeText.setText("");
                    ActivityCamera3.this.recordTimeText.setVisibility(0);
                    this.start = System.currentTimeMillis();
                    ActivityCamera3.this.showShutter();
                    ActivityCamera3.this.startRecording(ActivityCamera3.this.gpuRenderer.b(), ActivityCamera3.this.gpuRenderer.c(), new ActionListener() {
                        @Override
                        public void onStart2() {
                            // The torch is turned on only once recording has actually started, and
                            // only if the light was on.
                            if (ActivityCamera3.this.lightOn) {
                                ActivityCamera3.this.cameraManager.setTorch(true);
                            }
                            ActivityCamera3.this.cameraConfig.start();
                            ActivityCamera3.this.cameraController2.setFilterCallback(ActivityCamera3.this.filterConfig);
                            // recordState moves to STATE_RECORDING only from this callback.
                            ActivityCamera3.this.recordState = RecordState.STATE_RECORDING;
                        }

                        @Override
                        public void onStop2() {
                            ActivityCamera3.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Animators must be cancelled on the thread that runs them,
                                    // and onStop2 may arrive elsewhere, so the cancel is posted to
                                    // the UI thread.
                                    animation.cancel();
                                }
                            });
                        }
                    });
                    return;
                }
                animation.cancel();
            }

            @Override
            public void onAnimationEnd2(Animator animation) {
                // Resets the shutter and cancels preparation whenever the animation ends,
                // including after the cancels above.
                ActivityCamera3.this.resetShutterUi();
                ActivityCamera3.this.cancelPreparing();
            }
        });
        this.takeGifBtn.setUpdateProgressCallback(new TakeGifBtn.ProgressCallback() {
            @Override
            public void onProgressUpdate(ValueAnimator animation) {
                ActivityCamera3.this.handler.obtainMessage(1092, Long.valueOf(animation.getCurrentPlayTime())).sendToTarget();
            }
        });
        this.takeGifBtn.setAnimLifeCallback(new TakeGifBtn.AnimLifeCallback() {
            long start = 0;

            @Override
            public void onStart(Animator animation) {
                // The GIF button accepts the same three video request states but leaves the
                // capture state as it is.
                if (ActivityCamera3.this.getCaptureState() == CaptureState.NORMAL_VIDEO || ActivityCamera3.this.getCaptureState() == CaptureState.VOL_VIDEO || ActivityCamera3.this.getCaptureState() == CaptureState.TOUCH_VIDEO) {
                    ActivityCamera3.this.recordTimeText.setText("");
                    ActivityCamera3.this.recordTimeText.setVisibility(0);
                    this.start = System.currentTimeMillis();
                    ActivityCamera3.this.showShutter();
                    ActivityCamera3.this.startRecording(ActivityCamera3.this.gpuRenderer.b(), ActivityCamera3.this.gpuRenderer.c(), new ActionListener() {
                        @Override
                        public void onStart2() {
                            if (ActivityCamera3.this.lightOn) {
                                ActivityCamera3.this.cameraManager.setTorch(true);
                            }
                            ActivityCamera3.this.cameraConfig.start();
                            ActivityCamera3.this.cameraController2.setFilterCallback(ActivityCamera3.this.filterConfig);
                            ActivityCamera3.this.recordState = RecordState.STATE_RECORDING;
                        }

                        @Override
                        public void onStop2() {
                            ActivityCamera3.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animation.cancel();
                                }
                            });
                        }
                    });
                    return;
                }
                animation.cancel();
            }

            @Override
            public void onEnd(Animator animation) {
                ActivityCamera3.this.resetShutterUi();
                ActivityCamera3.this.cancelPreparing();
            }
        });
    }

    private void resetCaptureUi() {
        resetShutterUi();
        cancelPreparing();
    }

    private void resetShutterUi() {
        // captureMode 1 is the GIF button and 2 is the video button; mode 0 leaves both untouched
        // here.
        if (this.captureMode == 1) {
            this.takeGifBtn.resetProgress();
        } else if (this.captureMode == 2) {
            this.takeVideoBtn.reset();
        }
        this.shutterView.setScaleX(1.0f);
        this.shutterView.setScaleY(1.0f);
        showControls();
        // The switch button shows only when both a front and a back camera exist.
        if (!CameraHelper.getCameraCount().hasFrontCamera() || !CameraHelper.getCameraCount().hasBackCamera()) {
            this.switchCameraBtn.setVisibility(8);
        } else {
            this.switchCameraBtn.setVisibility(0);
        }
        // The filter button comes back only in photo mode.
        if (this.captureMode == 0) {
            this.filterBtn.setVisibility(0);
        }
        this.blurBtn.setVisibility(0);
        this.leftBtn.setVisibility(0);
        this.recordTimeText.setText("");
        this.recordTimeText.setVisibility(8);
        // Re-enables the scrolling that capture turned off.
        setScrollDisabled(false);
    }

    private void showShutter() {
        // Controls are hidden before the shutter is made visible so both never show at the same
        // time during recording.
        hideControls(true);
        this.shutterView.setVisibility(0);
    }

    private void stopCapture() {
        // While the button's animation is still running, the state is not set back to IDLE here;
        // the button is reset either way.
        if (this.captureMode == 1) {
            if (!this.takeGifBtn.isPulseRunning()) {
                setCaptureState(CaptureState.IDLE);
            }
            this.takeGifBtn.resetProgress();
        } else if (this.captureMode == 2) {
            if (!this.takeVideoBtn.isAnimating()) {
                setCaptureState(CaptureState.IDLE);
            }
            this.takeVideoBtn.reset();
        }
    }

    // Reports each permission's state (1 granted, 2 missing) and asks for the missing ones.
    private boolean checkPermissions2() {
        boolean allGranted = false;
        List<String> requests = new ArrayList<>();
        boolean cameraGranted;
        if (!this.cameraManager.isOpen()) {
            requests.add("android.permission.CAMERA");
            cameraGranted = false;
        } else {
            cameraGranted = true;
        }
        boolean audioGranted;
        if (!this.permissionHelper.isDeviceSupported()) {
            requests.add("android.permission.RECORD_AUDIO");
            audioGranted = false;
        } else {
            audioGranted = true;
        }
        boolean storageGranted;
        if (!this.permissionHelper.hasStoragePermission(this)) {
            requests.add("android.permission.WRITE_EXTERNAL_STORAGE");
            storageGranted = false;
        } else {
            storageGranted = true;
        }
        int cameraState = cameraGranted ? 1 : 2;
        int audioState = audioGranted ? 1 : 2;
        int storageState = storageGranted ? 1 : 2;
        // Scene 4 matches the request code passed to the dialog. The argument order is audio,
        // storage, then camera.
        new AuthoritySceneReport().reportAuthoritySceneState(4, audioState, storageState, cameraState);
        // Returns true only when nothing has to be requested. Otherwise the dialog asks for
        // everything missing at once and the caller gets false.
        if (!requests.isEmpty()) {
            showPermissionDialog((String[]) requests.toArray(new String[requests.size()]), 4);
        } else {
            allGranted = true;
        }
        return allGranted;
    }

    static class CaptureParams {
        public int cameraId;
        public int count;
        public boolean flipped;
        public boolean flipped2;
    }

    interface ActionListener {
        void onStart2();

        void onStop2();
    }

    /**
     * Starts as STATE_RELEASE and becomes STATE_RECORDING when a recording's onStart2 fires.
     */
    private enum RecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE
    }

}
