package com.alterel.xcamera.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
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
import com.alterel.opencv.util.OpenCvUtil;
import com.alterel.xcamera.analytics.event.FaceFeaturesReport;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.analytics.event.StaticStickerOperationEvent;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.camera.FrameSizeTable;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.ui.fragment.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.FocusImageView;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;
import vision.frame.core.FrameProcessor;

/**
 * This camera screen owns the preview, the capture flow (ZSL or preview frame), the countdown, and
 * the filter and mapping panels. It listens for focus, face-detection and panel callbacks.
 */
public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener, View.OnLayoutChangeListener,
        CameraManager.FocusCallback, FaceTracker.ResultCallback, BeautyFragment.EditorCallback,
        FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener,
        MappingCallback,
        MappingActionListener,
        PermissionDialog.PermissionDialogListener,
        jp.co.cyberagent.android.gpuimage.k.a_2 {

    // 视图相关

    private FocusImageView focusImageView;
    private GLSurfaceView glSurfaceView;
    private EmotionSubtitleEditText subtitleEdit;
    private View shutterView;
    private LinearLayout effectBar;
    private RelativeLayout bottomPanel;
    private View focusView;
    private RelativeLayout topBar;
    private FrameLayout beautyContainer;
    private RelativeLayout containerLayout;
    private ImageView bottomPanelIcon;
    private MappingFragment backgroundPanel;
    private HorizonScrollView scrollView;
    private FrameLayout effectLayout;
    private AlphaBtn effectBtn2;
    private TextView effectLabel;
    private AlphaBtn backBtn;
    private AlphaBtn filterBtn;
    private AlphaBtn mappingBtn;
    private TextView beautyNameText, beautyLabel;
    private TextView filterNameText;
    private TextView beautyLabel2;
    private MappingNameText mappingNameText;
    private TextView emotionHintText;
    private TextView beautyTipText;
    private ColorPicker colorPicker;
    private ViewStub guideStub;

    private ImageView bottomImage;
    private ImageView auxIcon;
    private TextView bottomHint;
    private ObjectAnimator fadeInAnimator;

    CameraHandler handler = new CameraHandler(this);


    // 回调辅助相关（Helper/Fragment控制器相关）

    private EmotionTextFragment emotionEditorHelper;
    private MappingFilterGroup beautyParams;
    private BlackCornerFilter blackCornerFilter;
    private jp.co.cyberagent.android.gpuimage.a_2 gpuFilter;
    private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
    private CameraManager cameraManager;
    private FilterPageFragment filterController;
    private CameraRenderer cameraController2;
    private Sticker currentItem;
    private List<b_2> filterList = new ArrayList<>();
    private List<b_2> backFilters = new ArrayList<>();
    private int selectedIndex = -1;
    private PermissionChecker permissionHelper;
    private AnimatorSet animatorSet;
    private MaskedBlurFilter blurFilter;

    boolean lightOn = false;


    // 布尔/状态相关（标志位/开关/有效性）

    private boolean busy = false;
    private boolean biometricSyncEnabled = true;
    private boolean autoFocusEnabled = true;
    private int captureMode = 0;
    private boolean emotionShown = false;
    private boolean guideShown2 = false;
    private boolean hasSubtitle = false;
    private boolean emojiStubEnabled = false;
    private SpecialEffectsEvent.Params captureInfo = new SpecialEffectsEvent.Params();
    private boolean capturing = false;
    private boolean pendingCapture = false;
    private int clickCount = 0;
    private RecordState recordState = RecordState.STATE_RELEASE;
    private CaptureState captureState = CaptureState.IDLE;

    private Runnable fadeOutMaskRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };


    // 数值/类型/状态相关

    private int modeIndex;
    private TextView blurTipText;
    private byte pendingMode = -1;

    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // If capturing is no longer possible, recording stops. Otherwise a tap capture is
            // started for every mode except captureMode 1.
            if (!canCapture()) {
                stopRecording();
            } else if (captureMode != 1) {
                onCaptureTap();
            }
        }
    };

    private long lastClickTime = 0L;
    /**
     * The initial value is GONE, so the first face result with busy set always posts a bar update.
     */
    private int barVisibility = View.GONE;

    private FilterPageFragment.PageCallback emptyCallback = new FilterPageFragment.PageCallback() {
        @Override
        public void onLayoutReady() {
        }

        @Override
        public void onDismiss() {
        }
    };

    interface ActionListener {
        void onStart2();

        void onStop2();
    }

    static class CaptureParams {
        public int count;
        public int focusX;
        public boolean flipped;
        public boolean flipped2;
    }

    private enum CaptureState {//拍摄各个状态
        IDLE,//空状态
        NORMAL_PIC,//普通拍照状态
        NORMAL_VIDEO,//开始普通录像状态
        DELAY_PIC,//延时拍照状态
        DELAY_VIDEO,//延时录像状态
        VIDEO_RECORDING,
        VOL_PIC,//音量键拍照状态
        VOL_VIDEO,//音量键录像状态
        TOUCH_PIC,//触摸拍照状态
        TOUCH_VIDEO,//触摸录像状态
        TAKE_EMOJI,//拍摄表情
        BLINK//眨眨眼状态
    }

    private enum RecordState {
        STATE_PREPARE,
        STATE_RECORDING,
        STATE_RELEASE,
    }


    private void captureFilteredFrame() {
        // 抓取效果图（回调里触发收尾并写入 Bitmap 共享缓存）
        cameraController2.setCaptureCallback((filtered) -> {
            // The result can arrive after the activity has paused, and a null bitmap is dropped
            // here. As a result, onPictureReady never receives null, which it relies on when it
            // reads the width and height.
            if (!isResumed() || filtered == null) return;
            onPictureReady(filtered);
        });
        // The capture callback is registered before this call so that it is already in place when
        // gpuFilter.a() runs.
        gpuFilter.a();
    }

    private void captureRawFrame() {
        // 第二路 Bitmap 暂存到 WatermarkCache，第一路生成结果图
        cameraController2.setExtraFilter((displayFrame, extraFrame) -> {
            // Only displayFrame is null-checked; extraFrame is stored as it arrives.
            if (!isResumed() || displayFrame == null) return;
            WatermarkCache.setPendingBitmap(extraFrame);
            onPictureReady(displayFrame);
        });
        gpuFilter.a();
    }

    private void onPictureReady(Bitmap bitmap) {
        // 汇总参数、上报事件并写入缓存
        fillPictureParams();
        savePictureParams(1);
        WatermarkCache.setSharedBitmap(bitmap);
        PictureInfo info = new PictureInfo();
        info.setWidth(bitmap.getWidth());
        info.setHeight(bitmap.getHeight());
        info.setDisplayWidth(gpuRenderer.d());
        info.setDisplayHeight(gpuRenderer.e());
        info.setFilterIndex(filterController.getSelectedIndex());
        info.setZoom(cameraController2.getZoom());
        info.setBeautyApplied(beautyParams != null);
        info.setBlackCornerApplied(blackCornerFilter != null);
        info.setEffectParams(captureInfo);
        // The mapping is attached only when the panel exists and both the subtitle and emoji-stub
        // flags are set.
        if (backgroundPanel != null && hasSubtitle && emojiStubEnabled) {
            info.setMapping(backgroundPanel.getCurrentItem2());
        }
        showCaptureResult(null, true, 3, info);

        cameraController2.startEffect();
        new StaticStickerOperationEvent().reportStaticStickerOperation(1);

        // The torch is switched off after a capture only if lightOn is set. The capture state then
        // returns to IDLE.
        if (lightOn) {
            cameraManager.setTorch(false);
        }
        setCaptureState(CaptureState.IDLE);

        Camera.Size captureSize = cameraManager.getPreviewSize();
        // This restores the detector frame size that onPictureTaken changed to the picture size.
        // Without it, later preview frames would be checked against the wrong dimensions.
        FaceDetectManager.getInstance().setFrameSize(captureSize.width, captureSize.height);
    }

    private void detectFaceAndCapture(Bitmap previewBitmap) {
        // 转为 YUV 做人脸检测（最多 20 次），再交给渲染器生成结果图
        long start = System.currentTimeMillis();

        // Detection on the captured image only runs when the last preview result (modeIndex) found
        // faces. It then retries on the same YUV buffer up to 20 times and stops at the first
        // non-zero count, so the worst case is 20 detections.
        if (modeIndex > 0) {
            byte[] yuv = OpenCvUtil.rgb2Yuv(previewBitmap);
            Log.d("ccx", "OpenCvUtil.rgb2Yuv timecost=" + (System.currentTimeMillis() - start));
            for (int i = 0; i < 20; i++) {
                start = System.currentTimeMillis();
                int num = FaceDetectManager.getInstance().detect(yuv,
                        previewBitmap.getWidth(), previewBitmap.getHeight(), true);
                Log.d("ccx", "face detect timecost=" + (System.currentTimeMillis() - start));
                if (num > 0)
                    break;
            }
        }

        // Without a preview size nothing is rendered, so captureFilteredFrame and the result
        // screen are never reached.
        if (cameraManager.getPreviewSize() != null) {
            int minDim = jp.co.cyberagent.android.gpuimage.k.a(cameraManager.getCameraId(),
                    previewBitmap.getWidth(), previewBitmap.getHeight(), FrameSizeTable.getMaxSize(selectedIndex));
            gpuRenderer.a(previewBitmap, minDim,
                    (width, height) -> {
                        Log.d("ccx", "start capture picture on take picture");
                        captureFilteredFrame();
                    });
            gpuFilter.a();
        }
    }

    private void applyCameraRotation() {
        Camera.Size bestPreviewSize = cameraManager.getPreviewSize();
        if (bestPreviewSize != null) {

            int minDim = jp.co.cyberagent.android.gpuimage.k.a(cameraManager.getCameraId(),
                    bestPreviewSize.width, bestPreviewSize.height,
                    FrameSizeTable.getHeight(selectedIndex));
            gpuRenderer.b(minDim);
        }
    }

    private void reportCaptureStats() {
        // 采集拍摄时效果开关状态，异步上报
        FaceFeaturesReport report = new FaceFeaturesReport();
        report.setSticker(currentItem != null);
        report.setEye(cameraController2.isRadianceActive());
        report.setNose(cameraController2.isClarityActive());
        report.setBridge(cameraController2.isDetailActive());
        report.setBlusher(cameraController2.isToneEnabled());
        report.setPouch(cameraController2.isToneLocked());
        report.setShape(cameraController2.isSmoothnessActive());
        report.setSkin(cameraController2.isMirrored());
        report.setFps(gpuRenderer.f());
        // The report's flags are read on the calling thread at capture time; only toMap runs on
        // the background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                report.toMap();
            }
        }).start();
    }

    private void freezeAndTakePicture() {
        // 冻结预览后执行拍照流程
        setScrollDisabled(true);
        // Scrolling is locked for one second. It is re-enabled by this delayed post whether or not
        // the capture finishes in that time.
        glSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScrollDisabled(false);
            }
        }, 1000L);
        reportCaptureStats();
        Log.d("ccx", "freeze screen");
        gpuRenderer.a(new Runnable() {
            @Override
            public void run() {
                // freezeRecording runs inside the renderer callback. The camera call is then
                // posted to handler so takePicture is issued from the handler's thread, not the
                // render thread.
                cameraController2.freezeRecording();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The takePicture path is used only when the camera is open and ZSL is
                        // enabled. Otherwise the result is built from the preview stream through
                        // waitForPreviewFrame and captureRawFrame.
                        if (cameraManager.isOpen() && cameraManager.isZslEnabled()) {
                            Log.d("ccx", "start take picture");
                            cameraManager.camera.takePicture(null, null,
                                    new Camera.PictureCallback() {
                                        @Override
                                        public void onPictureTaken(byte[] bytes, Camera camera) {
                                            capturing = true;
                                            Camera.Size bestPreviewSize = cameraManager.getPictureSize();
                                            // The detector is resized to the full picture size
                                            // before the decoded JPEG is examined. onPictureReady
                                            // switches it back to the preview size afterwards, so
                                            // both steps must stay paired.
                                            FaceDetectManager.getInstance().setFrameSize(bestPreviewSize.width, bestPreviewSize.height);
                                            Bitmap previewBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                            Log.d("ccx", "start take temp picture");

                                            // The order matters: the renderer's bitmap is stored
                                            // as the pending bitmap first, and only then does face
                                            // detection and the final render run on the decoded
                                            // picture.
                                            cameraController2.setPreviewCallback(new CameraRenderer.BitmapCallback() {
                                                @Override
                                                public void onBitmap(Bitmap bmp) {
                                                    WatermarkCache.setPendingBitmap(bmp);
                                                    detectFaceAndCapture(previewBitmap);
                                                }
                                            });
                                            gpuFilter.a();
                                        }
                                    });
                        } else {
                            waitForPreviewFrame(new jp.co.cyberagent.android.gpuimage.k.c() {
                                @Override
                                public void a(final int width, final int height) {
                                    Log.d("ccx", "start capture picture on preview");
                                    captureRawFrame();
                                }
                            });
                        }
                    }
                });
            }
        });
        gpuFilter.a();
    }

    private void fillPictureParams() {
        // 聚合当前拍摄参数
        captureInfo.filter = FilterRegistry.getFilterName(filterController.getSelectedIndex());
        captureInfo.camera = cameraManager.isFrontCamera() ? 1 : 2;
        // 0 means the subtitle is empty, 1 means it is unchanged, and 2 means it was edited.
        captureInfo.similarity = isSubtitleEmpty() ? 0 : isSubtitleUnchanged() ? 1 : 2;
        captureInfo.textContent = subtitleEdit.getText().toString();
        captureInfo.textColor = colorPicker.getSelectedColor();
        // Each float is scaled by 100 and truncated toward zero, so 0.456F is recorded as 45.
        captureInfo.faceLift = (int) (cameraController2.getSmoothness() * 100.0F);
        captureInfo.beauty = (int) (cameraController2.getZoom() * 100.0F);
        captureInfo.eye = (int) (cameraController2.getRadiance() * 100.0F);
        captureInfo.pouch = (int) (cameraController2.getBrightness() * 100.0F);
        captureInfo.bridge = (int) (cameraController2.getDetail() * 100.0F);
        captureInfo.nose = (int) (cameraController2.getClarity() * 100.0F);
        captureInfo.blusher = (int) (cameraController2.getSaturation() * 100.0F);
        captureInfo.lightEye = (int) (cameraController2.getTemperature() * 100.0F);
        captureInfo.whiteTooth = (int) (cameraController2.getTint() * 100.0F);
        captureInfo.lipstick = (int) (cameraController2.getContrast() * 100.0F);
        captureInfo.virtual = ConfigStore.isOpenBgBlur() ? 1 : 2;

        // The sticker fields are filled only when both beautyParams and backgroundPanel exist;
        // otherwise they keep their previous values.
        if (beautyParams != null && backgroundPanel != null) {
            captureInfo.stickerId = backgroundPanel.getCurrentName();
            captureInfo.faceLiftValue = backgroundPanel.getSelectedIndex();
        }
    }

    private void savePictureParams(int paramPic) {
        SpecialEffectsEvent.reportSpecialEffects(paramPic, 1, captureInfo);
    }

    private void openGallery() {
        // 相册入口前先校验存储权限
        ArrayList<String> permissions = new ArrayList<>();
        // Only the storage permission is checked. If it is missing, the dialog opens with request
        // code 6 and the gallery is not started on this call.
        if (!permissionHelper.hasStoragePermission(this))
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissions.isEmpty()) {
            String[] perms = new String[permissions.size()];
            showPermissionDialog(permissions.toArray(perms), 6);
        } else {
            Intent intent = new Intent(this, ActivityGallery.class);
            // captureMode 0, 1 and 2 map to a "from" value of 1, 3 and 4. Any other mode starts
            // the gallery with no extras.
            if (captureMode == 1) {
                intent.putExtra("CAPTURE_MODE", 1);
                intent.putExtra("from", 3);
            } else if (captureMode == 0) {
                intent.putExtra("CAPTURE_MODE", 0);
                intent.putExtra("from", 1);
            } else if (captureMode == 2) {
                intent.putExtra("CAPTURE_MODE", 2);
                intent.putExtra("from", 4);
            }
            startActivity(intent);
        }
    }

    private void startCountdown() {
        // 延时拍照倒计时动画
        beautyLabel2.setVisibility(View.VISIBLE);
        beautyLabel2.setText(String.valueOf(ConfigStore.getTakePhotoDelaySecond()));
        final int count = ConfigStore.getTakePhotoDelaySecond();


        animatorSet = new AnimatorSet();

        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(beautyLabel2, "scaleX", 1.0f, 1.3f);
        // The animator runs count cycles in total. A delay of 0 gives a repeat count of -1, which
        // ObjectAnimator treats as INFINITE.
        scaleXAnim.setRepeatCount(count - 1);
        scaleXAnim.setAutoCancel(true);

        final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(beautyLabel2, "scaleY", 1.0f, 1.3f);
        scaleYAnim.setRepeatCount(count - 1);
        scaleYAnim.setAutoCancel(true);

        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(beautyLabel2, "alpha", 1.0f, 0.0f);
        alphaAnim.setRepeatCount(count - 1);
        alphaAnim.setAutoCancel(true);

        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                int text = Integer.parseInt(beautyLabel2.getText().toString());
                beautyLabel2.setScaleX(1.0f);
                beautyLabel2.setScaleY(1.0f);
                beautyLabel2.setAlpha(1.0f);
                beautyLabel2.setText(String.valueOf(text - 1));
                // This resets the label to the starting count, hides it and cancels the set, whose
                // cancel listener then stops every child animator.
                if (text == 1) {
                    beautyLabel2.setAlpha(1.0f);
                    beautyLabel2.setScaleX(1.0f);
                    beautyLabel2.setScaleY(1.0f);
                    beautyLabel2.setVisibility(View.GONE);
                    beautyLabel2.setText(String.valueOf(count));
                    animatorSet.cancel();
                }
            }
        });

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                alphaAnim.cancel();
                scaleXAnim.cancel();
                scaleYAnim.cancel();
                beautyLabel2.clearAnimation();
                beautyLabel2.setVisibility(View.GONE);
            }
        });


        // setDuration on the set applies 1000 ms to each child, so each number is shown for one
        // second.
        animatorSet.setDuration(1000L).play(scaleXAnim).with(scaleYAnim).with(alphaAnim);
        animatorSet.start();
    }

    @Override
    public void onAutoFocusDone(boolean success) {
    }

    @Override
    public void onFocusChanged(Point point, int width, int height) {
        if (!ConfigStore.isTakePhotoByTouch()) {
            Rect rect = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(rect);
            // The focus marker is shown only when touch-capture is off and the point lies more
            // than 40dp above the bottom of the display.
            if (point.y <= rect.bottom - DensityUtil2.dipToPx(getApplicationContext(), 40.0F)) {
                focusImageView.showAt(point);
            }
        }
    }

    /**
     * 预览回调到达后将实时帧推送到渲染器/滤镜链。
     */
    @Override
    public void onPreviewFrame2(byte[] data, int width, int height) {
        cameraController2.pushPreviewData(data, width, height);
        // While capturing is true, preview data still reaches the renderer but skips face
        // detection, frame processing and the resume calls. During a capture the detector's frame
        // size is switched to the picture size, so preview frames must not go through it until
        // onPictureReady restores the preview size.
        if (capturing) return;
        FaceDetectManager.getInstance().detectWithCallback(data, width, height, false, this);
        FrameProcessor.getInstance().processFrame(data, width, height, cameraManager.isFrontCamera(),
                gpuRenderer.h(), cameraManager.getPreviewFormat(), gpuRenderer.j());
        resumeVideoIfPaused();
        resumeRecordingView();
    }

    /**
     * 人脸检测结果回调。
     */
    @Override
    public void onResult(int num) {
        if (busy) {
            int flag = (num == 0) ? View.VISIBLE : View.GONE;
            // Message 1 carries num in arg1. It is sent only when the bar state would change, or
            // while the bar is recorded as GONE or -1.
            if (barVisibility != flag || barVisibility == -1 || barVisibility == View.GONE) {
                handler.obtainMessage(1, num, 0).sendToTarget();
            }
        }

        // modeIndex holds the face count of the latest preview frame. detectFaceAndCapture reads
        // it to decide whether the captured image is worth scanning.
        this.modeIndex = num;
        if (num > 0) {
            reportShutter(true);
        }
    }

    private void refreshBottomBar(int num) {
        // Handler messages can arrive after finish, so this exits before any views are touched.
        if (isFinishing() || isDestroyed())
            return;
        if (beautyParams == null) {
            if (guideStub.getVisibility() == View.VISIBLE) {
                guideStub.setVisibility(View.GONE);
            }
        } else {
            // Once faces are found, the guide is hidden. Every branch that reaches its end clears
            // autoFocusEnabled, so this method will not show the guide again until that flag is
            // set back to true.
            if (num > 0) {
                guideStub.setVisibility(View.GONE);
                barVisibility = View.GONE;
                autoFocusEnabled = false;
                updateTitleVisibility(num);
                return;
            }
            int vh = 0;
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            // Below 320 dpi (xhdpi), the guide is also kept hidden while containerLayout is
            // visible. Both branches otherwise require the name text, bottom panel and top bar to
            // be hidden.
            if (densityDpi < 320) {
                if (containerLayout.getVisibility() == View.VISIBLE || mappingNameText.getVisibility() == View.VISIBLE || bottomPanel.getVisibility() == View.VISIBLE || topBar.getVisibility() == View.VISIBLE || !autoFocusEnabled)
                    return;
                guideStub.setVisibility(View.VISIBLE);
                barVisibility = View.VISIBLE;
                // vh is always 0 here, so updateTitleVisibility takes its no-face branch.
                updateTitleVisibility(vh);
                autoFocusEnabled = false;
            } else {
                if (mappingNameText.getVisibility() == View.VISIBLE || bottomPanel.getVisibility() == View.VISIBLE || topBar.getVisibility() == View.VISIBLE || !autoFocusEnabled)
                    return;
                guideStub.setVisibility(View.VISIBLE);
                barVisibility = View.VISIBLE;
                updateTitleVisibility(vh);
                autoFocusEnabled = false;
            }
        }
    }

    private void updateTitleVisibility(int vh) {
        // When vh is greater than 0, faces are present, and the emotion hint shows only if the
        // emotion panel has not been shown yet.
        if (vh > 0) {
            if (!emotionShown) {
                emotionHintText.setVisibility(View.VISIBLE);
            } else {
                emotionHintText.setVisibility(View.GONE);
            }
            if (guideShown2) {
                showLeadDialog();
            }
        } else {
            emotionHintText.setVisibility(View.GONE);

            if (beautyParams != null) {
                reportShutter(false);
            }
        }
    }

    @Override
    public void m() {
        glSurfaceView.requestRender();
    }

    private void hideControls(boolean keepShutter) {
        auxIcon.setVisibility(View.GONE);
        effectBtn2.setVisibility(View.GONE);
        effectLabel.setVisibility(View.GONE);
        filterBtn.setVisibility(View.GONE);
        filterNameText.setVisibility(View.GONE);
        mappingBtn.setVisibility(View.GONE);
        beautyLabel.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
        beautyNameText.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        bottomImage.setVisibility(View.GONE);
        // With keepShutter set, the shutter stays visible while the filter panel slides in.
        if (!keepShutter)
            shutterView.setVisibility(View.GONE);
        focusView.setVisibility(View.GONE);
    }

    private void showControls() {
        auxIcon.setVisibility(View.VISIBLE);
        effectBtn2.setVisibility(View.VISIBLE);
        effectLabel.setVisibility(View.VISIBLE);
        filterBtn.setVisibility(View.VISIBLE);
        filterNameText.setVisibility(View.VISIBLE);
        mappingBtn.setVisibility(View.VISIBLE);
        beautyLabel.setVisibility(View.VISIBLE);

        shutterView.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);
        beautyNameText.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        bottomImage.setVisibility(View.VISIBLE);
        // hideControls always hides focusView, but it comes back only in captureMode 1.
        if (captureMode == 1) {
            focusView.setVisibility(View.VISIBLE);
        }
    }

    private void ensureFilterFragment() {
        if (filterController == null) {
            filterController = new FilterPageFragment();
            filterController.setListener(this);
            filterController.setCallback(emptyCallback);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.filter_fragment_layout, filterController);
            // The fragment is created and added only once. filterController stays null until the
            // first call, and fillPictureParams and onPictureReady both read from it.
            transaction.commitAllowingStateLoss();
        }
    }

    private void showFilterPanel2() {
        if (isResumed()) {
            ensureFilterFragment();
            effectLayout.setVisibility(View.VISIBLE);
            adjustShutterLayout(false);
            // The second value from measureView is the starting translationY, and the panel
            // animates from there to 0.
            int top = measureView(effectLayout)[1];
            AnimationUtil.animateProperty(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    hideControls(true);
                    // The fragment transaction is committed asynchronously, so the scroll to the
                    // selected filter is posted rather than run immediately.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filterController.scrollToItem(filterController.getSelectedIndex(), true);
                        }
                    }, 100L);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    effectLayout.clearAnimation();
                    auxIcon.setVisibility(View.VISIBLE);
                    updateGalleryEntryLayout();
                }
            }, 100, effectLayout, "translationY",
                    top, 0.0F);
        }
    }

    private void updateGalleryEntryLayout() {
        if (auxIcon != null && auxIcon.getVisibility() == View.VISIBLE) {
            // The icon is a 40dp square with a 10dp right margin, aligned to the top of whichever
            // panel is visible. If neither panel is visible, it is aligned only to the parent's
            // right edge.
            RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(DensityUtil2.dipToPx(40.0F), DensityUtil2.dipToPx(40.0F));
            if (effectLayout.getVisibility() == View.VISIBLE) {
                relativeLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.filter_fragment_layout);
            } else if (beautyContainer.getVisibility() == View.VISIBLE) {
                relativeLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.beauty_fragment_layout);
            }
            relativeLayout.rightMargin = DensityUtil2.dipToPx(10.0F);
            relativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            auxIcon.setLayoutParams(relativeLayout);
        }
    }

}
