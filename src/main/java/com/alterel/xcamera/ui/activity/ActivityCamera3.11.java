package com.alterel.xcamera.ui.activity;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.MainPageClickEvent;
import com.alterel.xcamera.analytics.event.PhotoModeEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.camera.FrameSizeTable;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.ExposureView;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.ui.widget.TakeGifBtn;
import com.alterel.xcamera.ui.widget.TakePhotoBtn;
import com.alterel.xcamera.ui.widget.TakeVideoBtn;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ViewStyleUtils;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;


public class ActivityCamera3 extends BaseCameraActivity implements
        View.OnClickListener,
        View.OnLayoutChangeListener,
        CameraManager.FocusCallback,
        FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener, EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener, PermissionDialog.PermissionDialogListener,
        jp.co.cyberagent.android.gpuimage.k.a_2 {

    private List<b_2> filterList = new ArrayList<>();
    private List<b_2> backFilters = new ArrayList<>();
    /**
     * This starts at -1 and is passed unchanged to the FrameSizeTable lookups.
     */
    private int selectedIndex = -1;

    /**
     * onDisplayFlagsChanged restyles these views according to the status bar flag.
     */
    private static int[] imageIdsToToggle = {
            R.id.img_setting,
            R.id.img_ratio,
            R.id.img_switch_camera,
            R.id.bg_blur,
    };

    private RelativeLayout topBar;
    private AlphaTextView flashText;
    private AlphaBtn backBtn;
    private StyleTextView subtitleText;
    private TextView titleText;

    private TakePhotoBtn takePhotoBtn;
    private TakeGifBtn takeGifBtn;
    private TakeVideoBtn takeVideoBtn;
    private View shutterView;


    private FrameLayout beautyContainer;
    private BeautyFragment beautyFragment;
    private FilterPageFragment filterController;
    private AlphaBtn blurBtn;

    private int screenHeight;
    boolean isFrontCamera;
    private AlphaBtn keyboardToggleBtn;
    private AlphaBtn cornerBtn;
    private TextView beautyTipText, blackCornerToast;

    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
    private CameraManager cameraManager;

    private View focusView;
    private View colorPickerContainer;
    private ColorPicker colorPicker;
    private ExposureView exposureView;
    boolean lightOn = false;

    CameraHandler handler = new CameraHandler(this);

    static class CaptureParams {
        public int count;
        public int focusX;
        public boolean flipped, flipped2;
    }

    private int captureMode = 0;  // 0 : Photo, 1 : emotion, 2 : video

    private RelativeLayout rootLayout,
            bottomPanel2, bottomLayout2, bottomLayout3;
    private View emotionPanel;
    private EmotionSubtitleEditText subtitleEdit;
    private String emotionText = "";
    private String emotionTag;
    private MappingFragment backgroundPanel;
    private BlackCornerFilter blackCornerFilter;

    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();
    private EmotionTextFragment emotionFragment;
    private MappingFilterGroup beautyParams;

    private byte keyboardCloseType;

    private void startRecording(final int width, final int height, final ActionListener actionListener) {
        // Recorder setup runs on its own thread, and the UI-side callbacks switch back through
        // runOnUiThread or the handler. actionListener.onStart2 is called only when the recorder
        // starts, and onStop2 is called on every failure path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraConfig = new PhotoTask(new PhotoTask.RecorderCallback() {
                    long startTime;

                    @Override
                    public void onRecordStart() {
                        startTime = System.currentTimeMillis();
                        // If the capture state was already back to IDLE when recording actually
                        // started, the recording is abandoned 100 ms later.
                        if (getCaptureState() == CaptureState.IDLE) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateControlVisibility();
                                    stopCapture();
                                    cancelPreparing();
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onRecordFinish(CameraUtil cameraUtil) {
                        if (isResumed()) {
                            long time = System.currentTimeMillis() - startTime;
                            if (captureMode == 1) {
                                //emotion
                                if (time > 0 && time < 500) {
                                    showLongPressTip(getString(R.string.emoji_too_short_tip), true);
                                } else if (time > 500) {
                                    fillPictureParams();
                                    EmotionEditorActivity.startEditor(ActivityCamera3.this, cameraUtil, getOrientation(), subtitleEdit.getText().toString(),
                                            1, colorPicker.getSelectedColor(), emotionText, captureInfo);

                                    savePictureParams(5);
                                    subtitleEdit.setText("");
                                }
                            } else {
                                //photo or video
                                if (time < 1000) {
                                    cameraUtil.save();
                                    setCaptureState(CaptureState.NORMAL_PIC);
                                    freezeAndTakePicture();
                                } else {

                                    VideoEditorActivity2.launch(ActivityCamera3.this, cameraUtil, 1, getOrientation(), captureInfo);
                                    fillPictureParams();
                                    savePictureParams(2);
                                }
                            }
                        }
                    }

                    @Override
                    public void onRecordStopped() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopCapture();
                            }
                        });
                    }

                    @Override
                    public void onRecordError(int code, String info, String url) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopCapture();
                            }
                        });

                        // The failure is also reported through the handler, with the message text
                        // stored under the key CONTENT.
                        Message msg = Message.obtain();
                        msg.what = 819;
                        Bundle bundle = new Bundle();
                        bundle.putString("CONTENT", "录制视频失败");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onRecordReset() {
                        // The capture state returns to IDLE half a second after the reset.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setCaptureState(CaptureState.IDLE);
                            }
                        }, 500);
                    }
                });

                String outputName = AppDirs.getPath();
                String outputPath = AppDirs.getPath();

                // If either path is empty, the method stops before any recorder starts, and
                // cameraConfig, already assigned above, is cleared again.
                if (TextUtils.isEmpty(outputName) || TextUtils.isEmpty(outputPath)) {
                    cameraConfig = null;
                    actionListener.onStop2();
                    return;
                }
                // The third argument is 256 * 1024 * 1024 = 268,435,456.
                CameraUtil cameraUtil = new CameraUtil(width, height, 256 * 1024 * 1024, outputName, null, outputPath);
                if (cameraConfig.start(cameraUtil)) {
                    // Each callback forwards to the recorder only while cameraConfig and its
                    // renderer exist, because stopRecording or the teardown below can clear
                    // cameraConfig between frames.
                    filterConfig = new jp.co.cyberagent.android.gpuimage.k.f() {

                        @Override
                        public void a(EGLContext eglContext) {
                            if (cameraConfig != null && cameraConfig.getRenderer() != null) {
                                cameraConfig.getRenderer().a(eglContext);
                            }
                        }

                        @Override
                        public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer texBuffer,
                                jp.co.cyberagent.android.gpuimage.b.a_2 matrix) {
                            if (cameraConfig != null && cameraConfig.getRenderer() != null) {
                                cameraConfig.getRenderer().a(textureId, cubeBuffer, texBuffer, matrix);
                            }
                        }

                        @Override
                        public void a() {
                            if (cameraConfig != null && cameraConfig.getRenderer() != null) {
                                cameraConfig.getRenderer().a();
                            }

                            // Teardown is posted to the handler rather than run on the calling
                            // thread. stop comes before release, and recordState returns to
                            // STATE_RELEASE last, after clearFrameCallback has reset the frame
                            // size.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraConfig != null) {
                                        cameraConfig.stop();
                                        cameraConfig.release();
                                        cameraConfig = null;
                                    }
                                    if (shutterView instanceof TakeVideoBtn) {
                                        takeVideoBtn.setProgress(0);
                                    } else if (shutterView instanceof TakeGifBtn) {
                                        takeGifBtn.setProgress(0);
                                    }

                                    shutterView.setEnabled(true);

                                    if (lightOn) {
                                        cameraManager.setTorch(false);
                                    }
                                    clearFrameCallback();
                                    recordState = RecordState.STATE_RELEASE;
                                }
                            });
                        }
                    };

                    actionListener.onStart2();
                } else {
                    cameraConfig = null;
                    actionListener.onStop2();
                }
            }
        }).start();
    }

    private void stopRecording() {
        if (cameraConfig != null) {
            // Unlike the finish path, which calls stop, this path cancels the recording before
            // releasing it.
            cameraConfig.cancel();
            cameraConfig.release();
            cameraConfig = null;
        }
        // This also winds back the prepare or recording state; see cancelPreparing.
        cancelPreparing();

        resetShutterUi();
    }


    interface ActionListener {
        void onStart2();

        void onStop2();
    }

    /**
     * These three helpers differ only in which FrameSizeTable value they use. Each does nothing
     * when the camera is closed or has no preview size. clearFrameCallback passes no listener, so
     * nothing is notified when its size change completes.
     */
    private void applyMaxSize(final jp.co.cyberagent.android.gpuimage.k.c listener) {
        if (cameraManager.isOpen()) {
            Camera.Size outputSize = cameraManager.getPreviewSize();
            if (outputSize != null) {
                int fixedWidth = jp.co.cyberagent.android.gpuimage.k.a(cameraManager.getCameraId(), outputSize.width, outputSize.height,
                        FrameSizeTable.getMaxSize(selectedIndex));
                gpuRenderer.a(fixedWidth, listener);
            }
        }
    }

    private void applyFrameWidth(final jp.co.cyberagent.android.gpuimage.k.c listener) {
        if (cameraManager.isOpen()) {
            Camera.Size outputSize = cameraManager.getPreviewSize();
            if (outputSize != null) {
                int fixedWidth = jp.co.cyberagent.android.gpuimage.k.a(cameraManager.getCameraId(), outputSize.width, outputSize.height,
                        FrameSizeTable.getWidth(selectedIndex));
                gpuRenderer.a(fixedWidth, listener);
            }
        }
    }

    private void clearFrameCallback() {
        if (cameraManager.isOpen()) {
            Camera.Size outputSize = cameraManager.getPreviewSize();
            if (outputSize != null) {
                int fixedHeight = jp.co.cyberagent.android.gpuimage.k.a(cameraManager.getCameraId(), outputSize.width, outputSize.height,
                        FrameSizeTable.getHeight(selectedIndex));
                gpuRenderer.a(fixedHeight, null);
            }
        }
    }

    private int[] measureView(View v) {
        // UNSPECIFIED lets the view report its natural size. The result is {width, height}.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    private void reportCaptureMode(byte selectMode) {
        // captureMode 0 reports 1, captureMode 2 reports 4, and any other mode, including 1,
        // reports 2.
        byte fromType = 2;
        if (captureMode == 0) {
            fromType = 1;
        } else if (captureMode == 2) {
            fromType = 4;
        }

        MainPageClickEvent.reportMainPageClick(fromType, selectMode);
    }

    private void applyPendingMode() {
        // -1 means no mode is pending and is reported as 1. The field is reset after reporting so
        // each choice is sent only once.
        if (pendingMode == -1) {
            pendingMode = 1;
        }
        new PhotoModeEvent().reportPhotoMode(pendingMode);
        pendingMode = -1;

    }

    @Override
    protected void onDisplayFlagsChanged(boolean isStatusLight, boolean isNavLight) {
        if (isStatusLight) {
            ViewStyleUtils.setLightStyleByActivity(this, imageIdsToToggle, true);
        } else {
            ViewStyleUtils.setLightStyleByActivity(this, imageIdsToToggle, false);
        }

        if (isNavLight) {
            ViewStyleUtils.setLightStyleByActivity(this, bottomBarIds, true);
        } else {
            ViewStyleUtils.setLightStyleByActivity(this, bottomBarIds, false);
        }
        int gc = isNavLight ? Color.parseColor("#FFFFFF") : Color.parseColor("#80FFFFFF");
        int bc = isNavLight ? getResources().getColor(R.color.bottom_bar_background_gray) : getResources().getColor(R.color.black_translucence);
        if (backgroundPanel != null) backgroundPanel.setBackgroundColor(bc);
        if (filterController != null) filterController.setCornerColor(gc);
        if (beautyFragment != null) beautyFragment.setContainerColor(gc);

        // The main page background is used only when both the status bar and the navigation bar
        // are dark; otherwise the container turns white.
        if (!isStatusLight && !isNavLight) {
            ViewStyleUtils.setBackgroundColorById(this, R.id.content_container, getResources().getColor(R.color.main_page_background));
        } else {
            ViewStyleUtils.setBackgroundColorById(this, R.id.content_container, getResources().getColor(R.color.white));
        }

        if (bottomPanel2.getVisibility() == View.VISIBLE && isNavLight) {
            takePhotoBtn.setLightStyle(false);
        }
        if (beautyContainer.getVisibility() == View.VISIBLE && !isNavLight) {
            takePhotoBtn.setLightOutCircleColor(Color.parseColor("#2C2C2C"));
        }

        // The base class runs after the local restyling is done.
        super.onDisplayFlagsChanged(isStatusLight, isNavLight);
    }

    int cameraIndex;

    private void updateKeyboardState() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int index = r.height();
        // The first call only records the visible height as a baseline and leaves isFrontCamera
        // alone. Later calls change the flag only when the height differs from the one last
        // recorded.
        if (cameraIndex == 0) {
            cameraIndex = index;
        } else {
            if (cameraIndex != index) {
                cameraIndex = index;
                // isFrontCamera becomes true when the visible frame is shorter than two thirds of
                // screenHeight, and false otherwise. The integer division runs first. With
                // screenHeight 1920 the limit is 1920 / 3 * 2 = 1280, so a visible height of 1100
                // sets it true and 1800 sets it false.
                isFrontCamera = cameraIndex < screenHeight / 3 * 2;
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // handle keyboard
        updateKeyboardState();

        // While bottomLayout3 is visible, the rest of the layout handling is skipped, but only
        // after the keyboard state has been updated.
        if (bottomLayout3 != null && bottomLayout3.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isFrontCamera) {
            if (subtitleEdit != null && subtitleEdit.getVisibility() == View.VISIBLE) {
                subtitleEdit.setCursorVisible(true);
                if (colorPickerContainer.getVisibility() != View.VISIBLE) {
                    colorPickerContainer.setVisibility(View.VISIBLE);
                    colorPickerContainer.animate().alpha(1).setDuration(200).start();
                }
                if (colorPicker.getVisibility() != View.VISIBLE) {
                    colorPicker.setVisibility(View.VISIBLE);
                }
                // The selected color is reapplied 10 ms later, once the picker is visible. The
                // cornerBtn == null check keeps repeated layout passes from adding a second
                // button.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (colorPicker.getSelectedColor() != null) {
                            colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                        }
                        if (captureMode == 1 && cornerBtn == null) {
                            showKeyboardButton();
                        }
                    }
                }, 10);

            }
            // Both delayed checks read isFrontCamera again when they run, so a change during the
            // 300 ms delay cancels the action.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFrontCamera) {
                        hideKeyboardToggle();
                    }
                }
            }, 300);

        } else {
            if (captureMode == 1) {
                //emotion mode
                if (cornerBtn != null) {
                    rootLayout.removeView(cornerBtn);
                    cornerBtn = null;
                }
                if (subtitleEdit != null) {
                    if (subtitleEdit.getVisibility() == View.VISIBLE) {
                        subtitleEdit.setCursorVisible(false);
                        subtitleEdit.clearFocus();
                    }

                    // The input is closed only when it is empty and the emotion panel is hidden,
                    // so typed text survives the keyboard closing.
                    if (subtitleEdit.getText() != null && subtitleEdit.getText().length() == 0) {
                        if (emotionPanel != null && emotionPanel.getVisibility() != View.VISIBLE) {
                            disableSubtitleInput();
                        }
                    }
                }

                if (emotionPanel != null && emotionPanel.getVisibility() != View.VISIBLE) {
                    if (colorPickerContainer != null && colorPickerContainer.getVisibility() == View.VISIBLE) {
                        focusView.setVisibility(View.VISIBLE);
                        colorPickerContainer.setVisibility(View.GONE);
                        colorPicker.setVisibility(View.GONE);
                    }
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFrontCamera) {
                            if (emotionPanel.getVisibility() == View.VISIBLE) {
                                showKeyboardToggle();
                            }
                        }
                    }
                }, 300);
            }
        }
    }

    // Adds the button above the soft keyboard that hides it and opens the hot text panel
    private void showKeyboardButton() {
        focusView.setVisibility(View.GONE);
        cornerBtn = new AlphaBtn(this);
        cornerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // keyboardCloseType records that the keyboard was closed from this button, and it
                // is set before the keyboard is hidden.
                keyboardCloseType = 2;
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
                }
                rootLayout.removeView(cornerBtn);
                showHotTextPanel();
                showKeyboardToggle();
            }
        });
        cornerBtn.setImageResource(R.drawable.ic_emotion_hottext_with_keyboard);
        updateKeyboardState();
        // This is the distance from the bottom of the visible frame to the bottom of the screen,
        // for example 1920 - 1100 = 820 px, and the button sits 10 dp above it.
        // updateKeyboardState runs just before so cameraIndex is current.
        int keyboardHeight = screenHeight - cameraIndex;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dp2px(32.0F),
                DensityUtil2.dp2px(32.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.rightMargin = DensityUtil2.dp2px(10.0F);
        params.bottomMargin = keyboardHeight + DensityUtil2.dp2px(10.0F);
        cornerBtn.setLayoutParams(params);
        rootLayout.addView(cornerBtn);
    }

    // Adds the button above the emotion text tabs that brings the soft keyboard back
    private void showKeyboardToggle() {
        // A new toggle is built only when none exists or the current one is hidden, so repeated
        // calls do not stack buttons.
        if (keyboardToggleBtn == null || keyboardToggleBtn.getVisibility() != View.VISIBLE) {
            keyboardToggleBtn = new AlphaBtn(this);
            keyboardToggleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboardToggle();
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    // Focus returns to the subtitle input with the cursor placed after its last
                    // character.
                    subtitleEdit.requestFocus();
                    subtitleEdit.setSelection(subtitleEdit.getText().length());
                }
            });
            keyboardToggleBtn.setImageResource(R.drawable.ic_keyboard);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dp2px(32.0F),
                    DensityUtil2.dp2px(32.0F));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ABOVE, R.id.mainpage_emotionText_tab_layout);
            params.rightMargin = DensityUtil2.dp2px(10.0F);
            params.bottomMargin = DensityUtil2.dp2px(10.0F);
            keyboardToggleBtn.setLayoutParams(params);
            bottomLayout2.addView(keyboardToggleBtn);
        }
    }

    private void hideKeyboardToggle() {
        // Clearing the field lets the next showKeyboardToggle build a fresh button.
        if (keyboardToggleBtn != null) {
            bottomLayout2.removeView(keyboardToggleBtn);
            keyboardToggleBtn = null;
        }
    }


    private RecordState recordState = RecordState.STATE_RELEASE;

    private enum RecordState {
        STATE_PREPARE, STATE_RECORDING, STATE_RELEASE
    }

    private enum CaptureState {
        IDLE, NORMAL_PIC, NORMAL_VIDEO, DELAY_PIC, DELAY_VIDEO,
        VIDEO_RECORDING, VOL_PIC, VOL_VIDEO, TOUCH_PIC, TOUCH_VIDEO, TAKE_EMOJI, BLINK
    }

    private CaptureState captureState = CaptureState.IDLE;

    private Runnable hideTopToastRunnable = new Runnable() {
        @Override
        public void run() {
            hideTopToast();
        }
    };

    private boolean editedByUser;

    private byte pendingMode = -1;
    private PhotoTask cameraConfig;
    private boolean isBusy = false;

    private boolean emotionInit = false;


    private void startPreparing() {
        // Only a released recorder can start preparing. Repeated calls while preparing or
        // recording return without touching the frame size.
        if (recordState == RecordState.STATE_RELEASE) {
            recordState = RecordState.STATE_PREPARE;
        } else {
            return;
        }

        applyFrameWidth(new jp.co.cyberagent.android.gpuimage.k.c() {
            @Override
            public void a(int width, int height) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The size change completes asynchronously, so the state is checked again
                        // on the handler. If cancelPreparing ran in the meantime, the state is no
                        // longer STATE_PREPARE and no recording animation starts.
                        if (RecordState.STATE_PREPARE == recordState) {
                            if (captureMode == 2) {
                                takeVideoBtn.startAnimations();
                            } else if (captureMode == 1) {
                                takeGifBtn.startRecording();
                            }
                        }
                    }
                });
            }
        });
    }

    private void cancelPreparing() {
        // Leaving STATE_PREPARE releases at once but delays the switch to IDLE by 500 ms. While
        // recording, readback resumes and filterConfig is dropped so frames stop reaching the
        // recorder. In STATE_RELEASE nothing happens.
        if (recordState == RecordState.STATE_PREPARE) {
            recordState = RecordState.STATE_RELEASE;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCaptureState(CaptureState.IDLE);
                }
            }, 500);
        } else if (recordState == RecordState.STATE_RECORDING) {
            cameraController2.resumeReadback();
            filterConfig = null;
        }
    }

    private CameraRenderer cameraController2;
    private TextView countdownText;
    private ObjectAnimator blinkAnimator;
    private ObjectAnimator toastAnimator;

    private void pauseRecordingView() {
        if (beautyParams != null) {
            beautyParams.pause();
        }
    }

    private void resumeRecordingView() {
        if (beautyParams != null) {
            beautyParams.resume();
        }
    }

    private jp.co.cyberagent.android.gpuimage.k.f filterConfig;

    private boolean isLocked;

    private void pauseVideo() {
        // isLocked is set only when there are back filters, so resumeVideoIfPaused stops
        // animations only after a matching pause.
        if (!backFilters.isEmpty()) {
            isLocked = true;
            cameraController2.startAnimations();
        }
    }

    private void resumeVideo() {
        cameraController2.refreshPreviewFilter();
    }

    private void resumeVideoIfPaused() {
        if (isLocked) {
            // The flag is cleared before stopping, so a second call does nothing.
            isLocked = false;
            cameraController2.stopAnimations();
        }
    }

}
