package com.alterel.xcamera.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.HottextClickReport;
import com.alterel.xcamera.analytics.event.RamUsageEvent;
import com.alterel.xcamera.analytics.event.StickerOperationReport;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.control.EffectController;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.media.MediaController;
import com.alterel.xcamera.receiver.ReceiverManager;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.GroupInviteDialog;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ImageCacheHelper;
import com.cmcm.support.base.StringUtil;

import jp.co.cyberagent.android.gpuimage.k;

public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener,
        PermissionDialog.PermissionDialogListener,
        k.a_2 {

    private LinearLayout modeBar;
    private AlphaBtn switchCameraBtn;
    private View shutterView;
    private AlphaBtn filterBtn2;
    private LinearLayout bottomBar2;
    private LinearLayout effectBar;
    private AlphaBtn effectBtn2;
    private TextView modeLabel;
    private TextView modeText;
    private RelativeLayout rootLayout;
    private ImageView cameraImage;
    private RelativeLayout topBar;
    private ImageView previewImage;
    private RelativeLayout bottomBar;
    private HorizonScrollView emotionTextListLayout;
    private RelativeLayout bottomLayout2;
    private KeyListener keyListener;
    private FrameLayout effectLayout;
    private ViewStub emojiStub;
    private ViewStub emojiStub2;
    private BeautyFragment beautyFragment;
    private FrameLayout beautyContainer;
    private TextView hintText;
    private View shutterCover;
    private StyleTextView subtitleText;
    private View emotionPanel;
    private EmotionSubtitleEditText subtitleEdit;
    private View colorPickerContainer;
    private ColorPicker colorPicker;
    private ExposureView exposureView;
    private RelativeLayout bottomPanel2;
    private int screenHeight;
    private int activeEffectId;
    private StickerInfo currentItem;
    private GroupInviteDialog filterView;
    private PermissionDialog permissionDialog;
    private EditText mappingEditText;
    // 是否已经文字编辑过
    private boolean editedByUser;
    // 当时编辑时原始字符串
    private String originalText;
    // 当前编辑的字符窜
    private String currentText;
    private EffectController effectController;
    private TextView beautyTipText;
    private TextView countdownText;
    private int panelHeight;
    private MappingFragment backgroundPanel;
    private View focusView;
    private RelativeLayout backgroundBar;
    private TextView blurTipText;
    private TextView captureText;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator beautyAnimator;
    private TextView countText;
    private ObjectAnimator hintShowAnimator;
    private ObjectAnimator blinkAnimator2;
    private RelativeLayout bottomLayout3;
    private byte emojiType;
    private LinearLayout beautyBar;
    private k gpuRenderer;
    private CameraManager cameraManager;
    private CameraRenderer cameraController2;
    private GLSurfaceView glSurfaceView;
    private AlphaBtn leftBtn;
    private AlphaBtn blurBtn;
    private AlphaBtn bottomBtnGroup;
    private AlphaBtn backBtn;
    private LinearLayout bottomLayout;
    private int selectedIndex = -1;
    private String currentMappingName = null;
    CameraHandler handler = new CameraHandler(this);
    private boolean autoFocusEnabled = true;
    // 0：拍照，1：表情，2：视频
    private int captureMode = 0;
    private boolean beautyVisible = false;
    private String emotionText = "";
    private boolean filterShown = false;
    private boolean emojiStubEnabled = false;
    private boolean hasSubtitle = false;
    private RecordState recordState = RecordState.STATE_RELEASE;
    private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };
    private boolean bottomPanelDragging = false;
    private MediaController mediaController = null;
    private long lastShortTapTime = 0L;

    interface ActionCallback {
        void onBegin();

        void onEnd();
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
        BLINK,
    }

    private enum RecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE,
    }

    /**
     * Scales the subtitle text by how much narrower the input area is than 240dp. Both operands
     * are in pixels, so the ratio has no unit. At density 3 on a 1080px-wide screen, 240dp is
     * 720px and 1080 - 360 is 720px, so the ratio is 1.0 and the dimension is used as is. A
     * narrower screen gives larger text.
     */
    private void updateSubtitleTextSize() {
        float widthDp = (float) (DensityUtil2.getScreenWidth()
                - DensityUtil2.dp2px(120.0f));
        float defaultHeight = (float) (DensityUtil2.dp2px(
                getApplicationContext(), 240.0f));
        float textSize = defaultHeight * 1.0f / widthDp
                * getResources().getDimensionPixelSize(
                        R.dimen.activity_emotiontext_input_text);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the computed pixel value is applied without a
        // second density scaling.
        subtitleEdit.setTextSize(0, textSize);
    }

    /**
     * A null key listener makes the field read-only while the text is still drawn.
     * enableSubtitleInput puts back the listener saved in keyListener, so that field must be set
     * before any call that re-enables input.
     */
    private void disableSubtitleInput() {
        subtitleEdit.setKeyListener(null);
        subtitleEdit.setCursorVisible(false);
    }

    private void enableSubtitleInput() {
        subtitleEdit.setKeyListener(keyListener);
        subtitleEdit.clearFocus();
    }

    private boolean isSubtitleEmpty() {
        return TextUtils.isEmpty(subtitleEdit.getText().toString());
    }

    /**
     * This is false whenever emotionText is empty, even if the input is also empty. An empty
     * preset therefore always counts as edited.
     */
    private boolean isSubtitleUnchanged() {
        String text = subtitleEdit.getText().toString();
        return !TextUtils.isEmpty(emotionText) && emotionText.equals(text);
    }

    /**
     * The action byte is 1 when the preset text was kept and 2 when it was changed. beautyVisible
     * is read for the report before it is reset, so these steps must stay in this order.
     */
    private void sendEmojiStat() {
        int action = isSubtitleUnchanged() ? 1 : 2;
        new HottextClickReport()
                .reportHottextClick((byte) 1, beautyVisible ? (byte) 1 : (byte) 2, (byte) action,
                        subtitleEdit.getText().toString(), colorPicker.getSelectedColor(), emojiType,
                        (byte) 1);
        beautyVisible = false;
    }

    /**
     * Only mode 0 (photo) and mode 2 (video) are handled here. A tap in mode 1 does nothing.
     */
    private void onCaptureTap() {
        if (captureMode == 0) {
            setCaptureState(CaptureState.NORMAL_PIC);
            // 隐藏美颜/模糊tips
            hideBeautyTip();
            hideBlurTip();
            hideTipPanel();
            onShutterPressed();
        } else if (captureMode == 2) {
            setCaptureState(CaptureState.NORMAL_VIDEO);

            if (!checkPermissions2() && recordState != RecordState.STATE_RELEASE) {
                setCaptureState(CaptureState.IDLE);
                return;
            }

            hideFilterPanel();
            hideControls();
            showShutter();
            // The first open panel found is closed, and recording starts from the end of the
            // shutter animation. When no panel is open it starts right away. Either way
            // startPreparing runs once per tap.
            if (beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE) {
                hideBeautyPanel();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (effectLayout != null && effectLayout.getVisibility() == View.VISIBLE) {
                hidePanel();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
                hideCaptureUi();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (emotionPanel.getVisibility() == View.VISIBLE) {
                hideEmotionInput();
                // 恢复拍摄页面
                animateShutterReset();
            } else {
                startPreparing();
                reportCaptureMode((byte) 9);
            }
        }
    }

    /**
     * An emoji sticker with a subtitle turns a release into a tap. The state is reset to IDLE
     * first because onCaptureTap sets its own state.
     */
    private void onCaptureRelease() {
        if (hasSubtitle && emojiStubEnabled) {
            setCaptureState(CaptureState.IDLE);
            onCaptureTap();
            return;
        }

        setCaptureState(CaptureState.NORMAL_VIDEO);

        if (!checkPermissions2() && recordState == RecordState.STATE_RELEASE) {
            setCaptureState(CaptureState.IDLE);
            return;
        }

        hideTipPanel();
        // Restores the shutter to full size at once, in case a press animation left it scaled
        // down.
        shutterView.setScaleX(1.0f);
        shutterView.setScaleY(1.0f);
        shutterView.invalidate();
        if (captureText != null && captureText.getVisibility() == View.VISIBLE) {
            if (captureText.getVisibility() == View.VISIBLE) {
                ConfigStore.setHasShowCaptureEmojiTip(true);
            }
            hideLongPressTip();
            if (!ConfigStore.isHasShowMakePicEmojiTip()) {
                // 防止重复弹出
                if (countText == null || countText.getVisibility() != View.VISIBLE) {
                    // The lead tip is shown instead of capturing. The 500ms delay before IDLE
                    // keeps this release from starting a capture.
                    showPicTip(getResources().getString(R.string.pic_emoji_lead_text), false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setCaptureState(CaptureState.IDLE);
                        }
                    }, 500L);
                    return;
                }
                hidePicTip();
                ConfigStore.setHasShowMakePicEmojiTip(true);
            }
        }
        // When the picture tip is visible, this release only dismisses it and marks it as shown.
        // No capture happens.
        if (countText != null && countText.getVisibility() == View.VISIBLE) {
            hidePicTip();
            ConfigStore.setHasShowMakePicEmojiTip(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCaptureState(CaptureState.IDLE);
                }
            }, 500L);
        } else {
            hideControls();
            showShutter();
            if (beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE) {
                hideBeautyPanel();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (effectLayout != null && effectLayout.getVisibility() == View.VISIBLE) {
                hidePanel();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
                hideCaptureUi();
                // 恢复拍摄页面
                animateShutterReset();
            } else if (emotionPanel.getVisibility() == View.VISIBLE) {
                hideEmotionInput();
                // 恢复拍摄页面
                animateShutterReset();
            } else {
                startPreparing();
                reportCaptureMode((byte) 9);
            }
        }
    }

    /**
     * The shutter grows back from 0.61 to 1.0 over 100ms. The end listener forces the scale to
     * exactly 1.0 and starts preparing. On Android onAnimationEnd also runs after cancel, so a
     * cancelled animation still starts preparing.
     */
    private void animateShutterReset() {
        if (this.shutterView instanceof TakeGifBtn) {
            ((TakeGifBtn) shutterView).setBoldStyle(false);
        }
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(this.shutterView, "scaleX", 0.61f, 1.0f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(this.shutterView, "scaleY", 0.61f, 1.0f);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(this.shutterView, "translationY",
                -DensityUtil2.dp2px(0.0f));
        animSet.setDuration(100L);
        animSet.play(animScaleX).with(animScaleY).with(translationY);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                shutterView.setScaleX(1.0f);
                shutterView.setScaleY(1.0f);
                startPreparing();
                reportCaptureMode((byte) 9);
            }
        });
        animSet.start();
    }

    private void updateControlVisibility() {
        blurBtn.setVisibility(View.VISIBLE);
        leftBtn.setVisibility(View.VISIBLE);
        // The filter button is shown only in photo mode. Other modes leave it hidden.
        if (captureMode == 0) {
            filterBtn2.setVisibility(View.VISIBLE);
        }
        // Switching cameras is offered only when both a front and a back camera exist.
        if (CameraHelper.getCameraCount().hasFrontCamera()
                && CameraHelper.getCameraCount().hasBackCamera()) {
            switchCameraBtn.setVisibility(View.VISIBLE);
        } else {
            switchCameraBtn.setVisibility(View.GONE);
        }
    }

    private void hideTipPanel() {
        if (effectBar.getVisibility() == View.VISIBLE) {
            effectBar.setVisibility(View.GONE);
        }
    }

    private void hideControls() {
        blurBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.GONE);
        filterBtn2.setVisibility(View.GONE);
        switchCameraBtn.setVisibility(View.GONE);
    }

    /**
     * The tip view is created and added to bottomLayout2 only once, on first use. Later calls
     * reuse it and just change its text and offset.
     */
    private void showLongPressTip(String text, boolean animation) {
        if (captureText == null) {
            captureText = new TextView(getApplicationContext());
            captureText.setBackground(getResources()
                    .getDrawable(R.drawable.bg_emoji_longclick_tip));
            captureText.setTextColor(getResources().getColor(R.color.white));
            captureText.setTextSize(16);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ABOVE, R.id.rl_mainpage_bottom_btn_group);
            lp.bottomMargin = DensityUtil2.dp2px(getApplicationContext(),
                    4.35f);
            captureText.setLayoutParams(lp);
            captureText.setPadding(DensityUtil2.dp2px(17.5f),
                    DensityUtil2.dp2px(10), DensityUtil2.dp2px(17.5f),
                    DensityUtil2.dp2px(15.15f));
            bottomLayout2.addView(captureText);
        }
        // Copies the shutter's vertical offset so the tip stays above the shutter while the
        // shutter is shifted.
        captureText.setTranslationY(shutterView.getTranslationY());
        captureText.setText(text);

        if (!animation) {
            captureText.setVisibility(View.VISIBLE);
            captureText.setAlpha(0.9f);
        } else {
            if (beautyAnimator != null) {
                beautyAnimator.cancel();
                beautyAnimator = null;
                captureText.clearAnimation();
            }
            // This fades in over 200ms, holds for 1500ms, then fades out over 200ms. With
            // auto-cancel on, a new alpha animator on captureText cancels any running alpha
            // animator on it, including an earlier fade-out.
            beautyAnimator = ObjectAnimator.ofFloat(captureText, "alpha", 0, 0.9f);
            beautyAnimator.setDuration(200);
            beautyAnimator.setAutoCancel(true);
            beautyAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    captureText.setVisibility(View.VISIBLE);
                    captureText.setAlpha(0.9f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    fadeInAnimator = ObjectAnimator.ofFloat(captureText, "alpha", 0.9f,
                            0);
                    fadeInAnimator.setDuration(200);
                    fadeInAnimator.setStartDelay(1500);
                    fadeInAnimator.setAutoCancel(true);
                    fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            captureText.setVisibility(View.GONE);
                            // Alpha goes back to 0.9 after hiding, so a later call without
                            // animation shows the tip at the expected opacity.
                            captureText.setAlpha(0.9f);
                        }
                    });
                    fadeInAnimator.start();
                }
            });
            beautyAnimator.start();
        }
    }

    private void hideLongPressTip() {
        if (captureText != null) {
            if (beautyAnimator != null) {
                beautyAnimator = null;
            }
            if (captureText.getVisibility() == View.VISIBLE) {
                captureText.clearAnimation();
                captureText.setVisibility(View.GONE);
                // Hiding leaves alpha at 1.0, while both show paths set 0.9 explicitly.
                captureText.setAlpha(1.0f);
            }
        }
    }

    private void showPicTip(String text, boolean animation) {
        if (countText == null) {
            countText = new TextView(getApplicationContext());
            countText.setBackground(getResources()
                    .getDrawable(R.drawable.bg_emoji_pic_tip));
            countText.setTextColor(getResources().getColor(R.color.white));
            countText.setTextSize(16);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The position is taken from bottomBtnGroup's on-screen location only when the view is
            // first created. Later layout changes are not tracked.
            int[] location = new int[2];
            bottomBtnGroup.getLocationOnScreen(location);
            // The tip's bottom edge sits 5.35dp above the top of the button group. With
            // screenHeight 1920, a group top at 1700 and density 3, the margin is 220 + about 16,
            // so about 236px.
            lp.bottomMargin = screenHeight - location[1] + DensityUtil2.dp2px(5.35f);
            lp.leftMargin = location[0];
            countText.setLayoutParams(lp);
            countText.setGravity(Gravity.CENTER);
            countText.setPadding(DensityUtil2.dp2px(17.5f),
                    DensityUtil2.dp2px(10), DensityUtil2.dp2px(13.7f),
                    DensityUtil2.dp2px(15.15f));

            bottomLayout2.addView(countText);
        }
        countText.setText(text);

        if (!animation) {
            countText.setVisibility(View.VISIBLE);
            countText.setAlpha(0.9f);
        } else {
            if (blinkAnimator2 != null) {
                blinkAnimator2.cancel();
                blinkAnimator2 = null;
                countText.clearAnimation();
            }
            blinkAnimator2 = ObjectAnimator.ofFloat(countText, "alpha", 0, 0.9f);
            blinkAnimator2.setDuration(200);
            blinkAnimator2.setAutoCancel(true);
            blinkAnimator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    countText.setVisibility(View.VISIBLE);
                    countText.setAlpha(0.9f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    hintShowAnimator = ObjectAnimator.ofFloat(countText, "alpha", 0.9f,
                            0);
                    hintShowAnimator.setDuration(200);
                    hintShowAnimator.setStartDelay(1500);
                    hintShowAnimator.setAutoCancel(true);
                    hintShowAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            countText.setVisibility(View.GONE);
                            countText.setAlpha(0.9f);
                        }
                    });
                    hintShowAnimator.start();
                }
            });
            blinkAnimator2.start();
        }
    }

    private void hidePicTip() {
        if (countText != null) {
            if (blinkAnimator2 != null) {
                blinkAnimator2 = null;
            }
            if (countText.getVisibility() == View.VISIBLE) {
                countText.clearAnimation();
                countText.setVisibility(View.GONE);
                countText.setAlpha(1.0f);
            }
        }
    }

    /**
     * Every visible tip is hidden in one pass, not just the first one. The result is true if any
     * tip was hidden.
     */
    private boolean dismissOverlays() {
        boolean handled = false;

        if (beautyTipText != null && beautyTipText.getVisibility() == View.VISIBLE) {
            hideBeautyTip();
            handled = true;
        }
        if (blurTipText != null && blurTipText.getVisibility() == View.VISIBLE) {
            hideBlurTip();
            handled = true;
        }
        if (countdownText != null && countdownText.getVisibility() == View.VISIBLE) {
            hideOriginEffectTip();
            handled = true;
        }

        return handled;
    }

    /**
     * Back is handled in a fixed priority order, and each step consumes the key. The order is:
     * tips, volume-capture states, active recording, the invite dialog, the audio permission
     * dialog, the lead bar, editors, panels, and only then leaving with RESULT_FIRST_USER.
     */
    @Override
    public void onBackPressed() {
        if (dismissOverlays()) {
            // 如果有浮层消失，直接返回，因为按键消费
            return;
        }

        CaptureState state = getCaptureState();
        // In these states back is treated as a short press, and the returned timestamp replaces
        // the stored one.
        if (state == CaptureState.VOL_PIC || state == CaptureState.VOL_VIDEO) {
            lastShortTapTime = handleShortPress(lastShortTapTime);
            return;
        }

        // 录制中 需要结束录制
        if ((getCaptureState() == CaptureState.VIDEO_RECORDING)) {
            stopRecording();
        }

        // After stopRecording, the key is still consumed until recordState reaches STATE_RELEASE.
        if (recordState != RecordState.STATE_RELEASE) {
            return;
        }

        if (filterView != null && filterView.isShowing()) {
            if (filterView.isShowing()) {
                filterView.dismiss();
            }
            return;
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            // Only a permission dialog tagged with RECORD_AUDIO is closed here. Other permission
            // dialogs fall through to the later steps.
            if (permissionDialog.getTagObject() != null
                    && Manifest.permission.RECORD_AUDIO
                            .equalsIgnoreCase((String) permissionDialog.getTagObject())) {
                dismissPermissionDialog();
                return;
            }
        }

        if (beautyBar != null && beautyBar.getVisibility() == View.VISIBLE) {
            hideLeadDialog();
            return;
        }

        if (dismissEditorIfShown()) {
            return;
        }

        if (beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE) {
            hideBeautyPanel();
            // 恢复拍摄页面
            restoreShutterLayout();
            return;
        }

        if (effectLayout != null && effectLayout.getVisibility() == View.VISIBLE) {
            hidePanel();
            // 恢复拍摄页面
            restoreShutterLayout();
            return;
        }

        // Closing the mapping text editor pushes the edited text back to the panel. The report
        // flag is true when the text matches the original.
        if (bottomLayout3 != null && bottomLayout3.getVisibility() == View.VISIBLE) {
            hideInputMethod();
            backgroundPanel.setMappingText(currentText, editedByUser);
            // 发送埋点
            StickerOperationReport.reportReplaceSticker(currentMappingName, currentText,
                    StringUtil.equals(currentText, originalText));
            return;
        }

        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            hideCaptureUi();
            restoreShutterLayout();
            return;
        }

        if (emotionPanel.getVisibility() == View.VISIBLE) {
            hideEmotionInput();
            // 恢复拍摄页面
            restoreShutterLayout();
            return;
        }

        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        reportCaptureMode((byte) 1);
        ReceiverManager.getInstance(getApplicationContext()).addListener(touchListener);
    }

    /**
     * This returns the timestamp the caller should keep. -1 means "tip already shown", and it
     * suppresses the tip until a new timestamp is stored.
     */
    private long handleShortPress(long lastShortTapTime) {
        leftBtn.setVisibility(View.VISIBLE);
        if (captureMode == 0) {
            filterBtn2.setVisibility(View.VISIBLE);
        }
        if (CameraHelper.getCameraCount().hasFrontCamera()
                && CameraHelper.getCameraCount().hasBackCamera()) {
            switchCameraBtn.setVisibility(View.VISIBLE);
        } else {
            switchCameraBtn.setVisibility(View.GONE);
        }

        // 按下不足500毫秒视为短按
        if (lastShortTapTime != -1L && System.currentTimeMillis() - lastShortTapTime < 500) {
            showLongPressTip(getString(R.string.emoji_too_short_tip), true);
            // 防止两次
            lastShortTapTime = -1L;
        }
        onShortPressHandled();
        return lastShortTapTime;
    }

    @Override
    public void finish() {
        if (cameraController2 != null) {
            // The camera release is handed to gpuRenderer as a Runnable. requestRender asks the
            // surface to draw a frame. This happens before super.finish().
            gpuRenderer.b(new Runnable() {
                @Override
                public void run() {
                    cameraController2.release();
                }
            });
            glSurfaceView.requestRender();
        }
        releaseBlinkSound();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Pending messages 1 and 2 and the delayed shoot task are removed before teardown so none
        // of them runs on a destroyed activity.
        handler.removeMessages(1);
        handler.removeMessages(2);
        focusView.clearAnimation();
        handler.removeCallbacks(delayedShootTask);
        // 置位为false
        ConfigStore.setIsFirstOpenApp(false);
        super.onDestroy();

        releaseResources();

        // RAM is reported 1s after resources are released, so the sample comes after the teardown.
        ImageCacheHelper.runDelayed(new Runnable() {
            @Override
            public void run() {
                RamUsageEvent.reportCurrentRam((byte) 2);
            }
        }, 1000L);
    }

    @Override
    public void onItemPreview(StickerInfo info, Sticker sticker2) {
        // The filter tag depends on the mode: "emoji_preview" in mode 1 and "normal_preview"
        // otherwise. The result decides both the sticker path and which stub is shown.
        boolean mNeedUnZip = MaterialUtil
                .matchesFilter(info, captureMode == 1 ? "emoji_preview"
                        : "normal_preview");
        hasSubtitle = FaceUtils.isEmojiSticker(sticker2);
        // A null info always takes the clearing branch, which resets activeEffectId to -1 and
        // releases the mapping.
        if (info != null && !MaterialUtil.isDynamicMaterial(info) && mNeedUnZip) {
            currentItem = info;
            applyMappingConfig(info, sticker2);
            beautyFragment.onStickerSelected();
            // Only the first applied sticker records the camera facing. Later stickers keep that
            // value until a clear resets it to -1.
            if (activeEffectId == -1) {
                activeEffectId = cameraManager.facing;
            }

            currentMappingName = info.getName();
        } else {
            currentItem = null;
            activeEffectId = -1;
            releaseMapping();
            beautyFragment.onStickerCleared();
            applyBaseSettings();
        }

        // emojiStub is visible exactly when the filter does not match. emojiStubEnabled stores the
        // opposite, and onCaptureRelease reads it.
        if (!mNeedUnZip) {
            emojiStubEnabled = false;
            emojiStub.setVisibility(View.VISIBLE);
        } else {
            emojiStubEnabled = true;
            emojiStub.setVisibility(View.GONE);
        }
        // emojiStub2 is shown only for an emoji sticker that also matched the filter. The same
        // condition makes a release act as a tap.
        if (hasSubtitle && emojiStubEnabled) {
            emojiStub2.setVisibility(View.VISIBLE);
        } else {
            emojiStub2.setVisibility(View.GONE);
        }
    }

}
