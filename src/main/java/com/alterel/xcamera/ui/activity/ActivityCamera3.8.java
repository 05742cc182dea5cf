package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.stats.tracking.EventTracking;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.engine.beauty.BeautyParams;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.FilterPipeline;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;
import jp.co.cyberagent.android.gpuimage.k;

/**
 * Camera screen activity. It drives the preview start-up sequence, the filter panel, the emotion
 * subtitle input, the black-corner and blur filter toggles, the first-launch hint animations and
 * the shutter. Most UI work is posted through handler, so the order of posted tasks and their
 * delays matters.
 */
public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener,
        PermissionDialog.PermissionDialogListener, k.a_2 {

    private final static int FILTER_NEXT_MSG = 0x03;
    private final static String FILTER_NEXT_NAME = "filterName";
    private final static String FILTER_NEXT_GROUP = "groupName";

    private View maskView;
    private LinearLayout effectBar;
    private TextView tipText;
    private RelativeLayout topBar;
    private ImageView cameraImage;
    private RelativeLayout bottomPanel;
    private ImageView bottomPanelIcon;
    private RelativeLayout rootLayout;
    private ImageView iconImage;
    private FilterPageFragment filterController;
    private BeautyFragment beautyFragment;
    private FrameLayout previewFrame;
    private ImageView thumbImage;
    private TextView infoText;
    private AlphaBtn effectBtn;
    private View emotionPanel;
    private EmotionSubtitleEditText subtitleEdit;
    private View colorPickerContainer;
    private ColorPicker colorPicker;
    private ViewStub guideStub;
    private View bottomBar;
    private BeautyParams beautyParams;
    private TextView statusText;
    private EmotionTextFragment emotionEditorHelper;
    private AlphaBtn cornerBtn;
    private BlackCornerFilter blackCornerFilter;
    private TextView blackCornerToast;
    private ObjectAnimator hideAnimator;
    private SoundPool soundPool;
    private View coverView;
    private RelativeLayout guideLayout;
    private MaskedBlurFilter blurFilter;
    private ObjectAnimator fadeAnimator;
    private k gpuRenderer;
    private CameraManager cameraManager;
    private FilterPipeline cameraController2;
    private RelativeLayout containerLayout;
    private AlphaBtn switchBtn;
    private AlphaBtn blurBtn;
    private LinearLayout blurLayout;
    private LinearLayout toolLayout;
    private List<b_2> filterList = new ArrayList<>();
    private List<b_2> extraFilterList = new ArrayList<>();
    /**
     * -1 until a filter index is selected. It is passed as is to showPreviewMask.
     */
    private int selectedIndex = -1;
    boolean lightOn = false;
    CameraHandler handler = new CameraHandler(this);
    private boolean guideShown = false;
    private int captureMode = 0;

    private boolean emotionInit = false;
    private String emotionText = "";

    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();
    private int blinkSoundId = -1;

    private boolean capturing = false;

    private CaptureState captureState = CaptureState.IDLE;

    private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };

    private boolean previewReady = false;

    private Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            hideTopToast();
        }
    };

    private boolean panelLocked = false;

    /**
     * Set to GONE whenever a hint animation hides the guide.
     */
    private int barVisibility = View.GONE;

    private PhotoTask cameraConfig = null;

    interface ActionListener {
        void onStart2();
        void onStop2();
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
        BLINK,
    }

    private enum RecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE,
    }

    static class CaptureParams {
        public int count;
        public int focusX;
        public boolean flipped;
        public boolean flipped2;
    }



    /**
     * Does nothing while the panel is already visible, so repeated calls do not restart the slide.
     * The panel slides up from paddingBottom to 0 over 100 ms, and subtitle input is enabled only
     * when the slide ends.
     */
    private void showEmotionInput() {
        if (emotionPanel != null && emotionPanel.getVisibility() == View.VISIBLE)
            return;

        if (!ConfigStore.isEmotionInputOpened()) {
            ConfigStore.setEmotionInputOpened(true);
        }
        effectBtn.hideRedDot();
        adjustShutterLayout(false);

        int paddingBottom = measureView(emotionPanel)[1];
        paddingBottom = DensityUtil2.dip2px(getApplicationContext(),paddingBottom);
        subtitleEdit.setHint(getResources().getString(R.string.emotion_input_tips));
        emotionEditorHelper.setInputText(subtitleEdit.getText().toString());
        hideControls(true);

        AnimationUtil.animate(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bottomBar.setVisibility(View.VISIBLE);
                emotionPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emotionPanel.clearAnimation();
                enableSubtitleInput();
            }
        },100,emotionPanel,"translationY",paddingBottom,0);


        colorPickerContainer.setAlpha(0);
        colorPickerContainer.setVisibility(View.VISIBLE);
        colorPickerContainer.animate().alpha(1).setDuration(200).start();
        colorPicker.setVisibility(View.VISIBLE);

        // Re-applies the current colour selection 10 ms after the picker is made visible. It is
        // skipped when nothing is selected.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (colorPicker.getSelectedColor() != null) {
                    colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                }
            }
        }, 10);
        subtitleEdit.setCursorVisible(false);
    }

    /**
     * The keyboard is always hidden. The rest runs only while the panel is visible, so a second
     * call is a no-op apart from the keyboard.
     */
    private void hideEmotionInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
        }

        if (emotionPanel.getVisibility() == View.VISIBLE) {
            if (cornerBtn != null) {
                rootLayout.removeView(cornerBtn);
                cornerBtn = null;
            }
            subtitleEdit.setHint("");
            AnimationUtil.animate(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomBar.setVisibility(View.GONE);
                    emotionPanel.clearAnimation();
                    emotionPanel.setVisibility(View.GONE);
                    // Controls come back only when no capture is in progress. Otherwise they stay
                    // hidden.
                    if(getCaptureState() == CaptureState.IDLE){
                        showControls();
                    }
                    hideKeyboardToggle();
                    colorPickerContainer.setAlpha(0);
                    colorPickerContainer.setVisibility(View.GONE);
                    colorPicker.setVisibility(View.GONE);
                }
            },200,emotionPanel,"translationY",emotionPanel.getHeight());
            colorPickerContainer.animate().alpha(0).setDuration(200).start();
            // The emoji stat is sent when the slide-out starts, not when it ends.
            sendEmojiStat();
        }
    }

    /**
     * Marks the emotion text as set, even when result is empty.
     */
    @Override
    public void setEmotionText(String result) {
        emotionInit = true;
        emotionText = result;
        subtitleEdit.setText(result);
    }

    /**
     * This shows the controls regardless of capture state. By contrast, the end of the hide
     * animation checks for IDLE.
     */
    @Override
    public void onEmotionCancelled() {
        hideEmotionInput();
        updateLightButton();
        showControls();
    }

    /**
     * blackCornerFilter being non-null is the on/off state. captureInfo.darkCorner records 1 for
     * on and 2 for off. The toast text travels to handler as the "CONTENT" string in the message
     * data.
     */
    private void toggleBlackCorner() {
        if (blackCornerFilter == null) {
            blackCornerFilter = new BlackCornerFilter();
            cameraController2.addFilter(blackCornerFilter);
            Message msg = Message.obtain();
            msg.what = 819;
            Bundle bundle = new Bundle();
            bundle.putString("CONTENT",
                    getString(R.string.open_black_corner));

            msg.setData(bundle);
            handler.sendMessage(msg);
            captureInfo.darkCorner = 1;
        }else{

            Message msg = Message.obtain();
            msg.what = 819;
            Bundle bundle = new Bundle();
            bundle.putString("CONTENT",
                    getString(R.string.close_black_corner));
            msg.setData(bundle);
            handler.sendMessage(msg);
            // The "closed" toast is queued before the filter is removed from the pipeline.
            cameraController2.removeFilter(blackCornerFilter);
            blackCornerFilter = null;
            captureInfo.darkCorner = 2;
        }
    }

    private void showBlackCornerToast(String showText) {

        if (containerLayout.getVisibility() == View.VISIBLE) {
            containerLayout.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // These layout params are only applied the first time the toast view is looked up. Later
        // changes in toolbar height do not move it.
        params.topMargin = measureToolbarHeight();

        if (blackCornerToast == null) {
            blackCornerToast = (TextView)findViewById(R.id.black_corner_toast_tv);
            blackCornerToast.setLayoutParams(params);
        }
        blackCornerToast.setText(showText);
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofFloat(blackCornerToast,"alpha",1.0f,0.0f);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    blackCornerToast.setAlpha(1f);
                    blackCornerToast.clearAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    blackCornerToast.setVisibility(View.GONE);
                    blackCornerToast.setAlpha(1f);
                    blackCornerToast.clearAnimation();
                }

            });

            //显示1秒后淡出，淡出时长0.5秒
            hideAnimator.setStartDelay(1000);
            hideAnimator.setDuration(500);
        }

        // hideAnimator is never null here. Cancelling runs onAnimationCancel, which restores alpha
        // to 1, so each new toast shows fully opaque and restarts the 1 s hold.
        if (null != hideAnimator) {
            hideAnimator.cancel();
            blackCornerToast.setVisibility(View.VISIBLE);
        }
        hideAnimator.start();
    }

    /**
     * Skipped while the swipe hint is showing, and showSwipeHint is skipped while this one shows,
     * so the two hints never run together. Timing: left 25 dp over 400 ms, back over 400 ms, right
     * 50 dp and back over 1600 ms, then the bar fades over 300 ms, 2700 ms in all.
     */
    private void playShakeHint() {
        if (bottomPanel.getVisibility() == View.VISIBLE)
            return;
        topBar.setVisibility(View.VISIBLE);
        cameraImage.getTranslationX();
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(cameraImage, "translationX", 0, -DensityUtil2.dpToPx(25));
        alpha1.setInterpolator(new LinearInterpolator());
        alpha1.setAutoCancel(true);
        alpha1.setDuration(400);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(cameraImage, "translationX", -DensityUtil2.dpToPx(25), 0);
        alpha2.setInterpolator(new LinearInterpolator());
        alpha2.setAutoCancel(true);
        alpha2.setDuration(400);

        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(cameraImage, "translationX", 0, DensityUtil2.dpToPx(50), 0);
        alpha3.setInterpolator(new LinearInterpolator());
        alpha3.setAutoCancel(true);
        alpha3.setDuration(1600);

        ObjectAnimator alpha4 = ObjectAnimator.ofFloat(topBar, "alpha", 1, 0);
        alpha4.setDuration(300);
        alpha4.setAutoCancel(true);

        animatorSet.play(alpha1).before(alpha2);
        animatorSet.play(alpha2).before(alpha3);
        animatorSet.play(alpha3).before(alpha4);

        animatorSet.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                topBar.setAlpha(1f);
                // Starting a hint hides the guide and records it as hidden in barVisibility.
                if(guideStub.getVisibility() == View.VISIBLE){
                    guideStub.setVisibility(View.GONE);
                    barVisibility = View.GONE;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                topBar.setVisibility(View.GONE);
                topBar.setTranslationX(0);
            }
        });

        animatorSet.start();

    }

    private void hideHints() {
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanelIcon.clearAnimation();
            bottomPanel.setVisibility(View.GONE);
        }
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.setVisibility(View.GONE);
            cameraImage.clearAnimation();
        }
    }

    /**
     * The layout params are set even when the method returns early below.
     */
    private void showSwipeHint() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = DensityUtil2.dpToPx(215);
        bottomPanel.setLayoutParams(params);
        if (topBar.getVisibility() == View.VISIBLE)
            return;

        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanelIcon.setTranslationY(-DensityUtil2.dpToPx(25));
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(bottomPanelIcon, "translationY", -DensityUtil2.dpToPx(25), DensityUtil2.dpToPx(50));
        alpha1.setInterpolator(new LinearInterpolator());
        alpha1.setAutoCancel(true);
        alpha1.setDuration(1000);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(bottomPanelIcon, "translationY", -DensityUtil2.dpToPx(25), DensityUtil2.dpToPx(50));
        alpha2.setInterpolator(new LinearInterpolator());
        alpha2.setAutoCancel(true);
        alpha2.setDuration(1000);
        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(bottomPanel, "alpha", 1, 0);
        alpha3.setDuration(300);
        alpha3.setAutoCancel(true);

        // alpha1 starts after a 250 ms delay counted from the set start. alpha2 also waits for
        // alpha1 to end, so its own 250 ms has already passed. The icon runs from -25 dp to 50 dp
        // at 250–1250 ms, jumps back and runs again at 1250–2250 ms, then the panel fades out by
        // 2550 ms.
        animatorSet.play(alpha1).after(250).before(alpha2);
        animatorSet.play(alpha2).after(250).before(alpha3);
        animatorSet.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if(guideStub.getVisibility() == View.VISIBLE){
                    guideStub.setVisibility(View.GONE);
                    barVisibility = View.GONE;
                }
                bottomPanelIcon.setTranslationY(-DensityUtil2.dpToPx(25));
                bottomPanel.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomPanelIcon.setTranslationY(-DensityUtil2.dpToPx(25));
                bottomPanel.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Runs once the camera starts. The preview is covered by a black mask, and the mask fades only
     * after the renderer reports its first frames. The filter and blur choices are applied 300 ms
     * later.
     */
    private void initCameraAfterStart() {
        showPreviewMask(Color.BLACK, selectedIndex, captureMode == 1, true);
        // The launch count only rises while it is 5 or less, so it stops at 6. For example, a
        // stored 2 shows the swipe hint once and stores 3.
        int showTime = ConfigStore.getLaunchCount();
        if (ConfigStore.isSwipeHintShown() == false && showTime == 2) {
            ConfigStore.setSwipeHintShown(true);
            showSwipeHint();
        }
        if (showTime <= 5) {
            ++showTime;
            ConfigStore.setLaunchCount(showTime);
        }
        boolean beautyInit = beautyParams != null;
        if (beautyInit == false) {
            filterController.selectFilter(0,false,true,false,false);
        }
        pauseVideo();
        resumeVideo();
        pauseRecordingView();
        cameraManager.startPreview();
        gpuRenderer.a(new k.b() {
            @Override
            public void a() {
                // Removing before re-posting means repeated frame callbacks leave one pending mask
                // fade, 200 ms after the latest callback.
                handler.removeCallbacks(delayedShootTask);
                handler.postDelayed(delayedShootTask, 200);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPreviewFrameReady();
                    }
                });

            }
        });
        // This copy exists only so the delayed task below can read the value. It is true when
        // beautyParams was already set, and then filter selection is left alone.
        final boolean filterInit = beautyInit;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (filterInit == false) {
                    int index = filterController.getSelectedIndex();

                    filterController.selectFilter(index,false,true,false,true);

                    // This reads the count after the increment above. With a stored 3, the
                    // filter-name message is skipped on the same launch that showed the swipe
                    // hint, so the two never overlap.
                    if ((cameraManager.isFrontCamera() || filterController.getSelectedIndex() != 0) && ConfigStore.getLaunchCount() != 3) {
                        FilterRegistry.FilterInfo info = FilterRegistry.getFilterInfo(filterController.getSelectedIndex());
                        String groupName = info == null ? "" : FilterRegistry.getGroupName(info.groupId);
                        String classname  = info == null ? "" : info.filterName;
                        // This drops any pending filter-name message, so only the latest selection
                        // is announced, 500 ms from now. If no FilterInfo is found, both name and
                        // group are sent as empty strings.
                        handler.removeMessages(FILTER_NEXT_MSG);

                        Bundle bundle = new Bundle();
                        bundle.putString(FILTER_NEXT_NAME,classname);
                        bundle.putString(FILTER_NEXT_GROUP,groupName);

                        Message msg = handler.obtainMessage(FILTER_NEXT_MSG);
                        msg.setData(bundle);
                        handler.sendMessageDelayed(msg, 500);
                    }
                }
                // Blur is only ever added on the front camera, and only if it is enabled in
                // ConfigStore. On the back camera, an active blur is removed, its tracking
                // stopped, and the button reset to the icon colour that useDarkIcons picks.
                if (cameraManager.isFrontCamera()) {

                    if (ConfigStore.isBlurEnabled()) {
                        blurFilter = new MaskedBlurFilter(getApplicationContext());
                        cameraController2.addFilter(blurFilter);
                        EventTracking.get().start(jp.co.cyberagent.a.a.a_2.a);
                        blurBtn.setImageResource(R.drawable.mainpage_bg_blur_open);
                        blurBtn.setSelected(true);
                        captureInfo.virtual = 1;
                    }
                    blurLayout.setVisibility(View.VISIBLE);
                }else{
                    if (blurFilter != null) {
                        cameraController2.removeBlurFilter();
                        blurFilter = null;
                        EventTracking.get().stop();
                        if (useDarkIcons()) {
                            blurBtn.setImageResource(R.drawable.mainpage_bg_blur_black);
                        } else {
                            blurBtn.setImageResource(R.drawable.mainpage_bg_blur_white);
                        }
                        blurBtn.setSelected(false);
                        captureInfo.virtual = 2;
                    }
                    blurLayout.setVisibility(View.GONE);
                }
            }
        }, 300);
    }

    private void showFilterPanel(){

        effectBar.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(effectBar, "alpha", 0, 1);
        alphaAnimator.setDuration(150);
        alphaAnimator.setAutoCancel(true);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(effectBar,"scaleX",0,1);
        // Scaling pivots 15 dp from the left edge. The animation cache is off while scaling and
        // turned back on when scaleX ends.
        effectBar.setPivotX(DensityUtil2.dpToPx(15));
        scaleXAnimator.setDuration(150);
        scaleXAnimator.setAutoCancel(true);
        effectBar.setAnimationCacheEnabled(false);
        scaleXAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                effectBar.setAnimationCacheEnabled(true);
            }
        });

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(effectBar,"scaleY",0,1);
        scaleYAnimator.setDuration(150);
        scaleYAnimator.setAutoCancel(true);

        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();

    }

    /**
     * Does nothing unless the bar is visible. The bar is set to GONE, and its cache turned back
     * on, when scaleY ends.
     */
    private void hideFilterPanel(){
        if(effectBar.getVisibility() == View.VISIBLE){
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(effectBar, "alpha", 1, 0);
            alphaAnimator.setDuration(150);
            alphaAnimator.setAutoCancel(true);

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(effectBar, "scaleX", 1, 0);
            effectBar.setPivotX(DensityUtil2.dpToPx(15));
            scaleXAnimator.setDuration(150);
            scaleXAnimator.setAutoCancel(true);

            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(effectBar, "scaleY", 1, 0);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.setAutoCancel(true);
            effectBar.setAnimationCacheEnabled(false);

            scaleYAnimator.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    effectBar.setAnimationCacheEnabled(true);
                    effectBar.setVisibility(View.GONE);
                }
            });

            alphaAnimator.start();
            scaleYAnimator.start();
            scaleXAnimator.start();
        }
    }

    /**
     * With lightOn, the torch is switched on and the capture waits 1000 ms. If the activity is no
     * longer resumed by then, the torch is switched off and no picture is taken. applyPendingMode
     * and the report below always run at once, before any delayed capture.
     */
    private void onShutterPressed() {
        if (lightOn) {
            cameraManager.setTorch(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!ActivityCamera3.this.isActivityResumed()) {
                        cameraManager.setTorch(false);
                        return;
                    }

                    freezeAndTakePicture();
                }
            }, 1000 );
        }
        else
            freezeAndTakePicture();

        applyPendingMode();
        reportCaptureMode((byte) 8);
    }
}
