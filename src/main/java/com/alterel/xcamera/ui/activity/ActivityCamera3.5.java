package com.alterel.xcamera.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.analytics.event.StickerOperationReport;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.permission.PermissionHelper;
import com.alterel.xcamera.receiver.ReceiverManager;
import com.alterel.xcamera.render.FilterRenderer;
import com.alterel.xcamera.util2.DeviceUtil;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.PermissionConfig;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingActionListener;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.panel.mapping.MappingPanel;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.view.CameraTouchView;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.HorizonScrollView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.cmcm.support.base.StringUtil;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b_2;

/**
 * Camera screen that drives the GL preview, filters, mapping stickers and the text-mapping editor,
 * and receives focus, face-tracking, beauty, filter, emotion-text, mapping and permission-dialog
 * callbacks.
 */
public class ActivityCamera3 extends BaseCameraActivity implements View.OnClickListener,
        View.OnLayoutChangeListener, CameraManager.FocusCallback, FaceTracker.ResultCallback,
        BeautyFragment.EditorCallback, FilterPageFragment.FilterActionListener,
        EmotionTextFragment.EmotionTextListener, MappingCallback, MappingActionListener,
        PermissionDialog.PermissionDialogListener, jp.co.cyberagent.android.gpuimage.k.a_2 {
            private View shutterView;
            private TextView infoText;
            private ImageView iconView;
            private RelativeLayout rootLayout;
            private TextView hintText;
            private HorizonScrollView scrollView;
            private long startTime;
            private FilterPageFragment filterController;
            private TextView emotionHintText;
            private AlphaBtn effectBtn;
            private EmotionSubtitleEditText subtitleEdit;
            private ColorPicker colorPicker;
            private CameraTouchView touchView;
            private int previewMode;
            private ViewStub guideStub;
            private MappingNameText mappingNameText;
            private PermissionHelper permissionHelper;
            private PermissionDialog permissionDialog;
            private AlphaTextView flashText;
            private MappingFilterGroup beautyParams;
            private MappingPanel backgroundPanel;
            private View coverView;
            private ObjectAnimator blinkAnimator2;
            private ObjectAnimator fadeInAnimator;
            private ObjectAnimator fadeOutAnimator;
            private RelativeLayout bottomLayout3;
            private AlphaTextView alphaTextView;

            private EditorHostFragment cameraController;

            private jp.co.cyberagent.android.gpuimage.k gpuRenderer;
            private CameraManager cameraManager;


    private FilterRenderer cameraController2;

            private GLSurfaceView glSurfaceView;
            private LinearLayout bottomControls;
            private AlphaBtn settingBtn;
            private LinearLayout topBar;
            private List<b_2> backFilters = new ArrayList<>();


            private boolean enableLock = true;
            private boolean isResumed = false;
                    CameraHandler handler = new CameraHandler(this);
    private boolean guideShown = false;
    private boolean autoFocusEnabled = true;
    private int captureMode = 0;
    private boolean emotionShown = false;
            private boolean guideShown2 = false;
                private boolean filterShown = false;
    private SpecialEffectsEvent.EffectParams captureInfo = new SpecialEffectsEvent.EffectParams();

    /**
     * Starts in STATE_RELEASE, so losing window focus sends nothing until a recording has been
     * prepared or started.
     */
    private RecordState recordState = RecordState.STATE_RELEASE;
                private Runnable delayedShootTask = new Runnable() {
        @Override
        public void run() {
            fadeOutPreviewMask();
        }
    };
    /**
     * Starts at 8, the value of View.GONE; the mapping code later sets it to View.GONE or to -1,
     * which is not a View visibility constant.
     */
    private int barVisibility = 8;

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    static class CaptureParams {
        public int type;
        public int delay;
        public boolean isVideo;
        public boolean mirrored;
    }

    private enum CaptureAction {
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

    /**
     * Pushes all ten stored beauty levels into the renderer; applyCameraSettings pushes the same
     * ten and then may reset rotation and request a frame.
     */
    private void loadBeautySettings() {
        cameraController2.setSmoothness(ConfigStore.getSmoothness());
        cameraController2.setRadiance(ConfigStore.getRadiance());
        cameraController2.setWhiteness(ConfigStore.getWhiteness());
        cameraController2.setFaceSlim(ConfigStore.getFaceSlim());
        cameraController2.setEyeEnlarge(ConfigStore.getEyeEnlarge());
        cameraController2.setChinLevel(ConfigStore.getChinLevel());
        cameraController2.setNoseLevel(ConfigStore.getNoseLevel());
        cameraController2.setRosiness(ConfigStore.getRosiness());
        cameraController2.setSharpness(ConfigStore.getSharpness());
        cameraController2.setMouthLevel(ConfigStore.getMouthLevel());
    }

        @Override
        public void onItemLongPress(StickerInfo info, Sticker config) {
                Logger.debug("onEmojiTipsClick");
                hideCaptureUi();
                restoreShutterLayout();
                showControls();
                // Emoji mode is selected 200 ms later through the handler instead of right away,
                // so it comes after the UI calls above.
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                scrollView.selectEmojiMode();
                            }
                    }, 200L);
            }

    @Override
    public void onItemTapped(StickerInfo info, Sticker config, boolean needShow) {
        Logger.debug("onShowShakeBrowTips,needShow = " + needShow);
        guideShown2 = needShow;
    }

    @Override
    public void setGridScale(float value) {
        // beautyParams is null while no mapping is applied, and the call is dropped then;
        // applyMappingConfig creates it and releaseMapping clears it.
        if (beautyParams != null) {
            beautyParams.setBest(value);
        }
    }

    @Override
    public void onItemStatusChanged(StickerInfo info, int status) {
        if (beautyParams != null) {
            beautyParams.setBeauty(status);
        }

    }

    @Override
    public void reportMapping(String packName, String title, int limit, int lines) {
        showTextMappingEditor(packName, title, limit, lines);
    }

    @Override
    public void onGroupLoaded(String text) {
        // Tips are forwarded only when a mapping group exists and the panel reports mapping data;
        // backgroundPanel itself must be non-null here.
        if (beautyParams != null && backgroundPanel.hasMappingData()) {
            Logger.info("onMappingTextChanged: " + text);
            beautyParams.setTips(text);
        }

    }

    @Override
    public void clearSelection() {
        hideCaptureUi();
        restoreShutterLayout();
        showControls();
    }

            @Override
            public void setEditMode(boolean enabled, boolean yidui) {
            guideShown = enabled;
            // The hint shows only while the stored guide count is below 3; enabling with yidui set
            // neither shows nor hides it.
            if (DeviceUtil.getGuideShowCount() < 3&&enabled&&!yidui){
                showCaptureHint();
            } else if (!enabled) {
                hintText.setVisibility(View.GONE);
            }
        }

            /**
             * Hides the keyboard, then 100 ms later brings back the bottom controls and detaches
             * the editor layout. The layout is removed only if it is still visible, and the field
             * keeps pointing at it afterwards.
             */
            private void hideInputMethod() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomControls.setVisibility(View.VISIBLE);
                    if (bottomLayout3!=null&&bottomLayout3.getVisibility() == View.VISIBLE) {
                        bottomLayout3.setVisibility(View.GONE);
                        rootLayout.removeView(bottomLayout3);
                    }
                }
            }, 100L);
        }

    private String currentMappingName = null;
            private int selectedIndex = -1;
            private EditText inputEdit;
    private boolean editedByUser;
    private String originalText;
    private String currentText;
            /**
             * Inflates a new editor layout on every call and adds it to rootLayout;
             * hideInputMethod takes it off again. editName is the text the editor opens with.
             * defaultText becomes originalText, the fallback for an emptied input.
             */
            private void showTextMappingEditor(final String editName, String defaultText, int maxLength, int maxLines) {
            originalText = defaultText;
            currentText = editName;
            bottomControls.setVisibility(View.INVISIBLE);

            bottomLayout3 = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.textmapping_input_layout, null);
            alphaTextView = (AlphaTextView) bottomLayout3.findViewById(R.id.text_mapping_cancel_btn);
            flashText = (AlphaTextView) bottomLayout3.findViewById(R.id.text_mapping_finish_btn);
            inputEdit = (EditText) bottomLayout3.findViewById(R.id.text_mapping_edittext);

            editedByUser = false;
            if (inputEdit != null) {
                // The text is set before the watcher is attached, so the initial text is not
                // counted as a user edit.
                inputEdit.setText(editName);
                inputEdit.setMaxLines(maxLines);
                // A maxLength of 0 or below falls back to 4 characters.
                final int limit = maxLength > 0 ? maxLength : 4;
                inputEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Truncating calls setText, which runs afterTextChanged again; on that
                        // pass the length equals the limit, so it stops. With limit 4, "abcde"
                        // becomes "abcd" with the cursor at the end.
                        if (inputEdit.getText().length() > limit) {
                            inputEdit.setText(inputEdit.getText().subSequence(0, limit));
                            inputEdit.setSelection(inputEdit.getText().length());
                        }
                        // The share report goes out once per editor session, on the first change.
                        // editedByUser is reset to false each time the editor opens.
                        if (!editedByUser) {
                            StickerOperationReport.reportShareSticker(currentMappingName);
                        }
                        editedByUser = true;
                    }
                });

                // This replaces the earlier setMaxLines call; values below 1 become a single line.
                if (maxLines > 0) {
                    inputEdit.setMaxLines(maxLines);
                } else {
                    inputEdit.setMaxLines(1);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                inputEdit.requestFocus();
                inputEdit.selectAll();
            }
            // This button puts back the text the editor opened with and ignores what was typed.
            if (alphaTextView != null) {
                alphaTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        backgroundPanel.setMappingText(editName, editedByUser);
                        hideInputMethod();
                        StickerOperationReport.reportApplySticker(currentMappingName, editName, StringUtil.equals(editName, originalText));
                    }
                });
            }
            // Applies the typed text. If the user edited it down to empty, originalText is used
            // instead. If the input was empty from the start and never touched, it stays empty.
            if (flashText != null) {
                flashText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String inputText = String.valueOf(inputEdit.getText());
                        if (editedByUser && TextUtils.isEmpty(inputText)) {
                            inputText = originalText;
                        }
                        backgroundPanel.setMappingText(inputText, editedByUser);
                        hideInputMethod();
                        StickerOperationReport.reportCancelSticker(currentMappingName, inputText, StringUtil.equals(inputText, originalText));
                    }
                });
            }

            // Tapping the editor background commits the text the same way as the finish button.
            bottomLayout3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String inputText = String.valueOf(inputEdit.getText());
                    if (editedByUser && TextUtils.isEmpty(inputText)) {
                        inputText = originalText;
                    }
                    backgroundPanel.setMappingText(inputText, editedByUser);
                    hideInputMethod();
                    StickerOperationReport.reportRestoreSticker(currentMappingName, inputText, StringUtil.equals(inputText, originalText));
                }
            });
            rootLayout.addView(bottomLayout3);
        }

            private void resetTipState(StickerInfo stickerInfo) {
            // Only stickers whose getFrom() is 1 are reset. getFrom() must be non-null because it
            // is unboxed. The status and download time are zeroed, stored, and the panels
            // refreshed.
            if (stickerInfo != null && 1 == stickerInfo.getFrom().intValue()) {
                stickerInfo.setStatus(0);
                stickerInfo.setDownloadTime(0L);
                DbManager.getInstance().updateItem(stickerInfo);
                if (backgroundPanel != null) {
                    backgroundPanel.resetPanels();
                }
            }

        }

    /**
     * A null config resets the sticker instead of applying it. The first non-null config creates
     * the mapping group from its version. Later configs reuse that group even if their version
     * differs. Old overlays are always cleared before new ones are added.
     */
    private void applyMappingConfig(StickerInfo stickerInfo, Sticker config) {
        if (config == null) {
            Log.e("activityCamera3 -> ", "config is null." + stickerInfo);
            resetTipState(stickerInfo);
        } else {
            // stickerInfo must be non-null whenever config is non-null.
            Logger.debug("activityCamera3 -> ", "setMappingConfig:" + stickerInfo.getName());
            if (beautyParams == null) {
                beautyParams = new MappingFilterGroup(config.getVer());
                beautyParams.setRenderer(cameraController2);
                cameraController2.addFilter(beautyParams);
                filterShown = false;
                startTime = System.currentTimeMillis();
            }
            clearStickers();
            if (-6 == config.getVer()) {
                // For version -6, any pending message 2 is cancelled, and the filter is applied
                // before stickers and frames. The other branch applies the filter last and may
                // schedule message 2.
                handler.removeMessages(2);
                busy = false;
                emotionHintText.setText("");
                mappingNameText.setText("");
                beautyParams.reset();

                applyMappingFilter(stickerInfo, config);

                applyMappingStickers(config);

                FrameManager frameManager = new FrameManager(config, stickerInfo.isFromDefault(), stickerInfo.getLocalPath());
                beautyParams.setFrames(config, frameManager, stickerInfo.getLocalPath());
                guideStub.setVisibility(View.GONE);
                barVisibility = View.GONE;
            } else {
                applyMappingStickers(config);
                FrameManager frameManager = new FrameManager(config, stickerInfo.isFromDefault(), stickerInfo.getLocalPath());
                beautyParams.setFramesSecondary(config, frameManager, stickerInfo.getLocalPath());
                beautyParams.setDataListener(dataListener);

                if (config.getTrigger() != null) {
                    emotionShown = false;
                    emotionHintText.setVisibility(View.GONE);
                    String hintText = null;
                    String mode = config.getTrigger().getMode();
                    if ("a".equalsIgnoreCase(mode)) {
                        hintText = getString(R.string.mapping_tips_open_mouse);
                    } else {
                        hintText = getString(R.string.mapping_tips_open_mouse);
                    }
                    emotionHintText.setText(hintText);
                } else {
                    emotionShown = true;
                    if (!TextUtils.isEmpty(config.getTips())) {
                        mappingNameText.setName(config.getTips());
                        // hintText here is the TextView field; the String of the same name exists
                        // only in the trigger branch.
                        if (hintText.getVisibility() == View.VISIBLE) {
                            hintText.setVisibility(View.GONE);
                        }
                        if (config.getFace() != null) {
                            barVisibility = -1;
                        }
                    }
                }
                // Message 2 is scheduled one second later for every sticker except the one named
                // "particle_maple".
                if (!"particle_maple".equalsIgnoreCase(stickerInfo.getName())) {
                    handler.sendEmptyMessageDelayed(2, 1000L);
                    autoFocusEnabled = true;
                }
                applyMappingFilter(stickerInfo, config);
            }
        }

    }

    private void applyMappingFilter(StickerInfo stickerInfo, Sticker config) {
        int id = FilterRegistry.indexOfName(config.getFilter());
        Logger.debug("filterName:" + config.getFilter() + " id=" + id);
        // fall back to the default filter when the name is unknown
        if (-1 == id) {
            id = 2;
        }

        filterController.onFilterSelected(id, false, false, false, true);

    }

    private void applyMappingStickers(Sticker config) {
        // Replaces backFilters with the new overlays. A null result leaves the list empty but
        // still passes it to the renderer. Call clearStickers first, or the old overlays stay in
        // the renderer with no list left to remove them.
        if (config != null && !TextUtils.isEmpty(config.getParticle())) {
            List<b_2> overlays = FilterRegistry.createGpuFiltersByName(getApplicationContext(), config.getParticle());
            backFilters.clear();
            if (overlays != null) {
                backFilters.addAll(overlays);
            }
            cameraController2.addOverlayFilters(backFilters);
        }
    }

    /**
     * The renderer removal must come before clear(), because it needs the list's contents.
     */
    private void clearStickers() {
        if (backFilters != null && backFilters.size() != 0) {
            cameraController2.removeOverlayFilters(backFilters);
            backFilters.clear();
        }
    }

    /**
     * Only smoothness and radiance are reloaded from ConfigStore here; the other eight beauty
     * levels keep their current renderer values.
     */
    private void releaseMapping() {
        clearStickers();

        if (beautyParams != null) {

            cameraController2.clearCurrentEffect();

            // This pairs with setDataListener in applyMappingConfig, and must happen before the
            // group reference is dropped.
            beautyParams.removeDataListener(dataListener);
            beautyParams = null;
        }
        cameraController2.setSmoothness(ConfigStore.getSmoothness());
        cameraController2.setRadiance(ConfigStore.getRadiance());


        busy = false;

        handler.removeMessages(1);
        guideStub.setVisibility(View.GONE);
        barVisibility = View.GONE;

        // Reselects the filter that is currently selected, so the preview falls back from the
        // mapping's filter to the user's choice.
        filterController.onFilterSelected(filterController.getSelectedIndex(), false, true, true, true);
        emotionHintText.setVisibility(View.GONE);


        emotionShown = false;

        BitmapCache.getInstance().clear();

        captureInfo.faceLiftValue = 0;
    }

        @Override
    protected void onResume() {
            Logger.debug("activityCamera3 -> ", "onResume");
        super.onResume();

            if (ConfigStore.isHasClickHotTextIcon()) {
                effectBtn.hideBadge();
            }

            updateBeautyButton();

        // Message 9 is cancelled on every resume. The permission check runs 100 ms later, after
        // the camera and render resume.
        shutterView.setEnabled(true);
        setScrollDisabled(false);
        handler.removeMessages(9);
        if(cameraController == null) {
            initCamera(false);
        }

            resumeRender();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPermissions();
                    reportPermissionState(1);
                }
            }, 100L);

    }

    /**
     * Runs only when all permissions are to be requested. Each permission is recorded as 0 if
     * missing and 1 if granted. If nothing is missing, the dialog is dismissed. Example: camera
     * missing and storage granted gives titles {"android.permission.CAMERA"}.
     */
    private void checkPermissions() {
        if (permissionDialog != null) {
            permissionDialog.releaseHelper();
        }
        if (PermissionConfig.isRequestAllPermissions()) {
            ArrayList permissions = new ArrayList();
            if (!CameraHelper.getInstance().ensureCamera()) {
                permissions.add("android.permission.CAMERA");
                PermissionConfig.setPermissionRequestCount("android.permission.CAMERA", 0);
            } else {
                PermissionConfig.setPermissionRequestCount("android.permission.CAMERA", 1);
            }
            if (!permissionHelper.hasStoragePermission(this)) {
                permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                PermissionConfig.setPermissionRequestCount("android.permission.WRITE_EXTERNAL_STORAGE", 0);
            } else {
                PermissionConfig.setPermissionRequestCount("android.permission.WRITE_EXTERNAL_STORAGE", 1);
            }
            if (permissions.size() == 0) {
                dismissPermissionDialog();
            } else {
                String[] titles  = new String[permissions.size()];
                int i = 0;
                while (i < permissions.size()) {
                    titles[i] = (String) permissions.get(i);
                    i++;
                }
                showPermissionDialog(titles, 1);
            }
        }
    }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Message 1365 is sent only when focus is lost while preparing or recording.
            if (!hasFocus && recordState != RecordState.STATE_RELEASE) {
                handler.sendEmptyMessage(1365);
            }
        }

        private void resumeRender() {
            if (cameraController2 != null) {
                gpuRenderer.a(new Runnable() {
                    @Override
                    public void run() {
                        cameraController2.resume();
            }
                });
                // requestRender asks the GLSurfaceView for a frame, so the queued work is
                // processed even when nothing else triggers a draw.
                glSurfaceView.requestRender();
            }
        }

        private void pauseRender() {
            // Skipped while the activity is finishing.
            if (cameraController2 != null && !isFinishing()) {
                gpuRenderer.a(new Runnable() {
                    @Override
                    public void run() {
                        cameraController2.pause();
                    }
                });
                glSurfaceView.requestRender();
            }
        }



        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // The flag makes onCameraReady run once, 50 ms after the next result, and not again on
            // later results.
            if (isResumed) {
                isResumed = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onCameraReady();
                    }
                }, 50L);
            }
            if (requestCode == 16) {
                // Extras from request 16 are applied only in captureMode 1.
                if (data != null && captureMode == 1) {
                    Bundle bundle = data.getExtras();
                    applyIntentExtras(bundle);
                }
            } else if (requestCode == 12852) {
                // A null result for request 12852 closes the activity. On success, RECORD_AUDIO
                // entries are blanked and do not count. Example: {CAMERA, RECORD_AUDIO} becomes
                // {CAMERA, ""} and still shows the dialog. The permissions extra must be present
                // when the result flag is true.
                if (data == null) {
                    finish();
                } else if (data.getBooleanExtra("PARAM_PERMISSION_RESULT", false)) {
                    String[] permissions = data.getStringArrayExtra("PARAM_PERMISSIONS");
                    boolean needDialog = false;
                    int i = 0;
                    while (i < permissions.length) {
                        if (!TextUtils.isEmpty(permissions[i])) {
                            if (permissions[i].equalsIgnoreCase("android.permission.RECORD_AUDIO")) {
                                permissions[i] = "";
                            } else {
                                needDialog = true;
                            }
                        }
                        i++;
                    }
                    if (needDialog) {
                        showPermissionDialog(permissions, 1);
                    }
                }
            }

    }

    private void applyIntentExtras(Bundle bundle) {
        // A missing key becomes the string "null" through String.valueOf. Color.parseColor throws
        // on anything that is not a valid color such as "#000000".
        String color = String.valueOf(bundle.get("para_text_color"));
        String text = String.valueOf(bundle.get("para_gif_text"));
        captureInfo.textColor = color;
        subtitleEdit.setTextColor(Color.parseColor(color));
        subtitleEdit.setText(text);
        colorPicker.setSelectedColor(color);
        // Any color containing "000000", for example "#000000" or "#FF000000", gets a white
        // stroke; all others get black.
        if (color.contains("000000")) {
            subtitleEdit.setStrokeColor(getResources().getColor(R.color.white));
        } else {
            subtitleEdit.setStrokeColor(getResources().getColor(R.color.black));
        }
        if (text != null && text.length() > 0) {
            enableSubtitleInput();
        }

    }

    private void initCamera(boolean fromStart) {
        // While enableLock is still true, the camera is never opened here. enableLock is cleared
        // at the end of every call, so later calls open the camera if it is closed.
        // gpuRenderer.g() runs on every path.
        if (!enableLock && !(cameraManager.isOpen())) {
            ConfigStore.setIsCameraOpenForLoadingPage(cameraManager.ensureOpen());
            // selectedIndex starts at -1 until a ratio has been chosen.
            changeRatio(selectedIndex);
        } else if (fromStart) {
            cameraManager.startPreview();
        }

        gpuRenderer.g();
        enableLock = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        hideFilterPanel();
        ReceiverManager.getInstance(getApplicationContext()).removeListener(touchListener);
    }

            private void applyCameraSettings() {
            cameraController2.setSmoothness(ConfigStore.getSmoothness());
            cameraController2.setRadiance(ConfigStore.getRadiance());
            cameraController2.setWhiteness(ConfigStore.getWhiteness());
            cameraController2.setFaceSlim(ConfigStore.getFaceSlim());
            cameraController2.setEyeEnlarge(ConfigStore.getEyeEnlarge());
            cameraController2.setChinLevel(ConfigStore.getChinLevel());
            cameraController2.setNoseLevel(ConfigStore.getNoseLevel());
            cameraController2.setRosiness(ConfigStore.getRosiness());
            cameraController2.setSharpness(ConfigStore.getSharpness());
            cameraController2.setMouthLevel(ConfigStore.getMouthLevel());
            // Rotation is reset only while the main-page transition animation has not been shown.
            if (!ConfigStore.isHasShowMainpageTransAnim()) {
                cameraController2.resetRotation();
            }
            glSurfaceView.requestRender();
        }
}
