/*
 * Lets the user turn a recorded mp4 clip into a GIF with subtitle text, a text color, a playback
 * speed, reverse playback and a watermark, then save it to the gallery or share it. onCreate
 * checks the clip, binds views and listeners and sets up two SurfaceViews, one per direction, each
 * looping its own VideoPlayer. Save and share either convert the clip straight to a GIF on a
 * worker thread, or first record an overlay video with VideoWatermarkRecorder and convert that in
 * onExportFinished. The exporting, exportFinished and exportSucceeded flags link worker threads to
 * the UI, and onResume replays results that arrived while paused.
 */
package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.EditPageGifReport;
import com.alterel.xcamera.analytics.event.HottextClickReport;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.permission.OppoPermissionUtil;
import com.alterel.xcamera.permission.VivoPermissionUtil;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.VideoWatermarkRecorder;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.WatermarkView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util.EmojiSaver;
import com.alterel.xcamera.util.VideoPlayer;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.MarketScoreDialog;
import com.alterel.xcamera.util2.WatermarkUtil;
import com.cmcm.support.base.KFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * The activity is its own click listener, sending every registered view through handleClickId. It
 * is also the layout listener on the root view that drives keyboard detection, and the
 * EmotionTextFragment listener that receives hot-text picks and cancel events.
 */
public class EmotionEditorActivity extends BaseCameraActivity implements View.OnClickListener, View.OnLayoutChangeListener, EmotionTextFragment.EmotionTextListener {

    /**
     * On this code, uiHandler hides the spinner if it is showing and swaps which playback surface
     * is visible. toggleReversePlay sends it both when turning reverse on and when turning it off.
     */
    private static final int MSG_STOP_REVERSE_PLAY = 1;
    /**
     * Sent 600 ms after a share app is launched; uiHandler then passes pendingShareType to
     * onShareComplete.
     */
    private static final int MSG_GUIDE_DELAY_CHECK = 2;

    /**
     * Destination of the GIF being produced. Each save takes a fresh path from
     * AppDirs.newGifPath(), and so does a share unless hasSettingsChanged finds nothing new, in
     * which case the previous file is shared again. Worker threads read it while converting.
     */
    private String outputPath;
    /**
     * Path of the intermediate overlay video reported by onSaved, kept so onResume can re-enter
     * onExportFinished with it after a pause.
     */
    private String exportedPath;
    /**
     * Stays null until the first reverse request, then holds the reversed copy, which later
     * toggles reuse and onDestroy deletes.
     */
    private String reverseVideoPath = null;

    /**
     * Guards showTextFragment so the text fragment is created and committed once.
     */
    private boolean fragmentAdded = false;
    /**
     * Set by the players' prepared callbacks 100 ms after playback starts, not by the button, so
     * it follows the surface actually playing; exports use it to pick their source file.
     */
    private boolean reversed = false;
    private CameraUtil recordParams;
    private Rotation rotation;
    private TextView leadTipView;
    private Bitmap snapshotBitmap;
    /**
     * Together with lastSubtitle, lastReversed and speedValue, holds the settings of the last save
     * or share, so hasSettingsChanged can tell whether the GIF at outputPath still matches the
     * screen.
     */
    private int lastMarkRes = 0;
    private String lastSubtitle = "";
    private boolean lastReversed = false;
    /**
     * Effects parameters passed in by the caller; saveEffectsParams overwrites its fields with the
     * current settings before each report.
     */
    private SpecialEffectsEvent.EffectParams effectsData;
    /**
     * 1 when the text panel was opened from the hot-text button or label, 2 when it was opened
     * from the keyboard-hide button; it goes into the report sent when the panel closes.
     */
    private byte textPanelSource;
    /**
     * Set when text arrives from the hot-text fragment and cleared once reportSubtitleEdit has
     * sent it, so each report says whether that panel session used a hot-text pick.
     */
    private boolean subtitleFromHotText = false;
    /**
     * Mirrors the edit field through the TextWatcher. It seeds the field from the intent and feeds
     * the text fragment and hasSettingsChanged.
     */
    private String subtitleText;
    /**
     * The preset text, from the intent or from the last hot-text pick; isSubtitleUnchanged
     * compares the field against it.
     */
    private String userSubtitle = "";
    private int sourceType;

    private PicEditSaveButton saveBtn;
    private LinearLayout shareLayout;
    private AlphaBtn shareBtn;
    private SurfaceView mediaSurface;
    private SurfaceView reverseSurface;
    private EmotionSubtitleEditText subtitleEdit;
    private RelativeLayout mediaContainer;
    private StyleTextView hotTextView;
    private LinearLayout hotTextLayout;
    private AlphaBtn hotTextBtn;
    private AlphaBtn closeBtn;
    private LinearLayout topSavingLayout;
    private ImageView saveTipIcon;
    private TextView saveTipText;
    private EmotionTextFragment textFragment;
    private RelativeLayout inputContainer;
    private View textPanel;
    private RadioGroup speedGroup;
    private RadioButton speedFastBtn;
    private RadioButton speedNormalBtn;
    private RadioButton speedLowBtn;
    private View sep1;
    private View sep2;
    private ShareDialog effectDialog;
    private VideoPlayer mediaPlayer;
    private VideoPlayer reversePlayer;
    private Button reverseBtn;
    private RelativeLayout rootLayout;
    private View maskView;
    private AlphaBtn keyboardHideBtn;
    private AlphaBtn keyboardShowBtn;
    /**
     * Derived by updateKeyboardState from the visible display frame. It only changes after a
     * height change has been seen against a recorded baseline.
     */
    boolean keyboardShown;
    /**
     * Last measured height of the visible display frame. 0 means nothing has been measured yet,
     * and the first measurement only sets the baseline.
     */
    int windowHeight;
    private ColorPicker colorPicker;
    private LinearLayout bottomToolsLayout;
    /**
     * Cleared when the user hides the keyboard with the floating button, which stops
     * onLayoutChange from adding that button back. Focus gain and back presses set it again.
     */
    private boolean keyboardWanted = true;
    /**
     * Set when the edit field takes focus before the mask is up. A layout pass that still sees the
     * keyboard as hidden then leaves the focus alone while the keyboard opens. A layout pass with
     * the keyboard shown, or a focus loss, clears it.
     */
    private boolean focusPending;
    private RelativeLayout loadingLayout;
    private ImageView loadingIcon;
    private RotateAnimation loadingAnim;
    private VideoWatermarkRecorder exportTask;
    /**
     * Speed passed to every GIF conversion, recorded when a save or share starts. It starts at 0,
     * which matches none of the values currentSpeed returns (0.5, 1.0, 2.0), so a share before any
     * save always exports.
     */
    private float speedValue;
    /**
     * True from the start of a save or share until the UI has shown its result. handleClickId and
     * the back key ignore input while it is set.
     */
    private boolean exporting = false;
    /**
     * Display height read in onCreate; it is the reference for the two-thirds keyboard test.
     */
    private int screenHeight = 0;
    /**
     * Whether the current export's last step has completed, which may happen on a worker thread.
     * exporting true together with this true means a result is waiting for the UI, which is the
     * case onResume looks for.
     */
    private boolean exportFinished = true;
    /**
     * Outcome of the overlay recording. It is stored before onExportFinished runs so that onResume
     * can pass the same result on replay.
     */
    private boolean exportSucceeded = true;
    private WatermarkView watermarkView;
    private RelativeLayout watermarkPanel;
    private WatermarkFragment watermarkFragment;
    /**
     * Static, so it holds the path of the most recently created instance; onCreate uses it only
     * for the mp4 check.
     */
    private static String sourcePath;
    /**
     * Created at the end of setupSurfaces, which onCreate runs before the first onResume reads it.
     */
    private MarketScoreDialog guideHelper;
    /**
     * -1 while saving or when no share is pending. Otherwise it is the chosen share target type,
     * or 0 when no friend targets exist. onExportFinished uses it to choose between sharing and a
     * saved toast.
     */
    private int pendingShareType = -1;

    /**
     * Packs the clip and the editing state into extras whose keys parseIntent and
     * onAttachedToWindow read back. It starts the editor for a result with request code 0x10, the
     * same value the editor later returns as its result code on close or back.
     */
    public static void startEditor(Activity activity, CameraUtil cameraUtil, int rotation, String subtitle, int from, String color, String selectText, SpecialEffectsEvent.EffectParams effectsData) {
        Intent intent = new Intent(activity, EmotionEditorActivity.class);
        intent.putExtra("para_rotation", rotation);
        intent.putExtra("para_recordParameter", cameraUtil);
        intent.putExtra("para_from", from);
        intent.putExtra("para_gif_text", subtitle);
        intent.putExtra("para_text_color", color);
        intent.putExtra("para_user_select_text", selectText);
        intent.putExtra("param_special_effects_data", effectsData);
        activity.startActivityForResult(intent, 0x10);
    }

    /**
     * Puts the save button back from state 3 to state 0 after any edit, so the next save click
     * exports again instead of acting as back (handleClickId treats state 3 as back). Other states
     * are left as they are.
     */
    private void resetSaveButton() {
        if (saveBtn.getButtonState() == 3
                && saveBtn.getButtonState() != 0) {
            saveBtn.setButtonState(0);
            saveBtn.invalidate();
        }
    }

    /**
     * Order matters here. bindViews must run before parseIntent, which writes the intent color
     * into colorPicker, and screenHeight must be set before the layout listener can call
     * updateKeyboardState.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion_editor);
        // This local shadows the field and serves only the mp4 check below; parseIntent fills the
        // field.
        CameraUtil recordParams = getIntent().getParcelableExtra("para_recordParameter");
        if (recordParams == null) {
            finish();
            return;
        }
        sourcePath = recordParams.getPath();
        // The clip must end in .mp4 and exist on disk, or the screen closes before any view is
        // bound.
        if (sourcePath == null || !sourcePath.endsWith(".mp4") || !new File(sourcePath).exists()) {
            finish();
        } else {
            bindViews();
            bindListeners();
            // parseIntent stores recordParams only when the record passes isRecordValid. A bad
            // record leaves the field null, this test fails and the screen closes.
            if (parseIntent(getIntent()) && isRecordValid(this.recordParams)) {
                sizeMediaSurfaces();
                setupSurfaces();
                showTextFragment();
                rootLayout = (RelativeLayout) findViewById(R.id.emotionRootView);
                // Read before the layout listener is attached, because the first layout callback
                // compares against it.
                screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                rootLayout.addOnLayoutChangeListener(this);
                adjustBottomMargins();

                EditPageGifReport reporter = new EditPageGifReport();
                reporter.reportEditGifAction((byte) 1, (byte) 1);
            } else {
                finish();
            }
        }
    }

    /**
     * When getRectSize reports a bottom edge different from the real display height, system
     * decorations take part of the screen. In that case the hot-text row's top margin is cut by 12
     * dp and the button row's bottom margin by 10 dp, and their padding is removed. The existing
     * layout params objects are edited in place. Example: if 10 dp converts to 30 px, a
     * bottomMargin of 60 px becomes 30 px.
     */
    private void adjustBottomMargins() {
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.emotion_btn_layout);
        Rect rectangle = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(rectangle);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        if (rectangle.bottom != height) {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) hotTextLayout.getLayoutParams();
            layoutParams1.topMargin = layoutParams1.topMargin -
                    DensityUtil2.dpToPxWithContext(getApplicationContext(), 12.0f);
            hotTextLayout.setPadding(0, 0, 0, 0);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams2.bottomMargin = layoutParams2.bottomMargin - DensityUtil2.dpToPxWithContext(getApplicationContext(), 10.0f);
            bottomLayout.setPadding(0,0, 0, 0);

        }
    }

    /**
     * Loads a new launch into this instance. setIntent keeps later getIntent reads, such as the
     * color in onAttachedToWindow, in step with it. The text is then reset, the cursor hidden and
     * the speed reapplied to whichever players exist.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (parseIntent(intent)) {
            setIntent(intent);
            subtitleEdit.setText(subtitleText);
            subtitleEdit.setCursorVisible(false);
            mediaContainer.requestFocus();
            applySpeed(this.recordParams.getPath(), this.currentSpeed());
        }
    }

    /**
     * Detaching and reattaching the SurfaceView recreates its surface, which runs the callbacks
     * from setupSurfaces again and restarts playback after the pause.
     */
    protected void onResume() {
        super.onResume();
        if (mediaSurface != null) {
            mediaContainer.removeView(mediaSurface);
            mediaContainer.addView(mediaSurface);
        }
        else {
            mediaContainer.removeView(reverseSurface);
            mediaContainer.addView(reverseSurface);
        }
        // An export that completed while the activity was paused skipped its UI callbacks, and
        // this replays them. The overlay path re-enters onExportFinished with the stored path and
        // result. The direct GIF path reports the result and re-enables input.
        if (exporting && exportFinished) {
            // Uses the same text-or-watermark test that chose the export route in startSave and
            // prepareShare, so the replay matches how the export was made.
            if (subtitleEdit.getText().toString().trim().length() > 0 || watermarkView.shouldShowWatermark()) {
                onExportFinished(exportedPath, exportSucceeded);
            } else {
                // The direct route has already converted and scanned the file on its worker
                // thread; only the result message and the unlocking of input are left.
                if (outputPath != null && new File(outputPath).exists()) {
                    hideSaveProgress();
                    showToast(getString(R.string.saving_emoji_to_gallery_success), true);
                } else {
                    hideSaveProgress();
                    showToast(getString(R.string.emoji_save_failed), true);
                }
                subtitleEdit.setEnabled(true);
                exporting = false;
                enableControls();
            }
        }
        // Offers the guideHelper dialog on each resume unless it is already on screen.
        if (!isGuideShowing()) {
            showGuideIfNeeded();
        }
    }

    /**
     * shouldShowDialog decides whether the dialog appears at all. The 200 ms post delays attaching
     * it to the first child of the content view.
     */
    private void showGuideIfNeeded() {
        if (guideHelper.shouldShowDialog()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guideHelper.showDialog((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
                }
            }, 200);
        }
    }

    private void hideGuide() {
        guideHelper.dismissDialog((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }

    private boolean isGuideShowing() {
        return guideHelper.isDialogShowing();
    }

    /**
     * Applies the caller's text color after attach, posted so it runs once the current attach work
     * has returned. A color containing 000000 gets a white stroke and any other color a black one;
     * for example #000000 gives a white stroke and #FFFFFF a black one. The picker is then hidden
     * until the input panel or the keyboard brings it back.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String color = getIntent().getStringExtra("para_text_color");
                if (color != null) {
                    subtitleEdit.setTextColor(Color.parseColor(color));
                    colorPicker.setSelectedColor(color);
                    if (color.contains("000000")) {
                        subtitleEdit.setStrokeColor(getResources().getColor(R.color.white));
                    }
                    else {
                        subtitleEdit.setStrokeColor(getResources().getColor(R.color.black));
                    }
                }
                colorPicker.setVisibility(View.GONE);
            }
        }, 0);
    }

    /**
     * Main-looper handler shared by the delayed posts and the two message codes, so every callback
     * here runs on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_REVERSE_PLAY: {
                    // The spinner is up only while the first reversed copy is being written. This
                    // ends that wait and restores the controls that toggleReversePlay disabled.
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        hideLoading();
                        enableControls();
                    }
                    // Switches direction by making the hidden surface visible. Its surface is
                    // created, its player prepares and starts, and the prepared callback then
                    // hides the other surface after 100 ms and updates reversed.
                    if (mediaPlayer != null || reversePlayer != null) {
                        if (reverseSurface.getVisibility() == View.VISIBLE) {
                            mediaSurface.setVisibility(View.VISIBLE);
                        } else {
                            reverseSurface.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                case MSG_GUIDE_DELAY_CHECK: {
                    onShareComplete(pendingShareType);
                    break;
                }
            }
        }
    };

    /**
     * Runs on every root layout change. With the keyboard up, it shows the mask and the color
     * picker, reapplies the picker selection after 10 ms and adds the keyboard-hide button if it
     * is still wanted. With the keyboard down and the text panel closed, it tears the input UI
     * down. After 300 ms, if the keyboard is still down and the text panel is open, it offers the
     * keyboard-show button.
     */
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateKeyboardState();
        if (keyboardShown) {
            if (maskView != null) {
                maskView.setVisibility(View.VISIBLE);
            }
            if (colorPicker != null) {
                colorPicker.setVisibility(View.VISIBLE);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (colorPicker.getSelectedColor() != null) {
                            colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                        }
                        if (keyboardWanted) {
                            addKeyboardHideButton();
                        }
                    }
                }, 10);
            }
            focusPending = false;
            if (keyboardShown) {
                removeKeyboardShowButton();
            }
        } else {
            if (maskView != null) {
                if (textPanel.getVisibility() != View.VISIBLE) {
                    maskView.setVisibility(View.GONE);
                    colorPicker.setVisibility(View.GONE);
                    showBottomPanels();
                    removeKeyboardHideButton();
                }
                // Keeps the focus while an open triggered by focus is still waiting for the
                // keyboard to appear.
                if (!focusPending) {
                    subtitleEdit.clearFocus();
                }
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!keyboardShown && textPanel.getVisibility() == View.VISIBLE) {
                        addKeyboardShowButton();
                    }
                }
            }, 300);
        }
    }

    /**
     * The first call only records the baseline; later calls recompute keyboardShown when the
     * height has moved. Example: a screenHeight of 1920 gives 1920 / 3 * 2 = 1280, so a visible
     * height of 1100 counts as shown and 1800 as hidden. The integer division runs first, so the
     * threshold can sit slightly below an exact two thirds.
     */
    private void updateKeyboardState() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int height = rect.height();
        if (windowHeight == 0) {
            windowHeight = height;
        } else if (windowHeight != height) {
            windowHeight = height;
            // the keyboard counts as shown once the visible area is below two thirds of the screen
            keyboardShown = windowHeight < screenHeight / 3 * 2;
        }
    }

    /**
     * Hides the bottom panels and floats a new button just above the keyboard. Its click clears
     * keyboardWanted, hides the keyboard, opens the text panel if it is closed (marking source 2)
     * and swaps in the keyboard-show button.
     */
    private void addKeyboardHideButton() {
        if (keyboardHideBtn == null || keyboardHideBtn.getVisibility() != View.VISIBLE) {
            hideBottomPanels();
            keyboardHideBtn = new AlphaBtn(EmotionEditorActivity.this);
            keyboardHideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyboardWanted = false;
                    InputMethodManager imm = (InputMethodManager) EmotionEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
                    removeKeyboardHideButton();
                    if (textPanel.getVisibility() != View.VISIBLE) {
                        showTextPanel();
                        textPanelSource = 2;
                    }
                    addKeyboardShowButton();
                    EditPageGifReport reporter = new EditPageGifReport();
                    reporter.reportEditGifAction((byte) 1, (byte) 16);
                }
            });
            keyboardHideBtn.setImageResource(R.drawable.ic_emotion_hottext_with_keyboard);
            // Refreshes windowHeight so the margin below uses the current keyboard height.
            updateKeyboardState();
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            // Display height minus visible height is the space the keyboard covers. For example,
            // 1920 - 1100 = 820 px, plus 10 dp, puts the button just above the keyboard.
            int windowBottom = point.y - windowHeight;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dpToPx(32.0f), DensityUtil2.dpToPx(32.0f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.rightMargin = DensityUtil2.dpToPx(10.0f);
            params.bottomMargin = windowBottom + DensityUtil2.dpToPx(10.0f);
            keyboardHideBtn.setLayoutParams(params);
            rootLayout.addView(keyboardHideBtn);
        }
    }

    /**
     * The field is nulled, so the next add builds a fresh button.
     */
    private void removeKeyboardHideButton() {
        if (keyboardHideBtn != null && keyboardHideBtn.getVisibility() == View.VISIBLE) {
            rootLayout.removeView(keyboardHideBtn);
            keyboardHideBtn = null;
        }
    }

    /**
     * Adds a button above the text panel for reopening the keyboard. The button only exists while
     * the keyboard is down, so toggleSoftInput opens it; the field then takes focus with the caret
     * at the end.
     */
    private void addKeyboardShowButton() {
        if (keyboardShowBtn == null || keyboardShowBtn.getVisibility() != View.VISIBLE) {
            keyboardShowBtn = new AlphaBtn(EmotionEditorActivity.this);
            keyboardShowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditPageGifReport reporter = new EditPageGifReport();
                    reporter.reportEditGifAction((byte) 1, (byte) 17);
                    InputMethodManager imm = (InputMethodManager) EmotionEditorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    subtitleEdit.requestFocus();
                    subtitleEdit.setSelection(subtitleEdit.getText().length());
                }
            });
            keyboardShowBtn.setImageResource(R.drawable.ic_keyboard);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dpToPx(32.0f), DensityUtil2.dpToPx(32.0f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ABOVE, R.id.emotion_text_container);
            params.rightMargin = DensityUtil2.dpToPx(10.0f);
            params.bottomMargin = DensityUtil2.dpToPx(10.0f);
            keyboardShowBtn.setLayoutParams(params);
            rootLayout.addView(keyboardShowBtn);
        }
    }

    private void removeKeyboardShowButton() {
        if (keyboardShowBtn != null) {
            rootLayout.removeView(keyboardShowBtn);
            keyboardShowBtn = null;
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Deletes the reversed temporary clip and clears the save-or-share flag in ConfigStore before
     * teardown.
     */
    protected void onDestroy() {
        if (reverseVideoPath != null && new File(reverseVideoPath).exists()) {
            new File(reverseVideoPath).delete();
        }
        clearSaveFlag();
        super.onDestroy();
    }

    private void clearSaveFlag() {
        ConfigStore.setHasSaveShare(false);
    }

    /**
     * A record is usable only with a non-empty path to an existing file and a width and height
     * both above zero.
     */
    private boolean isRecordValid(CameraUtil cameraUtil) {
        return cameraUtil != null && !TextUtils.isEmpty(cameraUtil.getPath())
                && KFileUtil.isFileExist(cameraUtil.getPath())
                && cameraUtil.getHeight() > 0
                && cameraUtil.getWidth() > 0;
    }

    /**
     * Both surfaces follow one pattern. surfaceCreated builds the player once and sets its
     * listeners, surfaceChanged points it at its file and prepares it, and surfaceDestroyed
     * releases it and nulls the field, which is why other code checks the players for null. A
     * player that reports it has stopped playing is restarted, so playback loops.
     */
    private void setupSurfaces() {
        mediaSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer == null) {
                    mediaPlayer = new VideoPlayer();
                    mediaPlayer.setOnPreparedListener(new VideoPlayer.PlayerPreparedListener() {
                        @Override
                        public void onPrepared(VideoPlayer player) {
                            // A new player takes the speed radio's current choice, so switching
                            // direction keeps the chosen speed.
                            float currentSpeed = currentSpeed();
                            player.setSpeed(currentSpeed);
                            player.startPlay();
                            // The other surface is hidden 100 ms after this player starts, and
                            // reversed is set at the same moment, so the flag matches the surface
                            // left showing.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reverseSurface.setVisibility(View.GONE);
                                    reversed = false;
                                }
                            }, 100);
                        }
                    });
                    mediaPlayer.setOnStateListener(new VideoPlayer.PlayerStateListener() {
                        @Override
                        public void onStateChanged(VideoPlayer player, boolean playing) {
                            if (!playing) {
                                player.restart();
                            }
                        }
                    });
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mediaPlayer != null) {
                    layoutWatermark();
                    // The data source is set on every surfaceChanged, so a size change prepares
                    // the forward clip again; layoutWatermark realigns the watermark with the
                    // surface first.
                    mediaPlayer.setDataSource(holder.getSurface(), recordParams.getPath(), true);
                    mediaPlayer.prepare();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        reverseSurface.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (reversePlayer == null) {
                    reversePlayer = new VideoPlayer();
                    reversePlayer.setOnPreparedListener(new VideoPlayer.PlayerPreparedListener() {
                        @Override
                        public void onPrepared(VideoPlayer player) {
                            float currentSpeed = currentSpeed();
                            player.setSpeed(currentSpeed);
                            player.startPlay();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mediaSurface.setVisibility(View.GONE);
                                    reversed = true;
                                }
                            }, 100);
                        }
                    });
                    reversePlayer.setOnStateListener(new VideoPlayer.PlayerStateListener() {
                        @Override
                        public void onStateChanged(VideoPlayer player, boolean playing) {
                            if (!playing) {
                                player.restart();
                            }
                        }
                    });
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (reversePlayer != null) {
                    layoutWatermark();
                    // The reverse player is prepared only once the reversed file exists;
                    // toggleReversePlay makes this surface visible only after writing it.
                    if (reverseVideoPath != null && new File(reverseVideoPath).exists()) {
                        reversePlayer.setDataSource(holder.getSurface(), reverseVideoPath, true);
                        reversePlayer.prepare();
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (reversePlayer != null) {
                    reversePlayer.release();
                    reversePlayer = null;
                }
            }
        });

        // The cursor is hidden and focus is moved to the media container, so the edit field does
        // not start focused, which would open the input panel through its focus listener.
        subtitleEdit.setText(subtitleText);
        subtitleEdit.setCursorVisible(false);
        mediaContainer.requestFocus();
        guideHelper = new MarketScoreDialog();
    }

    /**
     * Accepts the intent only when it carries both the record and rotation extras and the record
     * passes isRecordValid. It then stores the record, rotation and source type, and reads the
     * text, preset text and color, which default to empty text and #FFFFFF. It returns true in
     * every case, so onCreate relies on its own check of the field.
     */
    private boolean parseIntent(Intent intent) {
        if (intent != null && intent.hasExtra("para_recordParameter") && intent.hasExtra("para_rotation")) {
            CameraUtil cameraUtil = intent.getParcelableExtra("para_recordParameter");
            if (isRecordValid(cameraUtil)) {
                this.recordParams = cameraUtil;
                this.rotation = Rotation.fromInt(intent.getIntExtra("para_rotation", 0));
                this.sourceType = intent.getIntExtra("para_from", 0);
                if (intent.hasExtra("para_gif_text")) {
                    subtitleText = intent.getStringExtra("para_gif_text");
                } else {
                    subtitleText = "";
                }
                if (intent.hasExtra("para_user_select_text")) {
                    userSubtitle = intent.getStringExtra("para_user_select_text");
                } else {
                    userSubtitle = "";
                }
                if (intent.hasExtra("para_text_color")) {
                    colorPicker.setSelectedColor(intent.getStringExtra("para_text_color"));
                }
                else {
                    colorPicker.setSelectedColor("#FFFFFF");
                }
                effectsData = intent.getParcelableExtra("param_special_effects_data");
            }
        }
        return true;
    }

    /**
     * Sets the surface height to the screen width minus the container's left and right padding,
     * for example 1080 - 20 - 20 = 1040 px. Both surfaces share one params object, so they get the
     * same size.
     */
    private void sizeMediaSurfaces() {
        ViewGroup.LayoutParams params = mediaSurface.getLayoutParams();
        params.height = DensityUtil2.getScreenWidth() - mediaContainer.getPaddingLeft()
                - mediaContainer.getPaddingRight();
        mediaSurface.setLayoutParams(params);
        reverseSurface.setLayoutParams(params);
    }

    /**
     * Finds every view and sets up the first-run hints. If the hot-text icon was never clicked and
     * its tip never shown, the tip appears; if only the click is missing, a red badge shows;
     * otherwise there is no badge. The decoration test from adjustBottomMargins trims the hot-text
     * row's bottom margin by 10 dp. The watermark is hidden when the user has turned it off, and
     * the loading overlay starts hidden.
     */
    private void bindViews() {
        maskView = findViewById(R.id.mask);
        saveBtn = (PicEditSaveButton) findViewById(R.id.iv_save);
        shareLayout = (LinearLayout) findViewById(R.id.iv_share_layout);
        shareBtn = (AlphaBtn) findViewById(R.id.emotionShareBtn);
        mediaSurface = (SurfaceView) findViewById(R.id.emotionMediaSurface);
        reverseSurface = (SurfaceView) findViewById(R.id.emotionMediaSurfaceReverse);
        mediaContainer = (RelativeLayout) findViewById(R.id.mediaSurfaceContainer);
        subtitleEdit = (EmotionSubtitleEditText) findViewById(R.id.emotionInputText);
        subtitleEdit.setBgTextSize(23);
        colorPicker = (ColorPicker) findViewById(R.id.emotion_color_picker);
        hotTextLayout = (LinearLayout) findViewById(R.id.emotion_hottext_ll);
        hotTextBtn = (AlphaBtn) findViewById(R.id.emotion_hottext_iv);
        if (!ConfigStore.isHasClickHotTextIcon() && !ConfigStore.isHasShowEditpageHottextTip()) {
            showLeadTip();
        }
        else if (!ConfigStore.isHasClickHotTextIcon()) {
            hotTextBtn.showBadge();
            hotTextBtn.getBadgeViewHelper().setBadgeBackgroundColor(getResources().getColor(R.color.badge_color_red));
            hotTextBtn.getBadgeViewHelper().setBadgeHorizontalMargin(0);
            hotTextBtn.getBadgeViewHelper().setBadgeVerticalMargin(0);
        }
        else {
            hotTextBtn.hideBadge();
        }

        hotTextView = (StyleTextView) findViewById(R.id.emotion_hottext_tv);

        Rect rectangle = new Rect();
        getWindowManager().getDefaultDisplay().getRectSize(rectangle);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        if (rectangle.bottom != height) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hotTextLayout.getLayoutParams();
            layoutParams.bottomMargin = layoutParams.bottomMargin -
                    DensityUtil2.dpToPxWithContext(getApplicationContext(), 10.0f);
            hotTextView.setPadding(0, 0, 0, 0);
        }

        closeBtn = (AlphaBtn) findViewById(R.id.iv_close);
        textPanel = findViewById(R.id.emotion_text_container);
        speedGroup = (RadioGroup) findViewById(R.id.raddioGroupSpeed);
        sep1 = findViewById(R.id.radioSep1);
        sep2 = findViewById(R.id.radioSep2);
        bottomToolsLayout = (LinearLayout) findViewById(R.id.editpage_bottom_tools_layout);
        inputContainer = (RelativeLayout) findViewById(R.id.emotionEmotionInputTextContainer);
        speedFastBtn = (RadioButton) findViewById(R.id.emotionSpeedFast);
        speedNormalBtn = (RadioButton) findViewById(R.id.emotionSpeedNormal);
        speedLowBtn = (RadioButton) findViewById(R.id.emotionSpeedLow);
        topSavingLayout = (LinearLayout) findViewById(R.id.emotion_top_saving_layout);
        saveTipIcon = (ImageView) findViewById(R.id.emotion_top_save_tip_icon);
        saveTipText = (TextView) findViewById(R.id.emotion_top_tip_tv);
        watermarkView = (WatermarkView) findViewById(R.id.watermark);
        if (WatermarkUtil.isWatermarkHidden(this.getBaseContext())) {
            watermarkView.setVisibility(View.GONE);
        }
        watermarkPanel = (RelativeLayout) findViewById(R.id.rl_watermark_controller);
        reverseBtn = (Button) findViewById(R.id.emotion_reverse_play);
        loadingLayout = (RelativeLayout) findViewById(R.id.emotion_loading_layout);
        loadingIcon = (ImageView) findViewById(R.id.emotion_loading_iv);
        loadingLayout.setVisibility(View.GONE);
    }

    private void hideLeadTip() {
        if (leadTipView != null && leadTipView.getVisibility() == View.VISIBLE) {
            leadTipView.clearAnimation();
            leadTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the tip as shown in ConfigStore first, so bindViews will not show it on later
     * launches. It fades in over 200 ms and fades out after 2500 ms. The fade-out leaves it
     * VISIBLE at zero alpha, so hideLeadTip still clears it.
     */
    private void showLeadTip() {
        leadTipView = (TextView) findViewById(R.id.hottext_lead_tip_tv);
        ConfigStore.setHasShowEditpageHottextTip(true);
        leadTipView.setVisibility(View.VISIBLE);
        leadTipView.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                if (leadTipView.getVisibility() == View.VISIBLE) {
                    leadTipView.animate()
                            .alpha(1.0f)
                            .alpha(0.0f)
                            .setDuration(200)
                            .start();
                }
            }
        }, 2500);
    }

    /**
     * The fragment reports hot-text picks back through setEmotionText and onEmotionCancelled.
     * commitAllowingStateLoss lets it be added even after the activity state has been saved.
     */
    private void showTextFragment() {
        if (!fragmentAdded) {
            fragmentAdded = true;
            textFragment = new EmotionTextFragment();
            textFragment.setListener(this);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.emotion_text_container, textFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Every clickable view shares onClick; the remaining views get their own listeners below.
     */
    private void bindListeners() {
        saveBtn.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        watermarkView.setOnClickListener(this);
        hotTextBtn.setOnClickListener(this);
        hotTextView.setOnClickListener(this);
        reverseBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                EditPageGifReport reporter = new EditPageGifReport();
                // Each choice turns its own label white, greys the other two and sets the speed on
                // the live players: 0.5 for low, 1.0 for normal and 2.0 for fast. sep2 shows only
                // for low and sep1 only for fast.
                switch (checkedId) {
                    case R.id.emotionSpeedLow: {
                        speedLowBtn.setTextColor(Color.parseColor("#ffffff"));
                        speedNormalBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        speedFastBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        sep1.setVisibility(View.GONE);
                        sep2.setVisibility(View.VISIBLE);
                        applySpeed(recordParams.getPath(), 0.5f);
                        reporter.reportEditGifAction((byte) 1, (byte) 10);
                        break;
                    }
                    case R.id.emotionSpeedNormal: {
                        speedLowBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        speedNormalBtn.setTextColor(Color.parseColor("#ffffff"));
                        speedFastBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        sep1.setVisibility(View.GONE);
                        sep2.setVisibility(View.GONE);
                        applySpeed(recordParams.getPath(), 1.0f);
                        reporter.reportEditGifAction((byte) 1, (byte) 8);
                        break;
                    }
                    case R.id.emotionSpeedFast: {
                        speedLowBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        speedNormalBtn.setTextColor(Color.parseColor("#3F3F3F"));
                        speedFastBtn.setTextColor(Color.parseColor("#ffffff"));
                        sep1.setVisibility(View.VISIBLE);
                        sep2.setVisibility(View.GONE);
                        applySpeed(recordParams.getPath(), 2.0f);
                        reporter.reportEditGifAction((byte) 1, (byte) 9);
                        break;
                    }
                }
                resetSaveButton();
            }
        });
        subtitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The new text is mirrored into subtitleText and into the fragment, when it
                // exists, so hasSettingsChanged and the text panel see it.
                subtitleEdit.setHasSetSize(false);
                subtitleEdit.invalidate();
                subtitleText = s.toString();
                if (textFragment != null) {
                    textFragment.updateText(subtitleText);
                }
                resetSaveButton();
            }
        });
        // Gaining focus opens the input panel if the mask is not up yet and sets focusPending for
        // onLayoutChange. Losing focus hides the keyboard. Unless the text panel is open, it also
        // removes the mask, the hide button and the picker and brings the watermark to the front.
        subtitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (maskView.getVisibility() != View.VISIBLE) {
                        focusPending = true;
                        showInputPanel();
                    }
                    keyboardWanted = true;
                    EditPageGifReport helper = new EditPageGifReport();
                    helper.reportEditGifAction((byte) 1, (byte) 11);
                } else {
                    focusPending = false;
                    if (textPanel.getVisibility() != View.VISIBLE) {
                        maskView.setVisibility(View.GONE);
                        removeKeyboardHideButton();
                        colorPicker.setVisibility(View.GONE);
                        watermarkView.bringToFront();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
                    removeKeyboardHideButton();
                }
            }
        });
        // An ACTION_UP outside the edit field's on-screen bounds closes the whole input state,
        // including the text panel. The listener returns true for every event, so the mask takes
        // all touches while it is visible.
        maskView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Rect rect = new Rect();
                    subtitleEdit.getGlobalVisibleRect(rect);
                    if (!rect.contains((int)event.getX(), (int)event.getY())) {
                        showBottomPanels();
                        subtitleEdit.clearFocus();
                        maskView.setVisibility(View.GONE);
                        removeKeyboardHideButton();
                        colorPicker.setVisibility(View.GONE);
                        if (textPanel.getVisibility() == View.VISIBLE) {
                            hideTextPanel();
                            showBottomPanels();
                        }
                    }
                }
                return true;
            }
        });
        // While the watermark panel is open, a touch above its top edge closes it and is consumed.
        // Any other touch returns false, so the view's click listener still runs.
        watermarkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (watermarkPanel.getVisibility() == View.VISIBLE 
                        && event.getY() < watermarkPanel.getTop()) {
                    hideWatermarkPanel();
                    consumed = true;
                }
                return consumed;
            }
        });
        // Picking a color recolors the text, with a white stroke for #000000 and a black stroke
        // for any other color. The save button is reset because the GIF no longer matches the
        // screen.
        colorPicker.setColorSelectCallback(new ColorPicker.ColorSelectCallback() {
            @Override
            public void onColorSelected(String color) {
                if (subtitleEdit != null && color != null) {
                    if (color != null) {
                        if (color.contains("#000000")) {
                            subtitleEdit.setStrokeColor(getResources().getColor(R.color.white));
                        } else {
                            subtitleEdit.setStrokeColor(getResources().getColor(R.color.black));
                        }
                        subtitleEdit.setTextColor(Color.parseColor(color));
                    }
                    subtitleEdit.setTextColor(Color.parseColor(color));
                    resetSaveButton();
                }
            }
        });
    }

    /**
     * Back closes the topmost layer first: the guideHelper dialog, then the watermark panel.
     * During an export it does nothing more. Otherwise it drops the edit focus, or closes the text
     * panel, or finally returns the color and text with result code 0x10 and leaves.
     */
    public void onBackPressed() {
        if (isGuideShowing()) {
            hideGuide();
        }
        else if (watermarkPanel.getVisibility() == View.VISIBLE) {
            hideWatermarkPanel();
        }
        else if (!exporting) {
            if (subtitleEdit.hasFocus()) {
                subtitleEdit.clearFocus();
                keyboardWanted = true;
            } else if (textPanel.getVisibility() == View.VISIBLE) {
                keyboardWanted = true;
                hideTextPanel();
                maskView.setVisibility(View.GONE);
                removeKeyboardHideButton();

                if (textPanel.getVisibility() != View.VISIBLE) {
                    showTextPanel();
                }
                colorPicker.setVisibility(View.GONE);
                subtitleEdit.clearFocus();
                showBottomPanels();
            } else {
                EditPageGifReport reporter = new EditPageGifReport();
                reporter.reportEditGifAction((byte) 1, (byte) 4);
                Intent intent = new Intent();
                intent.putExtra("para_text_color", colorPicker.getSelectedColor());
                intent.putExtra("para_gif_text", subtitleEdit.getText());
                setResult(0x10, intent);
                super.onBackPressed();
            }
        }
    }

    /**
     * A hot-text pick becomes both the field text and the preset, so isSubtitleUnchanged counts it
     * as unchanged until the user edits it.
     */
    @Override
    public void setEmotionText(String text) {
        subtitleFromHotText = true;
        userSubtitle = text;
        subtitleEdit.setText(text);
        resetSaveButton();
    }

    @Override
    public void onEmotionCancelled() {
        hideTextPanel();
    }

    /**
     * Slides the panel down by its own height over 100 ms. Only when the animation ends does the
     * panel become GONE, send the subtitle report, bring the bottom panels back unless the
     * keyboard-hide button is up, and drop the keyboard-show button.
     */
    private void hideTextPanel() {
        if (textPanel != null && textPanel.getVisibility() == View.VISIBLE) {
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    textPanel.setVisibility(View.GONE);
                    reportSubtitleEdit();
                    if (keyboardHideBtn == null || keyboardHideBtn.getVisibility() != View.VISIBLE) {
                        showBottomPanels();
                    }
                    removeKeyboardShowButton();
                }
            };
            AnimationUtil.startObjectAnimator(listener, 100, textPanel,
                    "translationY", textPanel.getHeight());
        }
    }

    private boolean isSubtitleEmpty() {
        return TextUtils.isEmpty(subtitleEdit.getText().toString());
    }

    /**
     * True only when a non-empty preset equals the current text. A preset of "hi" with the text
     * "hi" gives true; an empty preset gives false whatever the text.
     */
    private boolean isSubtitleUnchanged() {
        String text = subtitleEdit.getText().toString();
        return (!TextUtils.isEmpty(userSubtitle) && userSubtitle.equals(text));
    }

    /**
     * Reports the text, its color, whether it came from a hot-text pick, whether it differs from
     * the preset and how the panel was opened. It then clears the hot-text flag for the next
     * session.
     */
    private void reportSubtitleEdit() {
        int edit = isSubtitleUnchanged() ? 1 : 2;
        HottextClickReport helper = new HottextClickReport();
        helper.reportHottextClick((byte) 2,
                !subtitleFromHotText ? (byte) 2 : (byte) 1, (byte)edit, subtitleEdit.getText().toString(),
                colorPicker.getSelectedColor(), textPanelSource, (byte) 2);
        subtitleFromHotText = false;
    }

    @Override
    public void onClick(View v) {
        handleClickId(v.getId());
    }

    /**
     * Every click is ignored while exporting. Save in state 3 acts as back; otherwise it starts a
     * fresh save to a new GIF path, locks the text field and reports. Share opens the choice of
     * target, hot text opens the text panel, reverse flips the direction and the watermark toggles
     * its panel.
     */
    private void handleClickId(int id) {
        if (!exporting) {
            EditPageGifReport reporter = new EditPageGifReport();
            switch (id) {
                case R.id.iv_close: {
                    Intent intent = new Intent();
                    intent.putExtra("para_text_color", colorPicker.getSelectedColor());
                    intent.putExtra("para_gif_text", subtitleEdit.getText());
                    setResult(0x10, intent);
                    reporter.reportEditGifAction((byte) 1, (byte) 5);
                    reporter.reportEditGifAction((byte) 1, (byte) 4);
                    finish();
                    break;
                }
                case R.id.iv_save:
                    if (saveBtn.getButtonState() == 3) {
                        onBackPressed();
                    } else {
                        // -1 tells onExportFinished that this run is a save, so it shows the saved
                        // toast instead of sharing.
                        pendingShareType = -1;
                        outputPath = AppDirs.newGifPath();
                        startSave();
                        subtitleEdit.setEnabled(false);
                        reporter.reportEditGifAction((byte) 1, (byte) 2);
                        saveEffectsParams(2);
                    }
                    break;
                case R.id.iv_share_layout:
                case R.id.emotionShareBtn:
                    enableOrientationListener();
                    reporter.reportEditGifAction((byte) 1, (byte) 3);
                    addShareEvent(1);
                    saveEffectsParams(3);
                    break;
                case R.id.emotion_hottext_iv:
                case R.id.emotion_hottext_tv:
                    hideLeadTip();
                    showTextPanel();
                    textPanelSource = 1;
                    break;
                case R.id.emotion_reverse_play: {
                    toggleReversePlay();
                    resetSaveButton();
                    break;
                }
                case R.id.iv_decorate_watermark:
                case R.id.watermark: {
                    if (!exporting || exportFinished) {
                        if (watermarkPanel.getVisibility() == View.VISIBLE) {
                            hideWatermarkPanel();
                        }
                        else {
                            showWatermarkPanel();
                        }
                        reporter.reportEditGifAction((byte) 1, (byte) 7);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows one custom toast at a time, found by its tag; a call made while one is up is dropped.
     * The bottom margin is half the height difference between the tools row and the save button,
     * for example (200 - 120) / 2 = 40 px, plus 42, 15 and 32 dp. Without autoRemove the toast
     * stays until removeToast.
     */
    private void showToast(String toast, boolean autoRemove) {
        if (rootLayout.findViewWithTag("self_toast") == null) {
            final TextView toastView = new TextView(jp.co.cyberagent.app.context.AppContextHolder.context);
            toastView.setPadding(DensityUtil2.dpToPx(16.0f),
                    DensityUtil2.dpToPx(6.0f),
                    DensityUtil2.dpToPx(16.0f),
                    DensityUtil2.dpToPx(6.0f));
            toastView.setBackground(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().
                    getDrawable(R.drawable.video_edit_corner_toast_bg));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            toastView.setText(toast);
            toastView.setTextSize(14.0f);
            toastView.setTextColor(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getColor(R.color.white));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int bottomMargin = (int) ((bottomToolsLayout.getHeight()-
                                    saveBtn.getHeight()) / 2f
                            + DensityUtil2.dpToPx(42.0f))
                            + DensityUtil2.dpToPx(15.0f) +
                            DensityUtil2.dpToPx(32.0f);
            layoutParams.bottomMargin = bottomMargin;
            toastView.setLayoutParams(layoutParams);
            toastView.setTag("self_toast");
            rootLayout.addView(toastView);
            if (autoRemove) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.removeView(toastView);
                    }
                }, 2000);
            }
        }
    }

    private void removeToast() {
        if (rootLayout.findViewWithTag("self_toast") != null) {
            final TextView toastView = (TextView) rootLayout.findViewWithTag("self_toast");
            rootLayout.removeView(toastView);
        }
    }

    /**
     * Opening the panel counts as clicking the hot-text icon, so the badge does not come back. The
     * panel slides up from 230 dp below to 0 over 100 ms, and the input panel opens with it.
     */
    private void showTextPanel() {
        if (!ConfigStore.isHasClickHotTextIcon()) {
            ConfigStore.setHasClickHotTextIcon(true);
        }
        hotTextBtn.hideBadge();
        hideBottomPanels();
        showTextFragment();
        textFragment.updateText(subtitleText);
        textPanel.setVisibility(View.VISIBLE);
        AnimationUtil.startObjectAnimator(null, 100, textPanel, "translationY",
                DensityUtil2.dpToPxWithContext(getApplicationContext(), 230.0f), 0.0f);
        showInputPanel();
        EditPageGifReport helper = new EditPageGifReport();
        helper.reportEditGifAction((byte) 1, (byte) 6);
    }

    /**
     * Turning reverse off restyles the button and flips at once. Turning it on restyles the
     * button, then either reuses the reversed file or, the first time, shows the spinner, disables
     * the controls and writes the file on a worker thread before asking the handler to flip.
     */
    private void toggleReversePlay() {
        uiHandler.removeMessages(MSG_STOP_REVERSE_PLAY);
        if (reversed) {
            reverseBtn.setBackgroundColor(Color.parseColor("#1A000000"));
            reverseBtn.setTextColor(Color.parseColor("#3F3F3F"));
            uiHandler.sendEmptyMessage(MSG_STOP_REVERSE_PLAY);
        } else {
            reverseBtn.setBackgroundColor(Color.parseColor("#FF4AD492"));
            reverseBtn.setTextColor(getResources().getColor(R.color.white));
            if (reverseVideoPath == null) {
                showLoading();
                // The path is set on the UI thread before the worker starts, so later toggles see
                // it as non-null and reuse the file.
                reverseVideoPath = AppDirs.newReverseVideoPath();
                disableControls();
                new Thread(new Runnable() {
                    public void run() {
                        // Reverses the original clip into reverseVideoPath; the flip is requested
                        // only after this returns.
                        copyToReverse(recordParams.getPath());
                        uiHandler.sendEmptyMessage(MSG_STOP_REVERSE_PLAY);
                    }
                }).start();
            } else {
                uiHandler.sendEmptyMessage(MSG_STOP_REVERSE_PLAY);
            }
            EditPageGifReport helper = new EditPageGifReport();
            helper.reportEditGifAction((byte) 1, (byte) 15);
        }
    }

    /**
     * Spins the icon about its centre, one turn every 1000 ms, with no end until hideLoading
     * cancels it. A second call while the overlay is up does nothing.
     */
    private void showLoading() {
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnim.setInterpolator(lin);
            loadingAnim.setRepeatCount(-1);
            loadingAnim.setDuration(1000);
            loadingAnim.setFillAfter(false);
            loadingIcon.setAnimation(loadingAnim);
            loadingAnim.start();
        }
    }

    private void hideLoading() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            if (loadingAnim != null) {
                loadingAnim.cancel();
            }
            loadingIcon.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void copyToReverse(String source) {
        EmojiSaver.reverseVideo(source, reverseVideoPath);
    }

    private void showInputPanel() {
        maskView.setVisibility(View.VISIBLE);
        colorPicker.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (colorPicker.getSelectedColor() != null) {
                    colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                }
            }
        }, 10);
        inputContainer.bringToFront();
        subtitleEdit.setCursorVisible(true);
    }

    /**
     * Sets the speed on whichever players exist; a player created later reads currentSpeed in its
     * prepared callback instead.
     */
    private void applySpeed(String path, float speed) {
        if (mediaPlayer != null) {
            mediaPlayer.setSpeed(speed);
        }
        if (reversePlayer != null) {
            reversePlayer.setSpeed(speed);
        }
    }

    /**
     * Maps the checked radio to a factor: 0.5 for low, 2.0 for fast and 1.0 for anything else.
     * When no player exists it returns 1.0 whatever is checked.
     */
    private float currentSpeed() {
        float value = 1.0f;
        if (mediaPlayer != null || reversePlayer != null) {
            if (speedGroup.getCheckedRadioButtonId() == R.id.emotionSpeedLow) {
                value = 0.5f;
            } else {
                if (speedGroup.getCheckedRadioButtonId() == R.id.emotionSpeedFast) {
                    value = 2.0f;
                }
            }
        }
        return value;
    }

    /**
     * Uses the same radio mapping to give a report code: 3 for low, 1 for fast, 2 otherwise, and 0
     * when no player exists.
     */
    private int speedCode() {
        int code = 0;
        if (mediaPlayer == null && reversePlayer == null) {
            code = 0;
        } else {
            if (speedGroup.getCheckedRadioButtonId() == R.id.emotionSpeedLow) {
                code = 3;
            } else {
                if (speedGroup.getCheckedRadioButtonId() == R.id.emotionSpeedFast) {
                    code = 1;
                } else {
                    code = 2;
                }
            }
        }
        return code;
    }

    /**
     * With no friend share targets it goes straight to prepareShare with type 0, which ends in the
     * system share chooser. Otherwise it builds the share dialog once. Picking a target stores its
     * type and prepares the file; cancelling resets the type to -1.
     */
    public void enableOrientationListener() {
        if (ShareTargets.getFriendShareTargets().size() == 0) {
            pendingShareType = 0;
            prepareShare();
        } else {
            if (effectDialog == null) {
                effectDialog = new ShareDialog(this);
                effectDialog.setTargets(ShareTargets.getFriendShareTargets());
                effectDialog.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                    @Override
                    public void onClick(ShareTargets.ShareTarget data) {
                        if (data != null) {
                            pendingShareType = data.targetType;
                            prepareShare();
                        }
                    }
                });
                effectDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingShareType = -1;
                    }
                });
            }
            effectDialog.showDialog();
        }
    }

    /**
     * Compares the current speed, text, watermark and direction with the values recorded at the
     * last save or share. Any difference means outputPath no longer matches and a new export is
     * needed.
     */
    private boolean hasSettingsChanged() {
        return (currentSpeed() != speedValue
                || !lastSubtitle.equals(subtitleText)
                || lastMarkRes != watermarkView.getMarkResId()
                || reversed != lastReversed);
    }

    /**
     * Shares the current edit and exports only when needed. Text or a watermark sends it through
     * the overlay recording, and onExportFinished shares because pendingShareType is set.
     * Otherwise a worker converts the clip directly and shares from the UI thread. When nothing
     * has changed, the existing outputPath is shared again; a save records the same settings, so
     * sharing right after a save reuses the saved GIF.
     */
    private void prepareShare() {
        if (subtitleEdit.getText().toString().trim().length() > 0 || watermarkView.shouldShowWatermark()) {
            if (hasSettingsChanged()) {
                lastMarkRes = watermarkView.getMarkResId();
                speedValue = currentSpeed();
                lastSubtitle = subtitleText;
                lastReversed = reversed;
                beginSave();
                // This toast has no timeout; onExportFinished removes it before sharing or showing
                // a failure.
                showToast("正在准备分享...", false);
                outputPath = AppDirs.newGifPath();
                exporting = true;
                exportFinished = false;
                startExportWithOverlay();
            } else {
                if (ShareTargets.getFriendShareTargets().size() == 0) {
                    shareFile(outputPath);
                } else {
                    shareSavedFile();
                }
            }
        } else {
            if (hasSettingsChanged()) {
                lastMarkRes = watermarkView.getMarkResId();
                speedValue = currentSpeed();
                lastSubtitle = subtitleText;
                lastReversed = reversed;
                beginSave();
                outputPath = AppDirs.newGifPath();
                exporting = true;
                exportFinished = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // reversed decides whether the reversed copy or the original is the input.
                        if (reversed) {
                            exportGif(reverseVideoPath, outputPath);
                        } else {
                            exportGif(recordParams.getPath(), outputPath);
                        }
                        // The result is posted to the UI thread whether or not the screen is
                        // resumed, and the flags are cleared there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideSaveProgress();
                                if (ShareTargets.getFriendShareTargets().size() > 0) {
                                    shareSavedFile();
                                } else {
                                    shareFile(outputPath);
                                }
                                enableControls();
                                exporting = false;
                                exportFinished = true;
                            }
                        });
                    }
                }).start();
            } else {
                if (ShareTargets.getFriendShareTargets().size() == 0) {
                    shareFile(outputPath);
                } else {
                    shareSavedFile();
                }
            }
        }
    }

    /**
     * Records the settings for hasSettingsChanged, marks the export as running and chooses a
     * route: text or a watermark go through the overlay recording, and anything else is converted
     * on a worker thread. If the screen is paused when the direct conversion ends, the UI step is
     * skipped and exporting stays true with exportFinished true, which onResume picks up.
     */
    private void startSave() {
        speedValue = currentSpeed();
        lastSubtitle = subtitleEdit.getText().toString();
        lastMarkRes = watermarkView.getMarkResId();
        lastReversed = reversed;
        exporting = true;
        exportFinished = false;
        if (subtitleEdit.getText().toString().trim().length() > 0 || watermarkView.shouldShowWatermark()) {
            beginSave();
            speedValue = currentSpeed();
            lastSubtitle = subtitleText;
            lastMarkRes = watermarkView.getMarkResId();
            startExportWithOverlay();
        } else {
            beginSave();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (reversed) {
                        exportGif(reverseVideoPath, outputPath);
                    } else {
                        exportGif(recordParams.getPath(), outputPath);
                    }
                    // Set before the UI step, so onResume can tell the conversion is done when
                    // that step is skipped.
                    exportFinished = true;
                    ConfigStore.setHasSaveShare(true);
                    scanSavedFile(outputPath);
                    if (isResumed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (new File(outputPath).exists()) {
                                    hideSaveProgress();
                                    if (!isGuideShowing()) {
                                        showGuideIfNeeded();
                                    }
                                    showToast(getString(R.string.saving_emoji_to_gallery_success), true);
                                } else {
                                    hideSaveProgress();
                                    showToast(getString(R.string.emoji_save_failed), true);
                                }
                                enableControls();
                                subtitleEdit.setEnabled(true);
                                exporting = false;
                                exportFinished = true;
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Every GIF is written at 240 by 240 with the speed stored in speedValue. Controls stay
     * disabled during exports, so this matches the speed recorded when the save began.
     */
    public void exportGif(String input, String output) {
        EmojiSaver.convertToGif(input, 240, 240, output, speedValue);
    }

    /**
     * Records the chosen source, reversed or forward, at its own width and height with the overlay
     * drawn in. Non-empty text is captured as a bitmap of the input container, so the recording
     * shows the text as it is styled on screen; a visible watermark passes its resource id. Each
     * listener outcome recycles the bitmap and records the result before calling onExportFinished.
     */
    private void startExportWithOverlay() {
        final CameraUtil exportParams = new CameraUtil(recordParams.getWidth(), recordParams.getHeight(),
                0, null, null,
                reversed ? reverseVideoPath : recordParams.getPath());
        exportTask = new VideoWatermarkRecorder(getApplicationContext(), rotation, exportParams, true);
        if (subtitleEdit != null && subtitleEdit.getText().toString().trim().length() > 0) {
            inputContainer.setDrawingCacheEnabled(true);
            snapshotBitmap = Bitmap.createBitmap(inputContainer.getDrawingCache());
            inputContainer.setDrawingCacheEnabled(false);
            exportTask.setOverlayBitmap(snapshotBitmap);
        }
        if (watermarkView.shouldShowWatermark()) {
            exportTask.setWatermarkResId(watermarkView.getMarkResId());
        }
        exportTask.setProgressListener(new VideoWatermarkRecorder.ProgressListener() {
            @Override
            public void onStopped() {
                if (snapshotBitmap != null) {
                    snapshotBitmap.recycle();
                }
                exportSucceeded = false;
                onExportFinished(null, false);
            }

            @Override
            public void onCancelled() {
                if (snapshotBitmap != null) {
                    snapshotBitmap.recycle();
                }
                exportSucceeded = false;
                onExportFinished(null, false);
            }

            @Override
            public void onSaved(String path, int width, int height) {
                ConfigStore.setHasSaveShare(true);
                if (snapshotBitmap != null) {
                    snapshotBitmap.recycle();
                }
                exportSucceeded = true;
                exportedPath = path;
                onExportFinished(path, true);
            }
        });
        exportTask.start();
    }

    /**
     * On failure, exporting is cleared, the partial file deleted and the failure shown only while
     * resumed; otherwise onResume replays it.
     */
    private void onExportFinished(String videoPath, boolean success) {
        if (!success) {
            exportFinished = true;
            if (isResumed()) {
                exporting = false;
                enableControls();
                if (videoPath != null) {
                    File file = new File(videoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                exportFinished = true;

                hideSaveProgress();
                removeToast();
                showToast(getString(R.string.emoji_save_failed), true);
                subtitleEdit.setEnabled(true);
            }
        }
        else {
            final String path = videoPath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Converts once per export. After the conversion exportFinished is true, so
                    // when onResume replays this method the conversion is skipped.
                    if (exporting && !exportFinished) {
                        exportGif(path, outputPath);
                        exportFinished = true;
                    }
                    // The intermediate overlay video is deleted after conversion; on a replay it
                    // is already gone and nothing happens.
                    if (path != null) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // If the screen is not resumed, exporting stays true with exportFinished true,
                    // and onResume replays this call with exportedPath.
                    if (isResumed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (outputPath != null && new File(outputPath).exists()) {
                                    // The media store scan runs 1000 ms later.
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scanSavedFile(outputPath);
                                        }
                                    }, 1000);
                                    hideSaveProgress();
                                    // A share run removes the waiting toast and shares through the
                                    // chosen target, or through the system chooser when no friend
                                    // targets exist. A save run offers the guideHelper dialog and
                                    // shows the saved toast.
                                    if (pendingShareType != -1) {
                                        removeToast();
                                        if (ShareTargets.getFriendShareTargets().size() > 0) {
                                            shareSavedFile();
                                        } else {
                                            shareFile(outputPath);
                                        }
                                    }
                                    else {
                                        if (!isGuideShowing()) {
                                            showGuideIfNeeded();
                                        }
                                        showToast(getString(R.string.saving_emoji_to_gallery_success), true);
                                    }
                                } else {
                                    hideSaveProgress();
                                    if (pendingShareType != -1) {
                                        removeToast();
                                        showToast("分享表情包失败,请重试", true);
                                    }
                                    else {
                                        showToast(getString(R.string.emoji_save_failed), true);
                                    }
                                    subtitleEdit.setEnabled(true);
                                    resetSaveButton();
                                    enableControls();
                                }
                                subtitleEdit.setEnabled(true);
                                enableControls();
                            }
                        });
                        // Cleared from the worker thread right after the UI step is posted, and
                        // only on the resumed path.
                        exportFinished = true;
                        exporting = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Scans one file with a given MIME type and disconnects once the scan completes. The
     * connection field is assigned after construction, because the connection needs the client
     * first; it must be set before connect so the connected callback can use it.
     */
    private static class ScanConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection connection;
        private String filePath;
        private String mimeType;

        ScanConnectionClient(String filePath, String mimeType) {
            this.filePath = filePath;
            this.mimeType = mimeType;
        }

        public void onMediaScannerConnected() {
            connection.scanFile(filePath, mimeType);
        }

        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }

    private void scanSavedFile(String filePath) {
        addToMediaStore(filePath);
    }

    /**
     * Unless one of the two vendor checks holds, a gallery row is inserted first, and a missing
     * file then throws before anything else, which skips the broadcast and the scan. After that a
     * scan broadcast is sent and a scanner connection scans the file as image/gif.
     */
    private void addToMediaStore(String filePath) {
        try {
            if (!VivoPermissionUtil.isFuntouchOs() && !OppoPermissionUtil.isOppoBrand()) {
                copyToGalleryStream(getApplication().getContentResolver(),
                        filePath, new File(filePath).getName(), new File(filePath).getName());
            }
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(new File(filePath)));
            getApplication().sendBroadcast(intent);
            ScanConnectionClient client = new ScanConnectionClient(filePath, "image/gif");
            MediaScannerConnection connection = new MediaScannerConnection(getApplication(), client);
            client.connection = connection;
            connection.connect();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening the file first makes a missing file throw FileNotFoundException before any row is
     * inserted. The stream is closed in finally whether or not the insert succeeds.
     */
    private void copyToGalleryStream(ContentResolver cr, String filePath, String title,
                                     String description) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(filePath);
        try {
            insertGalleryImage(cr, filePath, title, description);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a GIF row for the file at filePath, named after it, into the external images table.
     * It returns the content URI string, or null when the insert throws or yields nothing.
     */
    public String insertGalleryImage(ContentResolver cr, String filePath, String name, String title) {
        String url = null;
        ContentValues values = new ContentValues();
        values.put("_data", filePath);
        values.put("title", name);
        values.put("description", title);
        values.put("mime_type", "image/gif");
        boolean success = false;
        Uri uri = null;
        String storePath = "external";
        Uri tableuri = Uri.parse("content://media/" + storePath + "/images/media");
        try {
            uri = cr.insert(tableuri, values);
            success = true;
        } catch (Exception e) {
            if (success && uri != null) {
                cr.delete(null, null, null);
                uri = null;
            }
        }
        if (uri == null) {
            uri = null;
        }
        if (uri != null) {
            url = uri.toString();
        }
        return url;
    }

    /**
     * Starts the save button's rotation and disables the controls; each caller enables them again
     * once its export has been reported.
     */
    private void beginSave() {
        saveBtn.startRotation();
        disableControls();
    }
    public void hideSaveProgress() {
        saveBtn.finishRotation();
    }

    /**
     * Dims every control that could change the export to 0.6 alpha and disables it. The radio
     * buttons are only disabled, because the group's alpha already dims them. Callers lock the
     * subtitle field separately.
     */
    private void disableControls() {
        hotTextView.setAlpha(0.6f);
        hotTextView.setEnabled(false);
        hotTextView.setClickable(false);
        hotTextBtn.setAlpha(0.6f);
        hotTextBtn.setEnabled(false);
        hotTextBtn.setClickable(false);
        speedGroup.setAlpha(0.6f);
        speedGroup.setEnabled(false);
        speedGroup.setClickable(false);
        reverseBtn.setAlpha(0.6f);
        reverseBtn.setEnabled(false);
        reverseBtn.setClickable(false);
        speedFastBtn.setEnabled(false);
        speedFastBtn.setClickable(false);
        speedNormalBtn.setEnabled(false);
        speedNormalBtn.setClickable(false);
        speedLowBtn.setEnabled(false);
        speedLowBtn.setClickable(false);
        closeBtn.setAlpha(0.6f);
        closeBtn.setEnabled(false);
        closeBtn.setClickable(false);
        saveBtn.setAlpha(0.6f);
        saveBtn.setEnabled(false);
        saveBtn.setClickable(false);
        shareBtn.setAlpha(0.6f);
        shareBtn.setEnabled(false);
        shareBtn.setClickable(false);
    }

    /**
     * Undoes disableControls, restoring full alpha and enabling every control it touched.
     */
    private void enableControls() {
        hotTextView.setAlpha(1.0f);
        hotTextView.setEnabled(true);
        hotTextView.setClickable(true);
        hotTextBtn.setAlpha(1.0f);
        hotTextBtn.setEnabled(true);
        hotTextBtn.setClickable(true);
        speedGroup.setAlpha(1.0f);
        speedGroup.setEnabled(true);
        speedGroup.setClickable(true);
        speedFastBtn.setEnabled(true);
        speedFastBtn.setClickable(true);
        speedNormalBtn.setEnabled(true);
        speedNormalBtn.setClickable(true);
        speedLowBtn.setEnabled(true);
        speedLowBtn.setClickable(true);
        closeBtn.setAlpha(1.0f);
        closeBtn.setEnabled(true);
        closeBtn.setClickable(true);
        saveBtn.setAlpha(1.0f);
        saveBtn.setEnabled(true);
        saveBtn.setClickable(true);
        shareBtn.setAlpha(1.0f);
        shareBtn.setEnabled(true);
        shareBtn.setClickable(true);
        reverseBtn.setAlpha(1.0f);
        reverseBtn.setEnabled(true);
        reverseBtn.setClickable(true);
    }

    /**
     * Used while the keyboard-hide button, the text panel or the watermark panel takes the lower
     * part of the screen; showBottomPanels restores the same four views.
     */
    private void hideBottomPanels() {
        hotTextLayout.setVisibility(View.GONE);
        reverseBtn.setVisibility(View.GONE);
        speedGroup.setVisibility(View.GONE);
        bottomToolsLayout.setVisibility(View.GONE);
    }

    private void showBottomPanels() {
        hotTextLayout.setVisibility(View.VISIBLE);
        reverseBtn.setVisibility(View.VISIBLE);
        speedGroup.setVisibility(View.VISIBLE);
        bottomToolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Aligns the watermark view with the playback surface. The top margin is the surface's top,
     * the right margin is the display width minus the surface's right edge, and the scale is the
     * surface width over the display width. Example: a display 1080 wide with the surface from 20
     * to 1060 gives a right margin of 20 and a scale of 1040 / 1080, about 0.963.
     */
    private void layoutWatermark() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int top = mediaSurface.getTop();
        int right = point.x - mediaSurface.getRight();
        watermarkView.setMargins(0, top, right, 0);
        watermarkView.setScale((float) mediaSurface.getWidth() / point.x);
        watermarkView.refreshWatermark();
    }

    /**
     * Reads the panel's on-screen y and lets the watermark make room for it. It makes sure the
     * fragment exists, then slides the panel up from that offset to 0 over 100 ms, showing it as
     * the animation starts, and hides the bottom panels.
     */
    private void showWatermarkPanel() {
        int[] location = WatermarkUtil.getViewLocation(watermarkPanel);
        int value1 = location[1];
        watermarkView.adjustForBottomSpace(value1, true);
        ensureWatermarkFragment();
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                watermarkPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkPanel.clearAnimation();
            }
        };
        AnimationUtil.startObjectAnimator(listener, 100, watermarkPanel,
                "translationY", value1, 0.0f);
        hideBottomPanels();
    }

    /**
     * Slides the panel down by its height over 100 ms; when that ends, it hides the panel and
     * restores the bottom panels. The fragment is told at once, before the animation finishes.
     */
    private void hideWatermarkPanel() {
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkPanel.clearAnimation();
                watermarkPanel.setVisibility(View.GONE);
                showBottomPanels();
            }
        };
        AnimationUtil.startObjectAnimator(listener, 100, watermarkPanel,
                "translationY", watermarkPanel.getHeight());
        watermarkFragment.onPanelHidden();
    }

    /**
     * Builds the watermark fragment once. Its close action hides the panel, and a selection
     * updates the watermark view straight away.
     */
    private void ensureWatermarkFragment() {
        if (watermarkFragment == null) {
            watermarkFragment = new WatermarkFragment();
            watermarkFragment.setPanelBackgroundColor(getResources().getColor(R.color.bottom_bar_background_gray));
            watermarkFragment.setWatermarkFragmentListener(new WatermarkFragment.WatermarkFragmentListener() {
                @Override
                public void onClose() {
                    hideWatermarkPanel();
                }

                @Override
                public void onWatermarkSelected(View view, WatermarkItem info, int position) {
                    watermarkView.setWatermarkInfo(info, true);
                }
            });
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fl_watermark_controller, watermarkFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Dispatches by target type. Type 1 shares the GIF through WeChatShareHelper and type 3
     * through QqShareHelper.shareImage. Types 5 and 2 only launch the QqShareHelper or
     * WeiboShareHelper target and, when their ConfigStore flag is on, schedule the guide check
     * after 600 ms. Any other type does nothing. The report kinds sent differ from the target type
     * numbers.
     */
    private void shareSavedFile() {
        String uri = "file://" + outputPath;
        switch (pendingShareType) {
            case 1: {
                WeChatShareHelper.shareImageToWeChatFriend(this, uri);
                addShareEvent(3);
                break;
            }
            case 5: {
                addShareEvent(5);
                QqShareHelper.launchQzone(this);
                if (ConfigStore.isShowGuideVideoQqZone()) {
                    uiHandler.sendEmptyMessageDelayed(MSG_GUIDE_DELAY_CHECK, 600);
                }
                break;
            }
            case 2: {
                addShareEvent(6);
                WeiboShareHelper.launchWeibo(this);
                if (ConfigStore.isShowGuideVideoSinaWeibo()) {
                    uiHandler.sendEmptyMessageDelayed(MSG_GUIDE_DELAY_CHECK, 600);
                }
                break;
            }
            case 3: {
                addShareEvent(4);
                QqShareHelper.shareImage(this, uri);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void addShareEvent(int kind) {
        ShareEvent event = new ShareEvent();
        event.reportShare(3, kind, 1);
    }

    /**
     * Opens the share guide for types 5, 2 and 4, and resets pendingShareType to -1 in every case.
     */
    public void onShareComplete(int kind) {
        switch (kind) {
            case 5: {
                addShareEvent(5);
                GuideShareActivity.startGuide(getApplicationContext(), 2, true);
                break;
            }
            case 2: {
                addShareEvent(6);
                GuideShareActivity.startGuide(getApplicationContext(), 4, true);
                break;
            }
            case 4: {
                addShareEvent(3);
                GuideShareActivity.startGuide(getApplicationContext(), 1, true);
                break;
            }
            default: {
                break;
            }
        }
        pendingShareType = -1;
    }

    /**
     * Sends the GIF through the system share chooser as a file URI in a new task. setType is
     * called twice and the second call wins, so the type sent is image/gif.
     */
    public void shareFile(String f) {
        Intent it = new Intent("android.intent.action.SEND");
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setType("image/jpg");
        it.setType("image/gif");
        it.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + f));
        it.putExtra("android.intent.extra.SUBJECT", "Master相机");
        startActivity(Intent.createChooser(it, "来自Master相机"));
    }

    /**
     * text is 0 for empty, 1 for an unchanged preset and 2 for edited text. rewind is 2 for
     * forward and 1 for reversed. The watermark name is empty when watermarks are hidden.
     */
    private void saveEffectsParams(int action) {
        // action is 2 when called from save and 3 when called from share.
        effectsData.speed = speedCode();
        effectsData.watermarkId = WatermarkUtil.isWatermarkHidden(getBaseContext()) ? "" : watermarkView.getWatermarkName();
        effectsData.text = isSubtitleEmpty()
                ? 0 : (isSubtitleUnchanged() ? 1 : 2);
        effectsData.textContent = subtitleEdit.getText().toString();
        effectsData.textColor = colorPicker.getSelectedColor();
        effectsData.rewind = !reversed ? 2 : 1;
        SpecialEffectsEvent.reportSpecialEffects(5, action, effectsData);
    }
}
