package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.text.Html;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AlbumReport;
import com.alterel.xcamera.analytics.event.BeautyUseReport;
import com.alterel.xcamera.analytics.event.SettingClickEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.ui.fragment.MappingFragment;
import com.alterel.xcamera.ui.fragment.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.CameraTouchView;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;
import mask.engine.core.MaskListener;

public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterFragment.FilterActionListener, EmotionTextFragment.EmotionTextListener,
        MappingFragment.MappingCallback, MappingFragment.MappingActionListener, PermissionDialog.PermissionDialogListener,
        jp.co.cyberagent.android.gpuimage.k.a_2 {

    private AlphaBtn filterBtn;
    private AlphaBtn lightBtn;
    private AlphaBtn delayBtn;
    private TextView delayText;
    private AlphaBtn galleryBtn;
    private TextView mappingLabel;
    private ImageView coverImage;
    private RelativeLayout rootLayout;
    private FrameLayout previewFrame;
    private KeyListener subtitleKeyListener;
    private FrameLayout effectLayout;
    private long lastClickTime;
    private BeautyFragment beautyFragment;
    private FrameLayout beautyContainer;
    private EmotionSubtitleEditText subtitleEdit;
    private View maskView;
    private ColorPicker colorPicker;
    private ExposureView exposureView;
    private View guideView;
    private byte emojiType;
    private CameraManager cameraManager;
    private LinearLayout beautyBar;

    private LinearLayout effectBar;
    private ImageView auxIcon;
    private CameraTouchView touchView;
    private HorizonScrollView scrollView;
    private TextView beautyTipText;
    private AlphaBtn mappingBtn;
    private ObjectAnimator blinkAnimator2;

    private List<b_2> filterList = new ArrayList<>();
    private FilterFragment filterController;
    /**
     * -1 means no ratio chosen yet. img_setting treats it like any value other than 0 or 1.
     */
    private int selectedIndex = -1;

    private CameraRenderer cameraController2;

    boolean lightOn = false;
    private boolean uiReady = false;

    CameraHandler handler = new CameraHandler(this);
    private int captureMode = 0;
    private RelativeLayout bottomPanel2;
    private MaskedBlurFilter blurFilter;

    private boolean beautyVisible = false;
    private String emotionText = "";
    private boolean emotionShown = false;
    private boolean guideShown2 = false;
    private boolean filterShown = false;
    private boolean hasSubtitle = false;
    private boolean emojiStubEnabled = false;
    private TextView captureText;

    /**
     * virtual is 1 with background blur on and 2 after it is turned off. It stays at its default
     * until the blur button is used.
     */
    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();

    private boolean capturing = false;
    private ObjectAnimator beautyAnimator;

    private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };

    private TextView countText;
    private RelativeLayout bottomLayout2;
    private TextView countdownText;
    private ObjectAnimator blinkAnimator;
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // When capture is no longer allowed, recording is stopped. Otherwise a capture tap is
            // simulated, except in mode 1.
            if (!canCapture()) {
                stopRecording();
            } else if(captureMode != 1) {
                onCaptureTap();
            }
        }
    };
    private long lastCaptureTime = 0;
    private AlphaBtn blurBtn;
    private boolean isBusy = false;
    private EmotionTextFragment emotionEditorHelper;
    private ViewStub emojiStub;
    private ViewStub emojiStub2;
    private TextView blurTipText;

    private Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            hideTopToast();
        }
    };

    private boolean emotionInit = false;
    private PhotoTask cameraConfig = null;

    @Override
    public void onClick(View v) {
        // All buttons are ignored while any capture, countdown or recording is in progress.
        if (getCaptureState() != CaptureState.IDLE) {
            return;
        }

        dismissOverlays();
        hideHints();
        // In capture mode 1, the emoji lead tip swallows taps until it has been dismissed once.
        // The first tap shows it, and a tap while it is visible hides it and marks it shown.
        if (handleEmojiLead()) {
            return;
        }

        switch (v.getId()){
            case R.id.button_gallery_layout:
            case R.id.button_gallery:
            case R.id.name_gallery_tv:
                if(isResumed()){
                    openGallery();
                    // Capture modes 0, 1 and 2 are reported to the album event as 1, 2 and 3.
                    // Other modes send no album report.
                    if(captureMode == 0)
                        (new AlbumReport()).reportAlbumAction(1, 1);
                    else if(captureMode == 1)
                        (new AlbumReport()).reportAlbumAction(1, 2);
                    else if(captureMode == 2)
                        (new AlbumReport()).reportAlbumAction(1, 3);
                    reportCaptureMode((byte)5);
                }
                break;
            case R.id.button_beauty_layout:
            case R.id.name_beauty_tv:
            case R.id.button_beauty:
                ConfigStore.setBeautyGuideBudgeClicked(true);
                updateBeautyButton();
                // The badge is cleared even when the panel is then refused because the effect or
                // bottom layout is already open.
                if ((effectLayout != null && effectLayout.getVisibility() == View.VISIBLE)
                        || (bottomLayout2 != null && bottomLayout2.getVisibility() == View.VISIBLE))
                    break;
                reportCaptureMode((byte)23);
                showBeautyPanel();
                break;
            case R.id.button_filter_layout:
            case R.id.name_filter_tv:
            case R.id.button_filter:
                // The filter panel opens only when neither the beauty panel nor bottomLayout2 is
                // showing. A tap while the settings bar is open only closes that bar.
                if (beautyContainer == null || beautyContainer.getVisibility() != View.VISIBLE) {
                    if (bottomLayout2 == null || bottomLayout2.getVisibility() != View.VISIBLE)
                        if (!closeSettingsIfOpen()) {
                            ConfigStore.setFilterGuideBudgeClicked(true);
                            filterBtn.update();
                            showFilterPanel2();
                            reportCaptureMode((byte)7);
                        }
                }
                break;
            case R.id.name_mapping_tv:
            case R.id.button_mapping:
            case R.id.button_mapping_layout:
                // This mirrors the filter case: it is blocked by an open beauty or effect panel,
                // and a tap with the settings bar open only closes the bar.
                if (beautyContainer == null || beautyContainer.getVisibility() != View.VISIBLE) {
                    if (effectLayout == null || effectLayout.getVisibility() != View.VISIBLE) {
                        if (!closeSettingsIfOpen()) {
                            ConfigStore.setMappingGuideBudgeClicked(true);
                            ConfigStore.setMappingLayoutShow(true);
                            mappingBtn.update();
                            onCameraReady();
                            reportCaptureMode((byte) 6);
                        }
                    }
                }
                break;
            case R.id.mainpage_hottext_tv:
            case R.id.mainpage_hottext_ll:
            case R.id.mainpage_hottext_btn:
                if (!closeSettingsIfOpen()) {
                    subtitleEdit.setVisibility(View.VISIBLE);
                    showEmotionInput();
                    emojiType = 1;
                    reportCaptureMode((byte)14);
                }
                break;
            case R.id.mainpage_setting_light:
            case R.id.mainpage_setting_light_name:
                if(cameraManager.hasFlash()) {
                    lightOn = !lightOn;
                    lightBtn.setImageResource(lightOn ? R.drawable.mainpage_setting_light_on : R.drawable.mainpage_setting_light_off);
                    reportCaptureMode((byte)2);
                }
                break;
            case R.id.img_setting:
                // An open bottomLayout2 takes priority over the settings bar toggle and restores
                // the normal shutter layout.
                if(bottomLayout2.getVisibility() == View.VISIBLE) {
                    hideCaptureUi();
                    restoreShutterLayout();
                    showControls();
                } else if (effectBar.getVisibility() != View.VISIBLE) {
                    showFilterPanel();
                } else {
                    hideFilterPanel();
                }
                break;
            case R.id.img_ratio:
                if (!closeSettingsIfOpen()) {
                    // Ratio cycles 1 -> 0 -> 2 -> 1. Any other value, including the initial -1,
                    // goes to 1.
                    if(selectedIndex == 1){
                        changeRatio(0);
                    } else if (selectedIndex == 0){
                        changeRatio(2);
                    } else {
                        changeRatio(1);
                    }
                    reportCaptureMode((byte)3);
                }
                break;
            case R.id.img_switch_camera:
                if (!closeSettingsIfOpen()) {
                    // Clear any queued 1638 message first, so rapid taps leave at most one camera
                    // switch pending.
                    handler.removeMessages(1638);
                    handler.sendEmptyMessage(1638);
                    reportCaptureMode((byte)4);
                }
                break;
            case R.id.bg_blur:
                // 背景虚化
                if(null != blurFilter){
                    cameraController2.clearExtraFilter();
                    // Clearing the field is what the next click uses to detect that blur is off.
                    // captureInfo.virtual is 2 when off and 1 when on.
                    blurFilter = null;

                    MaskListener.getInstance().clear();
                    // With blur off, the icon colour depends on isDisplayFixed so it stays visible
                    // against either background.
                    if(isDisplayFixed()){
                        blurBtn.setImageResource(R.drawable.mainpage_bg_blur_black);
                    }else{
                        blurBtn.setImageResource(R.drawable.mainpage_bg_blur_white);
                    }
                    blurBtn.setSelected(false);
                    showTopToast("背景虚化已关闭");
                    ConfigStore.setOpenBgBlur(false);
                    captureInfo.virtual = 2;
                    reportCaptureMode((byte)29);
                }else {
                    blurFilter = new MaskedBlurFilter(getApplicationContext());
                    cameraController2.addFilter(blurFilter);

                    MaskListener.getInstance().setContext(jp.co.cyberagent.a.a.a_2.a);
                    blurBtn.setImageResource(R.drawable.mainpage_bg_blur_open);
                    blurBtn.setSelected(true);
                    showTopToast("背景虚化已开启");
                    ConfigStore.setOpenBgBlur(true);
                    captureInfo.virtual = 1;
                    reportCaptureMode((byte)28);
                }
                break;
            case R.id.shadowCover:
                hideEmotionInput();
                restoreShutterLayout();
                showControls();
                break;

            case R.id.mainpage_permission_open_close_iv:
                dismissPermissionDialog();
                break;

            case R.id.mainpage_setting_delay_iv:
            case R.id.mainpage_setting_delay_tv:
                cycleDelayCapture();
                break;
            case R.id.mainpage_setting_touch_capture_layout:
            case R.id.mainpage_setting_touch_iv:
            case R.id.mainpage_setting_touch_tv:
                toggleTouchCapture();
                reportCaptureMode((byte)19);
                break;

            case R.id.mainpage_setting_feedback:
            case R.id.mainpage_setting_feedback_name: {
                reportCaptureMode((byte)18);
                hideFilterPanel();
                Intent intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.mainpage_setting_setting_iv:
            case R.id.mainpage_setting_setting_tv:
                (new SettingClickEvent()).reportSettingClick(1);
                startActivity(new Intent(this, ActivityPreference.class));
                break;
        }
    }

    private void showTopToast(String text) {
        // At most one top toast exists at a time. It is found by tag and reused, and a new
        // TextView is built only when none is attached.
        View toast = rootLayout.findViewWithTag("top_toast");
        TextView toastView = null;
        if(toast == null){
            toastView = new TextView(this);
        } else {
            toastView = (TextView)toast;
            if(blinkAnimator != null){
                // Set isBusy before cancel(): cancelling a running animator calls onAnimationEnd,
                // and the flag tells that callback to keep the reused toast view instead of
                // removing it.
                isBusy = true;
                blinkAnimator.cancel();
                blinkAnimator = null;
            }
            toast.setAlpha(1.0f);
            toast.setVisibility(View.VISIBLE);
            // Drop the pending hide so each new message gets the full 1000 ms before its 300 ms
            // fade starts.
            handler.removeCallbacks(hideToastTask);
        }
        toastView.setTag("top_toast");
        toastView.setText(text);
        toastView.setBackground(getResources().getDrawable(R.drawable.origin_toast_corner_bg));
        toastView.setTextColor(getResources().getColor(R.color.white));
        toastView.setTextSize(14);
        int ph = DensityUtil2.dp(16);
        int pv = DensityUtil2.dp(5);
        toastView.setPadding(ph, pv, ph, pv);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = DensityUtil2.dp(75);
        toastView.setLayoutParams(params);

        // Only a newly created view is attached. A reused one is already in rootLayout.
        if(toast == null) {
            rootLayout.addView(toastView);
        }
        handler.postDelayed(hideToastTask, 1000);
    }

    private void hideTopToast() {
        View toast = rootLayout.findViewWithTag("top_toast");
        if (toast != null && toast.getVisibility() == View.VISIBLE) {
            // This fade runs after the 1000 ms delay set in showTopToast, so a toast is visible
            // for about 1.3 s in total.
            blinkAnimator = ObjectAnimator
                    .ofFloat(toast, "alpha", 1f, 0f);
            blinkAnimator.setAutoCancel(true);
            blinkAnimator.setDuration(300);
            blinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // a new toast cancelled this fade-out, so the view stays
                    if (isBusy) {
                        isBusy = false;
                    } else {
                        super.onAnimationEnd(animation);
                        // Alpha is reset before removal because the fade left the view at 0.
                        toast.setAlpha(1.f);
                        toast.setVisibility(View.GONE);
                        rootLayout.removeView(toast);

                    }
                }
            });
            blinkAnimator.start();
        }
    }

    private void initBeautyFragment() {
        // The fragment is created and committed only once. State-loss commit lets this run even
        // after state has been saved.
        if (beautyFragment == null) {
            beautyFragment = new BeautyFragment();
            beautyFragment.setEditorCallback(this);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.beauty_fragment_layout, beautyFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showBeautyPanel() {
        // Nothing is shown unless the activity is resumed, because the fragment transaction and
        // animation need a live UI.
        if (!isResumed()) {
            return;
        }

        initBeautyFragment();
        beautyContainer.setVisibility(View.VISIBLE);
        // The fragment is active only in capture mode 1.
        if(captureMode == 1) {
            beautyFragment.setActive(true);
        } else {
            beautyFragment.setActive(false);
        }
        adjustShutterLayout(false);
        // The height is measured before the animation so the panel can slide up from its own
        // height below to 0.
        int height = measureView(beautyContainer)[1];
        AnimationUtil.animateProperty(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                updateGalleryEntryLayout();
                hideControls(true);
                auxIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                beautyContainer.clearAnimation();
                //记录美颜使用
                (new BeautyUseReport()).reportBeautyUse(1, 1);
            }
        }, 100, beautyContainer, "translationY", height, 0);
    }

    private void hideBeautyPanel() {
        // Returns early when the panel is already hidden.
        if (beautyContainer != null && beautyContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        AnimationUtil.animateProperty(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ConfigStore.setHasShowBeautyLayout(true);
                beautyContainer.clearAnimation();
                beautyContainer.setVisibility(View.GONE);
                hideAuxView();
                // Subtitle input is re-enabled only in capture mode 1.
                if (captureMode == 1) {
                    enableSubtitleInput();
                }

                // Controls come back only if no capture started while the panel was animating out.
                if (getCaptureState() == CaptureState.IDLE) {
                    showControls();
                }
                checkFirstLaunch();
            }
        }, 100, beautyContainer, "translationY", beautyContainer.getHeight());
    }

    private void showBeautyTip() {
        if (beautyTipText == null) {
            beautyTipText = (TextView) this.findViewById(R.id.mainpage_beauty_icon_tip);
        }
        beautyTipText.setVisibility(View.VISIBLE);
        beautyTipText.setText(Html.fromHtml("已为您定制美颜效果<br>点此微调~"));
        beautyTipText.setPadding(DensityUtil2.dp(21), 0, DensityUtil2.dp(16), 0);

        int textWidth = measureView(beautyTipText)[0];
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) beautyTipText.getLayoutParams();
        // Centers the tip over beautyBar. For example, a bar at left 100 and width 60 with tip
        // width 200 gives 100 - (100 - 30) = 30, so both centers sit at 130. A tip wider than the
        // bar can get a negative margin.
        layoutParams.leftMargin = beautyBar.getLeft() - (textWidth / 2 - beautyBar.getWidth() / 2);
        beautyTipText.setLayoutParams(layoutParams);

        ObjectAnimator animator = ObjectAnimator.ofFloat(beautyTipText, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();
    }

    private void hideBeautyTip() {
        if (beautyTipText != null && beautyTipText.getVisibility() == View.VISIBLE) {
            beautyTipText.setVisibility(View.GONE);
            // The reference is dropped so the next showBeautyTip looks the view up again.
            beautyTipText = null;
        }
    }

    private void lockCameraParams() {
        cameraController2.resetRotation();
    }

    private void unlockCameraParams() {
        cameraController2.setFullRotation();
    }

    /**
     * @description 显示原图效果按钮的引导提示
     */
    private void showOriginEffectTip() {
        if (countdownText == null) {
            countdownText = (TextView) this.findViewById(R.id.mainpage_origin_effect_tip);
        }
        countdownText.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(countdownText, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();

        // Recorded as shown as soon as it appears, so the tip is not offered again.
        ConfigStore.setHasShowOriginEffectBtnTip(true);
    }

    /**
     * @description 隐藏原图效果按钮的引导提示
     */
    private void hideOriginEffectTip() {
        if (countdownText != null && countdownText.getVisibility() == View.VISIBLE) {
            countdownText.setVisibility(View.GONE);
            // The reference is dropped so the next showOriginEffectTip looks the view up again.
            countdownText = null;
        }
    }

    /**
     * Returns true when the tap was used to close the settings bar, and the caller then skips its
     * own action.
     */
    private boolean closeSettingsIfOpen() {
        if (effectBar.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
            return true;
        }
        return false;
    }

    private boolean handleEmojiLead() {
        // Outside capture mode 1, this never consumes the click.
        if(captureMode ==1){
            hideLongPressTip();
            // In mode 1, any tap hides the long-press tip and marks the capture emoji tip as seen,
            // even when the click goes on.
            ConfigStore.setHasShowCaptureEmojiTip(true);
            if(!ConfigStore.isHasShowMakePicEmojiTip()){
                if(countText != null && countText.getVisibility() == View.VISIBLE){
                    hidePicTip();
                    ConfigStore.setHasShowMakePicEmojiTip(true);
                    return true;
                } else {
                    showPicTip(getResources().getString(R.string.pic_emoji_lead_text),false);
                    return true;
                }
            }
        }
        return false;
    }

    // 0 -> 3 -> 7 -> 0 秒
    private void cycleDelayCapture() {
        // A stored value other than 0, 3 or 7 hits default and is never advanced. A dimmed label
        // (0.5) means no delay.
        switch (ConfigStore.getTakePhotoDelaySecond()) {
            case 0:
                delayText.setAlpha(1.0f);
                delayBtn.setImageResource(R.drawable.ic_delay_capture_three);
                ConfigStore.setTakePhotoDelaySecond(3);
                reportCaptureMode((byte)16);
                break;
            case 3:
                delayText.setAlpha(1.0f);
                delayBtn.setImageResource(R.drawable.ic_delay_capture_seven);
                ConfigStore.setTakePhotoDelaySecond(7);
                reportCaptureMode((byte)17);
                break;
            case 7:
                delayText.setAlpha(0.5f);
                delayBtn.setImageResource(R.drawable.ic_delay_capture_zero);
                ConfigStore.setTakePhotoDelaySecond(0);
                reportCaptureMode((byte)20);
                break;
            default:
                break;
        }
    }

    private void toggleTouchCapture() {
        // The touch-capture flag is mirrored by galleryBtn's selected state and mappingLabel's
        // alpha, so these three must change together.
        if (ConfigStore.isTakePhotoByTouch()) {
            galleryBtn.setSelected(false);
            mappingLabel.setAlpha(0.5f);
            ConfigStore.setIsTakePhotoByTouch(false);
        } else {
            mappingLabel.setAlpha(1.0f);
            galleryBtn.setSelected(true);
            ConfigStore.setIsTakePhotoByTouch(true);
        }
    }

    private void showEmotionFragment() {
        // The emotion fragment is added once. It is guarded by emotionInit rather than a null
        // check, and replace() clears anything already in the container.
        if (!emotionInit) {
            emotionInit = true;
            emotionEditorHelper = new EmotionTextFragment();
            emotionEditorHelper.setListener(this);
            emotionEditorHelper.setMode(2);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.mainpage_emotionText_container, emotionEditorHelper);
            transaction.commitAllowingStateLoss();
        }
    }

    interface ActionListener {
        public void onStart2();
        public void onStop2();
    }

    private enum RecordState {
        STATE_PREPARE,

        STATE_RECORDING,

        STATE_RELEASE
    }

    /**
     * onClick acts only in IDLE. Every other state blocks the buttons.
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

    static class CaptureParams {
        public int focusX;
        public int count;
        public boolean flipped;
        public boolean flipped2;
    }
}
