package com.alterel.xcamera.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.DynamicStickerClickReport;
import com.alterel.xcamera.analytics.event.FaceCountReport;
import com.alterel.xcamera.analytics.event.PhotoModeEvent;
import com.alterel.xcamera.analytics.event.SpecialGuideEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.cache.EffectCacheManager;
import com.alterel.xcamera.effect.render.EffectRenderer;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.prefs.LeadPrefs;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.GifView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.util.PhotoTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;

public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener,
        PermissionDialog.PermissionDialogListener, jp.co.cyberagent.android.gpuimage.k.a_2 {

    private View shutterView;
    private TakePhotoBtn takePhotoBtn;
    private TakeVideoBtn takeVideoBtn;
    private TextView timerText;
    private LinearLayout modeLayout;
    private TextView hintText;
    private RelativeLayout rootLayout;
    private TextView modeText;
    private RelativeLayout bottomLayout2;
    private FrameLayout frameOverlay;
    private FrameLayout effectLayout;
    private long launchTime;
    private ViewStub tipStub;
    private BeautyFragment beautyFragment;
    private FrameLayout beautyContainer;
    private TextView tipText;
    private View tipPanel;
    private StyleTextView styleText;
    private View emotionPanel;
    private EmotionSubtitleEditText subtitleEditText;
    private View colorPanel;
    private ColorPicker colorPicker;
    private ExposureView exposureView;
    private RelativeLayout bottomPanel2;
    private StickerInfo currentItem;
    private View topBar;
    private EditText emotionEditText;
    private boolean emotionEdited;
    private String emotionText;
    private EffectRenderer effectRenderer;
    private AnimatorSet animatorSet;
    private int modeIndex;
    private MappingFragment mappingFragment;
    private SoundPool soundPool;
    private TextView recordTimeText;
    private TextView captureText;
    private TextView countText;
    private ObjectAnimator shutterAnimator;
    private AlphaTextView gallery;
    private EditorHostFragment cameraController;
    private LinearLayout leadDialogLayout;
    // key code of the volume key that started the current shortcut
    private int bottomBarState;
    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
    private CameraRenderer cameraController2;
    private GLSurfaceView glSurfaceView;
    private RelativeLayout bottomLayout;
    private AlphaBtn backBtn;
    private AlphaBtn switchBtn;
    private TextView titleText;
    private List<b_2> currentFilters = new ArrayList<>();
    private List<b_2> backFilters = new ArrayList<>();
    private String currentMappingName = null;
    private boolean previewStarted = false;
    CameraHandler handler = new CameraHandler(this);
    private boolean filterShown = false;
    private int captureMode = 0;
    private boolean showLeadPending = false;
    private boolean shotReported = false;
    /**
     * Cleared when the picture editor is dismissed.
     */
    private boolean capturing = false;
    private int delayCount = 0;

    private RecordState recordState = RecordState.STATE_RELEASE;

    private CaptureState captureState = CaptureState.IDLE;

    /**
     * -1 until a volume short press sets it to 3.
     */
    private byte pendingMode = -1;

    // runs when the delayed-capture countdown is over
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // The countdown can outlast the conditions it started under. canCapture is checked
            // again here, and emoji mode never captures from the timer.
            if (!canCapture()) {
                cancelDelayedCapture();
            } else if (captureMode != 1) {
                onCaptureTap();
            }
        }
    };

    private long lastCaptureTime = 0L;

    private int barVisibility = View.GONE;

    private FilterPageFragment.PageListener filterPageListener = new FilterPageFragment.PageListener() {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
        }
    };

    private boolean editedByUser = false;

    private PhotoTask cameraConfig = null;

    private EditorHostFragment.EditListener guideListener = new EditorHostFragment.EditListener() {

        @Override
        public void onEditDone() {
            bottomLayout2.setVisibility(View.GONE);
            glSurfaceView.setVisibility(View.GONE);
        }

        @Override
        public void onEditCancel() {
            onPictureEditDismissed();
        }
    };

    private long lastShortTapTime = 0L;

    /**
     * Does nothing unless the activity is resumed. A non-null cameraController marks the editor as
     * open; the shutter listeners and dismissEditorIfShown test it.
     */
    public void showPictureEditor(String path, boolean deletePicture, int fromType, PictureInfo info) {
        if (isActivityResumed()) {
            Bundle args = new Bundle();
            args.putString("extra_picture_path", path);
            args.putBoolean("extra_delete_picture", deletePicture);
            args.putInt("extra_from_type", fromType);
            args.putParcelable("extra_picture_info", info);

            cameraController = new EditorHostFragment();
            cameraController.setArguments(args);
            cameraController.setListener(guideListener);
            FragmentTransaction ftx = getFragmentManager().beginTransaction();
            ftx.add(R.id.pictureEditorFragment, cameraController);
            // Allowing state loss keeps the commit from throwing if instance state was already
            // saved.
            ftx.commitAllowingStateLoss();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameOverlay.setVisibility(View.VISIBLE);
                    shutterView.setEnabled(true);
                }
            });

            // modeIndex is narrowed to a byte for the report.
            new FaceCountReport().reportFaceCount((byte) modeIndex);
            Log.d("ccx", "show picture edit");
        }
    }

    public void cancelPictureEdit() {
        if (cameraController != null) {
            cameraController.closeEditor();
        }
    }

    /**
     * The state returns to IDLE and cameraController is cleared first, so canCapture and the
     * shutter listeners accept input once the preview is back.
     */
    private void onPictureEditDismissed() {
        setCaptureState(CaptureState.IDLE);
        cameraController = null;

        if (cameraController2 != null) {
            gpuRenderer.a(new Runnable() {
                @Override
                public void run() {
                    cameraController2.unfreezeRecording();
                    cameraController2.stopEffect();
                }
            });
            applyCameraRotation();
            glSurfaceView.requestRender();
        }

        showPreviewLayout();
        initCamera(true);
        // Cleared last, after the camera has been set up again.
        capturing = false;
    }

    private void showPreviewLayout() {
        bottomLayout2.setVisibility(View.VISIBLE);
        glSurfaceView.setVisibility(View.VISIBLE);
        frameOverlay.setVisibility(View.GONE);
    }

    /**
     * Returns false only when no editor exists. If the editor does not handle back itself, it is
     * closed; either way the back press is consumed.
     */
    private boolean dismissEditorIfShown() {
        if (cameraController == null) {
            return false;
        } else if (!cameraController.onBackPressed()) {
            cancelPictureEdit();
            return true;
        } else {
            return true;
        }
    }

    /**
     * Clears the pending flag, then records the lead as shown and reports it (1, 1). The try and
     * close buttons report (2, 1) and (3, 1).
     */
    private void showRaiseBrowLead() {
        showLeadPending = false;
        // Inflated with a null root, so its layout params are supplied to addView below.
        leadDialogLayout = (LinearLayout) LayoutInflater.from(jp.co.cyberagent.a.a.a_2.a)
                .inflate(R.layout.dialog_cam3_raise_brow_layout, null);
        GifView gifView = (GifView) leadDialogLayout.findViewById(R.id.lead_dialog_gifView);
        gifView.setMovieResource(R.raw.gif_test);
        gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ((Button) leadDialogLayout.findViewById(R.id.lead_dialog_try_btn))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRaiseBrowLead();
                new SpecialGuideEvent().report(2, 1);
                Intent intent = new Intent(ActivityCamera3.this, ActivityGallery.class);
                intent.putExtra("OPEN_FROM_LEAD", true);
                // Passes the mapping item selected at the time of the tap to the gallery.
                intent.putExtra("MAPPING_SELECT_ITEM", mappingFragment.getSelectedItem());
                startActivity(intent);
            }
        });
        ((ImageView) leadDialogLayout.findViewById(R.id.lead_dialog_close_btn))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRaiseBrowLead();
                new SpecialGuideEvent().report(3, 1);
            }
        });
        rootLayout.addView(leadDialogLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        LeadPrefs.markRaiseBrowLeadShown();
        new SpecialGuideEvent().report(1, 1);
    }

    private void hideRaiseBrowLead() {
        // Only a visible dialog is removed. Calling this again after removal does nothing.
        if (leadDialogLayout != null && leadDialogLayout.getVisibility() == View.VISIBLE) {
            leadDialogLayout.setVisibility(View.GONE);
            rootLayout.removeView(leadDialogLayout);
        }
    }

    // reported only once, with the time since launchTime
    private void reportShutter(boolean video) {
        if (!shotReported) {
            // The elapsed milliseconds are cast to int. Video is sent as 1 and photo as 2. Beauty
            // is sent as 1 when its level is non-zero and 2 when it is zero.
            new PhotoModeEvent().report((int) (System.currentTimeMillis() - launchTime),
                    video ? (byte) 1 : (byte) 2,
                    ConfigStore.getBeautyLevel() != 0.0F ? (byte) 1 : (byte) 2);
            shotReported = true;
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // A long press proceeds only when all of these hold: emoji mode (captureMode 1),
                // capture possible, the same key that went down, and no recording in progress. An
                // item matching hasSixInCode also blocks it.
                if (currentItem != null && MaterialUtil.hasSixInCode(currentItem) || captureMode != 1
                        || !canCapture() || bottomBarState != keyCode
                        || recordState != RecordState.STATE_RELEASE) {
                    break;
                }
                // The state becomes VOL_VIDEO before the tip checks. Each branch that only shows
                // or hides a tip returns to IDLE after 500 ms, so the next key-down is accepted
                // again.
                setCaptureState(CaptureState.VOL_VIDEO);

                if (checkPermissions2() && recordState == RecordState.STATE_RELEASE) {
                    hideTipPanel();
                    if (captureText != null && captureText.getVisibility() == View.VISIBLE) {
                        if (captureText.getVisibility() == View.VISIBLE) {
                            ConfigStore.setHasShowCaptureEmojiTip(true);
                        }
                        hideLongPressTip();
                        if (!ConfigStore.isHasShowMakePicEmojiTip()) {
                            if (countText == null || countText.getVisibility() != View.VISIBLE) {
                                showPicTip(getResources().getString(R.string.pic_emoji_lead_text), false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCaptureState(CaptureState.IDLE);
                                    }
                                }, 500L);
                                flag = true;
                                break;
                            }
                            hidePicTip();
                            ConfigStore.setHasShowMakePicEmojiTip(true);
                        }
                    }

                    if (countText != null && countText.getVisibility() == View.VISIBLE) {
                        // A showing count tip is dismissed in place of capturing, and is marked as
                        // seen.
                        hidePicTip();
                        ConfigStore.setHasShowMakePicEmojiTip(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCaptureState(CaptureState.IDLE);
                            }
                        }, 500L);
                        flag = true;
                        break;
                    }

                    hideControls();
                    showShutter();

                    // an open panel is closed instead of starting a capture
                    if (beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE) {
                        hideBeautyPanel();
                        animateShutterReset();
                        break;
                    }

                    if (effectLayout != null && effectLayout.getVisibility() == View.VISIBLE) {
                        hidePanel();
                        animateShutterReset();
                        break;
                    }

                    if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
                        hideCaptureUi();
                        animateShutterReset();
                        break;
                    }

                    if (emotionPanel.getVisibility() == View.VISIBLE) {
                        hideEmotionInput();
                        animateShutterReset();
                        break;
                    }

                    // Reached only when no panel was open.
                    startPreparing();
                    performAction((byte) 9);
                }
                break;
            default:
                break;
        }

        return flag;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys are consumed by default so the system volume does not change. They go to
        // super only when the item matches hasSixInCode or capture is impossible.
        boolean flag = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (currentItem != null && MaterialUtil.hasSixInCode(currentItem)) {
                    flag = super.onKeyUp(keyCode, event);
                    break;
                }
                if (getCaptureState() != CaptureState.IDLE) {
                    if (!canCapture()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCaptureState(CaptureState.IDLE);
                            }
                        }, 500L);
                        flag = super.onKeyUp(keyCode, event);
                        break;
                    }

                    // Still VOL_PIC at key-up means no long press promoted the state to VOL_VIDEO,
                    // so this release counts as a short press.
                    if (getCaptureState() == CaptureState.VOL_PIC) {
                        pendingMode = 3;
                        setCaptureState(CaptureState.IDLE);
                        // A countdown is used only outside emoji mode and when the delay is
                        // positive. A delay of 3 s posts captureTask 3000 ms later. Mode 2 sets
                        // DELAY_VIDEO and mode 0 sets DELAY_PIC; any other mode leaves the state
                        // IDLE.
                        if (captureMode != 1 && ConfigStore.getTakePhotoDelaySecond() > 0) {
                            if (captureMode == 2) {
                                setCaptureState(CaptureState.DELAY_VIDEO);
                            } else if (captureMode == 0) {
                                setCaptureState(CaptureState.DELAY_PIC);
                            }
                            startCountdown();
                            hideTipPanel();
                            setScrollDisabled(true);
                            takePhotoBtn.setEnabled(false);
                            handler.postDelayed(captureTask, ConfigStore.getTakePhotoDelaySecond() * 1000);
                            break;
                        }
                        onCaptureTap();
                        break;
                    }

                    // After a long-press shortcut, handleShortPress runs 300 ms after release, and
                    // its result becomes the new lastShortTapTime.
                    if (getCaptureState() == CaptureState.VOL_VIDEO) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastShortTapTime = handleShortPress(lastShortTapTime);
                            }
                        }, 300L);
                    }
                }
                break;
            default:
                flag = super.onKeyUp(keyCode, event);
                break;
        }

        return flag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Runs on every volume key-down, including those later handed to super.
                dismissOverlays();
                // Key-downs arriving in any state other than IDLE are consumed and ignored. This
                // includes repeats while the key is held, since the state is then VOL_PIC.
                if (getCaptureState() == CaptureState.IDLE) {
                    if (!canCapture()) {
                        flag = super.onKeyDown(keyCode, event);
                        break;
                    }

                    if (currentItem != null && MaterialUtil.hasSixInCode(currentItem)) {
                        flag = super.onKeyDown(keyCode, event);
                        break;
                    }
                    // While a recording is in progress, the key is consumed without capturing, and
                    // the state is forced back to IDLE after 500 ms.
                    if (recordState != RecordState.STATE_RELEASE) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCaptureState(CaptureState.IDLE);
                            }
                        }, 500L);
                        break;
                    }

                    setCaptureState(CaptureState.VOL_PIC);
                    // Remembers which volume key began the shortcut. onKeyLongPress ignores a long
                    // press from the other key.
                    this.bottomBarState = keyCode;
                    // Only the first key-down starts tracking, so the framework can deliver
                    // onKeyLongPress for a held volume key; auto-repeat events do not restart it.
                    if (event.getRepeatCount() == 0) {
                        event.startTracking();
                    }
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    /**
     * Capture needs a resumed activity and no visible picture editor fragment.
     */
    private boolean canCapture() {
        return isActivityResumed()
                && (cameraController == null || !cameraController.isVisible());
    }

    private void setCaptureState(CaptureState state) {
        this.captureState = state;
    }

    private CaptureState getCaptureState() {
        return this.captureState;
    }

    /**
     * Holds the activity weakly. Messages handled after the activity has been collected are
     * dropped.
     */
    static class CameraHandler extends Handler {
        WeakReference<ActivityCamera3> activityRef;

        CameraHandler(ActivityCamera3 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityCamera3 activity = activityRef.get();
            if (activity != null) {
                // Payload rules per code: 1 reads arg1. 3 reads "filterName" and "groupName" from
                // the data bundle. 819 reads "CONTENT". 1092 needs a Long in obj. 1639 needs a
                // CaptureParams in obj.
                switch (msg.what) {
                    case 1:
                        activity.refreshBottomBar(msg.arg1);
                        break;
                    case 2:
                        activity.previewStarted = true;
                        break;
                    case 3:
                        activity.onFilterSelected((String) msg.getData().get("filterName"),
                                (String) msg.getData().get("groupName"));
                        break;
                    case 9:
                        EffectCacheManager.getInstance().clear();
                        break;
                    case 819:
                        activity.showBlackCornerToast(msg.getData().getString("CONTENT"));
                        break;
                    case 820:
                        // Mode-switch messages are ignored while isModeLocked returns true.
                        if (!activity.isModeLocked()) {
                            activity.switchToPhotoMode();
                            DynamicStickerClickReport.src = 1;
                        }
                        break;
                    case 821:
                        if (!activity.isModeLocked()) {
                            activity.switchToEmojiMode();
                            DynamicStickerClickReport.src = 2;
                        }
                        break;
                    case 822:
                        if (!activity.isModeLocked()) {
                            activity.switchToVideoMode();
                        }
                        break;
                    case 1092:
                        activity.showRecordTime(((Long) msg.obj).longValue());
                        break;
                    case 1365:
                        activity.initCameraAfterStart();
                        break;
                    case 1638:
                        activity.resetCaptureUi();
                        break;
                    case 1639:
                        CaptureParams picParams = (CaptureParams) msg.obj;
                        activity.showPreviewMask(picParams.focusX, picParams.count, picParams.flipped,
                                picParams.flipped2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    interface CaptureCallback {
        void onBegin();

        void onEnd();
    }

    /**
     * Every entry point shares lastCaptureTime with the other shutter listeners, so a tap on one
     * blocks the others for 500 ms.
     */
    private class GifButtonListener implements TakeGifBtn.TakeGifListener {
        @Override
        public void onClick() {
            // ignore taps within 500 ms of the previous one
            if (System.currentTimeMillis() - lastCaptureTime < 500L) {
                // An ignored tap also restarts the 500 ms window. Taps kept closer than that never
                // get through.
                lastCaptureTime = System.currentTimeMillis();
                return;
            }
            lastCaptureTime = System.currentTimeMillis();

            if (!canCapture()) {
                return;
            }
            if (getCaptureState() != CaptureState.IDLE) {
                return;
            }
            dismissOverlays();
            if (captureMode == 1) {
                // In emoji mode a plain tap never captures; it shows the lead or the long-press
                // tip instead.
                if (handleEmojiLead()) {
                    return;
                }
                showLongPressTip(getString(R.string.emoji_long_click_tip), true);
            }
        }

        @Override
        public void onLongPressStart() {
            // Long presses are ignored while the picture editor exists.
            if (cameraController != null) {
                return;
            }
            if (System.currentTimeMillis() - lastCaptureTime < 500L) {
                lastCaptureTime = System.currentTimeMillis();
                return;
            }
            lastCaptureTime = System.currentTimeMillis();

            if (getCaptureState() != CaptureState.IDLE) {
                return;
            }
            dismissOverlays();
            if (captureMode == 1) {
                onCaptureRelease();
            }
        }

        @Override
        public void onLongPressEnd() {
            // Only emoji mode records on long press, so only emoji mode stops on release or
            // cancel.
            if (captureMode == 1) {
                updateControlVisibility();
                stopCapture();
            }
        }

        @Override
        public void onLongPressCancel() {
            if (captureMode == 1) {
                stopCapture();
            }
        }
    }

    /**
     * Fields are passed to showPreviewMask in declaration order.
     */
    static class CaptureParams {
        public int focusX;
        public int count;
        public boolean flipped;
        public boolean flipped2;
    }

    class VideoShutterListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (cameraController != null) {
                return;
            }

            if (System.currentTimeMillis() - lastCaptureTime < 500L) {
                lastCaptureTime = System.currentTimeMillis();
                return;
            }
            lastCaptureTime = System.currentTimeMillis();

            // Accepts IDLE, which starts a capture, and VIDEO_RECORDING, where a tap resets
            // takeVideoBtn.
            if (getCaptureState() != CaptureState.IDLE
                    && getCaptureState() != CaptureState.VIDEO_RECORDING) {
                return;
            }
            dismissOverlays();
            if (getCaptureState() == CaptureState.VIDEO_RECORDING) {
                takeVideoBtn.reset();
            } else {
                if (captureMode != 1 && ConfigStore.getTakePhotoDelaySecond() > 0) {
                    if (captureMode == 2) {
                        setCaptureState(CaptureState.DELAY_VIDEO);
                    } else if (captureMode == 0) {
                        setCaptureState(CaptureState.DELAY_PIC);
                    }
                    startCountdown();
                    hideTipPanel();
                    setScrollDisabled(true);
                    // The shutter is disabled and scrolling is blocked for the whole countdown.
                    takePhotoBtn.setEnabled(false);
                    handler.postDelayed(captureTask, ConfigStore.getTakePhotoDelaySecond() * 1000);
                    return;
                }
                onCaptureRelease();
            }
        }
    }

    class PhotoShutterListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastCaptureTime < 500L) {
                lastCaptureTime = System.currentTimeMillis();
                return;
            }
            lastCaptureTime = System.currentTimeMillis();

            if (!canCapture() || getCaptureState() != CaptureState.IDLE) {
                return;
            }
            dismissOverlays();

            if (captureMode != 1 && ConfigStore.getTakePhotoDelaySecond() > 0) {
                if (captureMode == 2) {
                    setCaptureState(CaptureState.DELAY_VIDEO);
                } else if (captureMode == 0) {
                    setCaptureState(CaptureState.DELAY_PIC);
                }
                startCountdown();
                hideTipPanel();
                setScrollDisabled(true);
                takePhotoBtn.setEnabled(false);
                handler.postDelayed(captureTask, ConfigStore.getTakePhotoDelaySecond() * 1000);
                return;
            }

            // In emoji mode the long-press tip is shown and onCaptureTap still runs, unless
            // handleEmojiLead returns true.
            if (captureMode == 1) {
                if (handleEmojiLead()) {
                    return;
                }
                showLongPressTip(getString(R.string.emoji_long_click_tip), true);
            }
            onCaptureTap();
        }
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
}
