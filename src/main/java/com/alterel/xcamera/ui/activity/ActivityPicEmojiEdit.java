/*
 * Lets the user decorate one picture and then save it or share it. The picture is read from the
 * path in the launching intent, cut to a square, and shown in a GPUImageView whose only filter is
 * a CameraRenderer. Stickers, special effects and template particle overlays are all added into
 * that CameraRenderer. The user can also add caption text with a colour, crop, and pick a
 * watermark. Saving sends the square bitmap, a snapshot of the caption container, the watermark
 * id, the effect type and the sticker to ImageComposer; its result is scaled into a new file,
 * scanned into the media store, and then either reported with a toast or handed to a share target.
 * Shared state includes the saving and shareReady flags, the saved* fields that hasUnsavedChanges
 * compares against, the static pendingShareType, and the EditHandler, which runs delayed face
 * hints, cache clearing and share guides on the UI thread.
 */
package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.DynamicStickerClickReport;
import com.alterel.xcamera.analytics.event.EditPageGifReport;
import com.alterel.xcamera.analytics.event.EmotionEditClickReport;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.analytics.event.StickerOperationReport;
import com.alterel.xcamera.analytics.event.StickerPageClickReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.effect.processor.ChannelValidator;
import com.alterel.xcamera.effect.processor.FilterProcessor;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.BlinkFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.FadeScaleFilter;
import com.alterel.xcamera.filter.PulseScaleFilter;
import com.alterel.xcamera.filter.ShakeBrowFilter;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.ComposeParams;
import com.alterel.xcamera.ui.ImageComposer;
import com.alterel.xcamera.ui.StyleTextView;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.crop.ImageCropFragment;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.view.ColorPicker;
import com.alterel.xcamera.ui.view.WatermarkView;
import com.alterel.xcamera.ui.widget.EffectCatalog;
import com.alterel.xcamera.ui.widget.EffectItemView;
import com.alterel.xcamera.ui.widget.EmotionSubtitleEditText;
import com.alterel.xcamera.ui.widget.FilterHorizontalScrollView;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.EmojiSaver;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.DeviceUtil;
import com.alterel.xcamera.util2.ImageRenderer;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.MarketScoreDialog;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.WatermarkUtil;
import com.cmcm.support.base.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.xsj.crasheye.Crasheye;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * Registers itself for three roles: click listener for the mid buttons and bottom tools,
 * layout-change listener on the root layout (which drives keyboard detection), and the listener of
 * the emotion text fragment created in initEmotionPanel.
 */
public class ActivityPicEmojiEdit extends BaseCameraActivity implements View.OnClickListener, View.OnLayoutChangeListener, EmotionTextFragment.EmotionTextListener {
    /**
     * Size of the gallery thumbnail the caller already has in memory; it is read from the intent
     * and used only to build the memory cache key in initTmpGalleryPic.
     */
    private int tmpPictureHeight;
    private int tmpPictureWidth;
    private RelativeLayout tmpGalleryLayout;
    private ImageView tmpGalleryImage;
    //save share stats
    private SpecialEffectsEvent.EffectParams shareStatsParams = new SpecialEffectsEvent.EffectParams();
    // handler message constant

    private static final int MESSAGE_FLATTEN = 1;
    /**
     * Sent 1500 ms after onPause and removed again in onResume, so BitmapCache is cleared only
     * when the activity stays paused longer than that.
     */
    private static final int MESSAGE_CLEAR_CACHE = 3;
    /**
     * Posted 600 ms after launching a share app whose guide is enabled; EditHandler then calls
     * openShareGuide while pendingShareType still holds the target.
     */
    private static final int MESSAGE_SHARE = 0X333;
    /**
     * Delay before an auto-hiding toast from showToast is removed from rootLayout.
     */
    private static final int TOAST_DISMISS_DELAY = 2000;
    /**
     * How long a sticker lead hint stays visible before the delayed runnable hides it.
     */
    private static final int GUIDE_DISMISS_DELAY = 2500;
    /**
     * Duration of both the fade-in and the fade-out of the first-run lead text.
     */
    private static final int GUIDE_FADE_DAILATION = 500;

    /**
     * Takes ownership of a new list of bitmaps, for example from the crop panel. It recycles every
     * bitmap of the previous list and shows the first new one. An empty list changes nothing, so
     * the renderer stays stopped until the next resume or refresh. The new list is kept in
     * bitmapList so that the next call recycles it; currentBitmap points into that list.
     */
    public void replaceBitmaps(List<Bitmap> bitmaps){
        // The renderer must stop before the old bitmaps are recycled, because it may still be
        // drawing from currentBitmap, which belongs to the old list.
        imageRenderer.stop();
        if(bitmaps.size()>0){
            for(Bitmap bitmap : bitmapList){
                if(bitmap != null){
                    bitmap.recycle();
                }
            }
            gpuImageHelper.a();
            gpuImageView.a(bitmaps.get(0), false);
            currentBitmap = bitmaps.get(0);
            bitmapList = bitmaps;
            if(bitmapList.size() == 0){
                Crasheye.sendScriptException("IMAGE CROP EXCEPTION", "RETURN NULL BITMAP AFTER IMAGE SCALE");
                throw new RuntimeException("return null bitmap after image scale");
            }
            // The old ImageRenderer still references the recycled bitmap, so a fresh one is built
            // around the new currentBitmap.
            refreshRenderer();
            hideClippingPanel();
            // Marks the picture as changed so that hasUnsavedChanges forces a new composite before
            // the next share, and re-arms the save button.
            bitmapChanged = true;
            refreshSaveButton();
        }
    }

    /**
     * Replaces the displayed picture with a single bitmap. It does nothing when the bitmap is null
     * or the GPU view is missing or not visible. The previous currentBitmap is recycled after the
     * renderer stops, so the caller hands over ownership of the new bitmap.
     */
    public void setPreviewBitmap(Bitmap bitmap){
        if(bitmap == null || gpuImageView == null || gpuImageView.getVisibility() != View.VISIBLE){
            return;
        }
        // The size check compares the old and new bitmap dimensions; for example, 640x640 replaced
        // by 720x720 takes this branch, while an equal size skips it.
        if(currentBitmap != null && (currentBitmap.getWidth() != bitmap.getWidth() ||
                currentBitmap.getHeight() != bitmap.getHeight())){
            gpuImageHelper.a();
        }
        if(imageRenderer != null){
            imageRenderer.stop();
        }
        if(currentBitmap != null){
            currentBitmap.recycle();
        }
        gpuImageView.a(bitmap, false);
        currentBitmap = bitmap;
        refreshRenderer();
        hideClippingPanel();
        bitmapChanged = true;
        refreshSaveButton();
    }

    //edit controls
    private StyleTextView hotTextLabel;
    private StyleTextView stickerLabel;
    private StyleTextView specialEffectLabel;
    private StyleTextView clippingLabel;

    private AlphaBtn hotTextButton;
    private AlphaBtn stickerButton;
    private AlphaBtn specialEffectButton;
    private AlphaBtn clippingButton;

    private LinearLayout midButtonLayout;
    // save button
    private PicEditSaveButton saveButton;
    private AlphaBtn shareButton;
    private AlphaBtn closeButton;

    private RelativeLayout rootLayout;

    private RelativeLayout bottomToolsLayout;
    private LinearLayout hotTextButtonLayout;
    private ViewStub noFaceStub;
    private ViewStub mappingNotAvailableStub;
    private ColorPicker colorPicker;
    private WatermarkView watermarkView;
    private EmotionSubtitleEditText subtitleEdit;
    private StickerInfo currentRecord;
    private Sticker currentTemplate;
    private boolean specialTemplate = false;
    private String picturePath;

    /**
     * Hides the no-face hint. It is posted 1500 ms after updateNoFaceHint shows the hint, and
     * immediately when the crop button is tapped.
     */
    private Runnable hideNoFaceRunnable = new Runnable() {
        @Override
        public void run() {
            if (noFaceStub.getVisibility() == View.VISIBLE) {
                noFaceStub.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Lets updateNoFaceHint show the hint at most once per face-hint cycle. It is set back to true
     * by faceHintRunnable, by a detected face, and by resetEmotionState.
     */
    private boolean noFaceHintAllowed = true;

    /**
     * Base filters of the current template's effect group, added by applyEffectGroup;
     * onItemPreview and resetEmotionState remove them from effectFilter before anything else is
     * applied.
     */
    private List<GPUImageFilter> effectList = new ArrayList<>();
    /**
     * True once a ChannelValidator result reports a face, or set upfront by clearCurrentEffects
     * for templates that carry no face data.
     */
    private boolean faceDetected = false;
    /**
     * Particle overlay filters of the current template; removeSelectedEffects takes them out of
     * effectFilter again.
     */
    private List<GPUImageFilter> selectedEffects = new ArrayList<>();

    /**
     * Armed by faceHintRunnable one second after a face-based sticker or effect is chosen. It is
     * consumed by the first face callback that finds landmarks, or by updateNoFaceHint.
     */
    private boolean faceHintPending = false;
    /**
     * Mirrors the editing flag last passed to StickerPanelCallback.setEditMode; showStickerPanel
     * uses it to decide on the lead hint.
     */
    private boolean stickerHintEnabled = false;
    /**
     * Posted with a one-second delay and removed before each re-post, so rapid selections restart
     * the delay instead of stacking hint checks.
     */
    private Runnable faceHintRunnable = new Runnable() {
        @Override
        public void run() {
            faceHintPending = true;
            noFaceHintAllowed = true;
        }
    };
    /**
     * Attached to emojiController in clearCurrentEffects. It reacts only to ChannelValidator
     * results, and the flag is sticky: for example, a result of {0, 1} sets faceDetected, and
     * later results are ignored until clearCurrentEffects or resetEmotionState clears it.
     */
    private ResultCallback emotionListener = new ResultCallback() {
        @Override
        public void onResult(FilterProcessor p, int[] result) {
            if (!(p instanceof ChannelValidator)) {
                return;
            }
            if (faceDetected) {
                return;
            }
            for (int aResult : result) {
                if (aResult == 1) {
                    faceDetected = true;
                    return;
                }
            }
        }
    };
    /**
     * Registered in onResume and removed in onPause. It only acts while a hint check is pending: a
     * non-null first landmark cancels the check, and anything else posts MESSAGE_FLATTEN with arg1
     * 0, which reaches updateNoFaceHint(0) on the UI thread.
     */
    private FaceTracker.FaceListener faceDetectListener = new FaceTracker.FaceListener() {
        @Override
        public void onFaces(int requestId, FaceLandmarks[] faceLandmarks) {
            if (faceHintPending) {
                if(faceLandmarks != null && faceLandmarks[0] != null){
                    faceHintPending = false;
                }else{
                    messageHandler.obtainMessage(MESSAGE_FLATTEN, 0, 0).sendToTarget();
                }
            }
        }
    };
    /**
     * The saved* fields hold the edit state captured at the start of the last composite;
     * hasUnsavedChanges compares the live values against them.
     */
    private String savedText = "";
    /**
     * Set by replaceBitmaps and setPreviewBitmap, and cleared when a composite starts.
     */
    private boolean bitmapChanged;
    private String savedColor = "";
    private int savedMarkResId = 0;
    /**
     * currentEffectType follows the special-effect selection, and UNKNOWN means none;
     * savedEffectType is its snapshot.
     */
    private EffectCatalog.EffectType currentEffectType = EffectCatalog.EffectType.UNKNOWN;
    private EffectCatalog.EffectType savedEffectType = EffectCatalog.EffectType.UNKNOWN;
    /**
     * Name of the emotion sticker in preview, or an empty string when none; savedEmotionId is its
     * snapshot.
     */
    private String currentEmotionId = "";
    private String savedEmotionId = "";

    /**
     * Works out whether the soft keyboard is up from the height of the visible window frame. The
     * first call only records the height. Later changes compare it with two-thirds of
     * screenBottom, using integer division first: with screenBottom 1920 the threshold is 1920/3*2
     * = 1280, so a frame of 1100 means the keyboard is visible and a frame of 1800 means it is
     * not. An unchanged height keeps the previous answer.
     */
    private void updateKeyboardVisibility() {
        Rect r = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int height = r.height();
        if(lastWindowHeight == 0){
            lastWindowHeight = height;
        }else if(lastWindowHeight != height){
            lastWindowHeight = height;
            // the visible frame shrinks below two thirds of the screen while the keyboard is up
            keyboardVisible = lastWindowHeight < screenBottom / 3 *2;
        }
    }

    /**
     * Bitmaps handed over by replaceBitmaps; they are recycled on the next replacement.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    /**
     * Drives repeated rendering of currentBitmap and pushes each result into gpuImageView. It is
     * rebuilt by refreshRenderer, paused and resumed with the activity, and released in onDestroy.
     */
    private ImageRenderer imageRenderer = null;


    /**
     * An intent without a usable picture path finishes the activity before any view is set up; the
     * finish override null-checks the GPU fields for exactly this case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_emoji_edit);
        if(!readIntentExtras()){
            finish();
        }else{
            initViews();
            bindListeners();
            initGuideHelper();
            // Event code 1 is logged once per successful creation of the page.
            logEvent((byte) 1);
        }
    }

    private void initGuideHelper() {
        guideHelper = new MarketScoreDialog();
    }

    /**
     * The square source picture shown and composed on save. It is replaced by setPreviewBitmap or
     * replaceBitmaps and recycled in onDestroy.
     */
    private Bitmap currentBitmap;
    /**
     * Obtained from the view's GPUImage in initGpuImage; the resume, pause and release runnables
     * for effectFilter are passed through it.
     */
    private GPUImageRenderer gpuImageHelper;
    private GPUImageView gpuImageView;
    /**
     * The single filter set on gpuImageView. Special effects, template base filters, particle
     * overlays and the sticker controller are all added into it.
     */
    private CameraRenderer effectFilter;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(imageRenderer != null){
            imageRenderer.stop();
            imageRenderer.release();
            imageRenderer = null;
        }

        if(currentBitmap != null){
            currentBitmap.recycle();
            currentBitmap = null;
        }
        // Clears the save-and-share flag that a successful composite set in ConfigStore.
        resetPendingFlag();
        // Drops any queued no-face check so updateNoFaceHint is not delivered for a destroyed
        // page.
        messageHandler.removeMessages(MESSAGE_FLATTEN);
    }

    /**
     * Resets the ConfigStore flag set by a successful composite.
     */
    private void resetPendingFlag(){
        ConfigStore.setHasSaveShare(false);
    }

    /**
     * Mirrors onPause. A save that finished while the page was in the background leaves saving and
     * shareReady both true, and this is where that outcome is reported, judged only by whether the
     * file at savePath exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FaceDetectManager.getInstance().addListener(faceDetectListener);
        if(imageRenderer != null){
            imageRenderer.resume();
        }
        measureScreen();
        // onSaveFinished returns early when the activity is not resumed and leaves saving set, so
        // this branch runs once the user comes back.
        if(saving && shareReady){
            if(savePath != null && (new File(savePath)).exists()){
                resetSaveState();
                showToast(getString(R.string.saving_emoji_to_gallery_success), true);
                if(!isGuideShowing()){
                    showGuideIfNeeded();
                }
            }else{
                removeToast();
                resetSaveState();
                showToast(getString(R.string.emoji_save_failed), true);
            }
        }

        if(!isGuideShowing()){
            showGuideIfNeeded();
        }

        // Cancels the cache clear scheduled by onPause, so a short pause keeps the bitmap cache.
        messageHandler.removeMessages(MESSAGE_CLEAR_CACHE);
        resumeRenderer();
    }

    /**
     * Shows the rating guide after 200 ms, attached to the first child of the content view, but
     * only when MarketScoreDialog says it should be shown.
     */
    private void showGuideIfNeeded(){
        if(guideHelper.shouldShowDialog()){
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guideHelper.showDialog((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
                }
            }, 200);
        }
    }

    /**
     * Removes the toast view found by its "self_toast" tag, if any; this is how a toast created
     * without auto-hide is taken down.
     */
    private void removeToast(){
        TextView toast = (TextView) rootLayout.findViewWithTag("self_toast");
        if(toast != null){
            rootLayout.removeView(toast);
        }
    }

    /**
     * Shows an in-layout toast just above the bottom tools. Only one can exist at a time: if a
     * view tagged "self_toast" is present, the new message is dropped. The bottom margin is the
     * tools' own bottom margin plus their height; for example, 0 and 150 px place the toast 150 px
     * from the bottom. Without autoHide the toast stays until removeToast is called.
     */
    private void showToast(String message, boolean autoHide){
        View toastInsatnce = rootLayout.findViewWithTag("self_toast");
        if(toastInsatnce != null){
            return;
        }
        final View toastView = new TextView(ActivityPicEmojiEdit.this);
        int horiPadding = DensityUtil2.dp2px(16.0f);
        int vertPadding = DensityUtil2.dp2px(6.0f);
        toastView.setPadding(horiPadding, vertPadding, horiPadding, vertPadding);
        toastView.setBackground(getResources().getDrawable(R.drawable.video_edit_corner_toast_bg));
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ((TextView)toastView).setText(message);
        ((TextView)toastView).setTextSize(14);
        ((TextView)toastView).setTextColor(getResources().getColor(R.color.white));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = ((RelativeLayout.LayoutParams) bottomToolsLayout.getLayoutParams()).bottomMargin + bottomToolsLayout.getHeight();
        toastView.setLayoutParams(params);
        toastView.setTag("self_toast");
        rootLayout.addView(toastView);
        if(autoHide){
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(toastView);
                }
            }, TOAST_DISMISS_DELAY);
        }
    }
    private MarketScoreDialog guideHelper;
    private void hideGuide() {
        guideHelper.dismissDialog((ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

    private boolean isGuideShowing() {
        return guideHelper.isDialogShowing();
    }

    /**
     * Hands effectFilter.resume to gpuImageHelper as a Runnable instead of calling it here; this
     * is skipped when no CameraRenderer exists.
     */
    private void resumeRenderer(){
        if(effectFilter != null){
            gpuImageHelper.a(new Runnable() {
                @Override
                public void run() {
                    effectFilter.resume();
                }
            });
            gpuImageView.a();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        FaceDetectManager.getInstance().removeListener(faceDetectListener);
        if(imageRenderer != null){
            imageRenderer.pause();
        }
        pauseRenderer();
        noFaceStub.setVisibility(View.GONE);
        messageHandler.removeMessages(MESSAGE_FLATTEN);
        messageHandler.sendEmptyMessageDelayed(MESSAGE_CLEAR_CACHE, 1500);
    }

    private void pauseRenderer(){
        if(effectFilter != null){
            gpuImageHelper.a(new Runnable() {
                @Override
                public void run() {
                    effectFilter.pause();
                }
            });
            gpuImageView.a();
        }
    }

    /**
     * Restores typing in the caption field and, on the first visit only, fades in the lead text.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        enableTextInput();
        playLeadFadeIn();
    }

    /**
     * Display height in pixels, set by measureScreen in onResume; it is the baseline for keyboard
     * detection and for placing the keyboard button.
     */
    private int screenBottom;

    /**
     * Besides reading the display size, hides the caption cursor so that it only shows while the
     * keyboard is up.
     */
    private void measureScreen() {
        subtitleEdit.setCursorVisible(false);
        Point screenRect = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenRect);
        screenBottom = screenRect.y;
    }

    /**
     * Returns false when the picture path is missing or names no existing file, which makes
     * onCreate finish. A null intent returns true, and the thumbnail size defaults to 0 when
     * absent.
     */
    private boolean readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return true;
        }

        picturePath = intent.getStringExtra("extra_picture_path");
        tmpPictureWidth = intent.getIntExtra("extra_tmp_picture_width",0);
        tmpPictureHeight = intent.getIntExtra("extra_tmp_picture_height",0);

        if(picturePath == null || !(new File(picturePath)).exists()){
            return false;
        }

        return true;
    }

    /**
     * Order matters here. initTmpGalleryPic must run before initGpuImage, whose callback hides the
     * thumbnail layout. initStickerFragment must run before applyPictureInfo, which selects into
     * it. initWatermark comes after initGpuImage because layoutWatermark reads the GPU view's
     * margins.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.pic_emoji_root_layout);
        rootLayout.addOnLayoutChangeListener(this);
        rootLayout.setOnTouchListener(new HidePanelTouchListener());
        initTmpGalleryPic();
        initGpuImage();
        initStickerFragment();
        initStickerViews();
        applyPictureInfo();
        initEmotionPanel();
        initEmotionViews();
        initSpecialEffects();
        initClippingPanel();
        initMidButtons();
        initBottomTools();
        initSavingTip();
        initWatermark();
    }

    /**
     * Shows a cached gallery thumbnail, laid out exactly like the GPU view, until initGpuImage's
     * callback hides it. The key is the file-scheme form of path + "_" + width + "x" + height; for
     * path P and 300x400 that is the wrapped "P_300x400". On a 1080 px wide screen at density 3
     * the square is 1080 - 360 = 720 px.
     */
    private void initTmpGalleryPic() {
        String cachePath = ImageDownloader.Scheme.FILE.wrap(picturePath + "_"+tmpPictureWidth+"x"+tmpPictureHeight);
        Bitmap cacheBit = ImageLoader.getInstance().getMemoryCache().get(cachePath);
        tmpGalleryLayout = (RelativeLayout) findViewById(R.id.tmp_gallery_pic_rl);
        tmpGalleryImage = (ImageView) findViewById(R.id.tmp_gallery_pic_iv);
        if(cacheBit !=null){
            Logger.log("initGalleryTmpBitmap bit !=null ");
            tmpGalleryLayout.setVisibility(View.VISIBLE);
            int width = ScreenUtils.getScreenWidth(getApplicationContext()) - DensityUtil2.dp2px(120);
            RelativeLayout.LayoutParams invade = (RelativeLayout.LayoutParams) tmpGalleryImage.getLayoutParams();
            invade.width = width;
            invade.height = width;
            invade.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            invade.topMargin = DensityUtil2.dp2px(120);
            invade.leftMargin = DensityUtil2.dp2px(60);
            invade.rightMargin = DensityUtil2.dp2px(60);
            tmpGalleryImage.setLayoutParams(invade);
            tmpGalleryImage.setImageBitmap(cacheBit);
        }else{
            tmpGalleryLayout = (RelativeLayout) findViewById(R.id.tmp_gallery_pic_rl);
            tmpGalleryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Preselects the sticker recorded in the PictureInfo extra, if any, by passing it to the
     * sticker fragment's selectItem.
     */
    private void applyPictureInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        PictureInfo info = (PictureInfo) extras.getParcelable("extra_picture_info");
        if (info == null) {
            return;
        }
        StickerInfo record = info.getStickerInfo();
        if (record != null) {
            stickerFragment.selectItem(record);
        }
    }

    private ObjectAnimator leadFadeInAnimator;
    private ObjectAnimator leadFadeOutAnimator;
    private TextView leadTextView;
    /**
     * Runs only on the first visit; the ConfigStore flag is cleared before the animation starts,
     * so even an interrupted animation is not shown again. After the 500 ms fade-in, hideLeadHint
     * is called 2500 ms later if the text is still visible.
     */
    private void playLeadFadeIn() {
        if (!ConfigStore.isFirstEnterPicEmojiEditPage()) {
            return;
        }
        ConfigStore.setIsFirstEnterPicEmojiEditPage(false);
        leadTextView = (TextView) findViewById(R.id.pic_emoji_middle_lead_tv);
        leadTextView.setVisibility(View.VISIBLE);
        leadFadeInAnimator = ObjectAnimator.ofFloat(leadTextView, "alpha", 0.0f, 1.0f);
        leadFadeInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationCancel(animation);
                leadTextView.clearAnimation();
                leadFadeInAnimator = null;
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (leadTextView.getVisibility() == View.VISIBLE) {
                            hideLeadHint();
                        }
                    }
                }, 2500L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });
        leadFadeInAnimator.setDuration(GUIDE_FADE_DAILATION);
        leadFadeInAnimator.start();
    }

    /**
     * Called at the start of every onClick. It does nothing unless the lead text was shown and is
     * still visible. Otherwise it cancels a running fade-in, fades the text out over 500 ms and
     * sets it GONE.
     */
    private void hideLeadHint(){
        if (leadTextView != null && leadTextView.getVisibility() == View.VISIBLE) {
            if (leadFadeInAnimator != null) {
                leadFadeInAnimator.cancel();
                leadTextView.animate().cancel();
            }
            leadFadeOutAnimator = ObjectAnimator.ofFloat(leadTextView, "alpha", 1.0f, 0.0f);
            leadFadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationCancel(animation);
                    leadTextView.clearAnimation();
                    leadTextView.setVisibility(View.GONE);
                }
            });
            leadFadeOutAnimator.setDuration(GUIDE_FADE_DAILATION);
            leadFadeOutAnimator.start();
        }
    }

    private FilterHorizontalScrollView specialScrollView;
    private LinearLayout specialContainer;
    /**
     * GPU filter of the chosen special effect; it is set and cleared together with selectedEffect,
     * the catalog item it came from.
     */
    private GPUImageFilter selectedSticker;
    private EffectCatalog.EffectItem selectedEffect;

    private void initSpecialEffects() {
        specialScrollView = (FilterHorizontalScrollView)findViewById(R.id.pic_emoji_special_scroll_view);
        specialContainer = (LinearLayout) findViewById(R.id.pic_emoji_special_container);
        populateSpecialEffects();
    }

    /**
     * Adds one EffectItemView per catalog item. A click first takes the previous effect out of
     * wherever it was placed, as overlay or as plain filter. It then toggles: tapping the selected
     * item leaves no effect at all, and tapping another item installs that item's filter.
     */
    private void populateSpecialEffects() {
        List<EffectCatalog.EffectItem> items = EffectCatalog.getItems();
        for (final EffectCatalog.EffectItem item : items) {
            EffectItemView effectItemView = new EffectItemView(ActivityPicEmojiEdit.this);
            effectItemView.setName(item.name);
            effectItemView.setImage(item.image);
            effectItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // remove old filters
                    if (selectedSticker != null) {
                        // SHAKE_BROW and BLINK effects live in the overlay slot; every other
                        // effect is a regular filter in the list.
                        if (selectedEffect.type == EffectCatalog.EffectType.SHAKE_BROW ||
                                selectedEffect.type == EffectCatalog.EffectType.BLINK) {
                            effectFilter.clearOverlayFilter();
                        } else {
                            effectFilter.removeFilter((GPUImageFilter) selectedSticker);
                        }
                        selectedSticker = null;
                    }

                    if (v.isSelected()) {
                        v.setSelected(false);
                        selectedEffect = null;
                        currentEffectType = EffectCatalog.EffectType.UNKNOWN;
                    } else {
                        v.setSelected(true);
                        // reset others
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int childCount = specialContainer.getChildCount();
                                View child;
                                for (int i = 0; i < childCount; i++) {
                                    child = specialContainer.getChildAt(i);
                                    if (child == v) {
                                        continue;
                                    }
                                    child.setSelected(false);
                                }
                            }
                        });
                        selectedEffect = item;
                        selectedSticker = EffectCatalog.createEffect(item.type);
                        currentEffectType = item.type;
                        // The face-based effects also arm the no-face check one second later.
                        if (selectedEffect.type == EffectCatalog.EffectType.SHAKE_BROW ||
                                selectedEffect.type == EffectCatalog.EffectType.BLINK) {
                            messageHandler.removeCallbacks(faceHintRunnable);
                            messageHandler.postDelayed(faceHintRunnable, 1000L);
                            effectFilter.setOverlayFilter(selectedSticker);
                        } else {
                            effectFilter.addFilter((GPUImageFilter) selectedSticker);
                        }
                    }
                    refreshSaveButton();
                    logEffectUsage();
                    // Switches renderer face detection on or off, because SHAKE_BROW and BLINK
                    // need it.
                    updateFaceMode();
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // Margins are chosen by the enum ordinal rather than the list position. With four
            // items, ordinal 0 gets 36 dp on the left and ordinal 3 gets 36 dp on the right; the
            // others get 12 dp on both sides.
            if (item.type.ordinal() == 0) {
                layoutParams.leftMargin = DensityUtil2.dp2px(36);
                layoutParams.rightMargin = DensityUtil2.dp2px(12);
            } else if (item.type.ordinal() == items.size() - 1) {
                layoutParams.leftMargin = DensityUtil2.dp2px(12);
                layoutParams.rightMargin = DensityUtil2.dp2px(36);
            } else {
                layoutParams.leftMargin = DensityUtil2.dp2px(12);
                layoutParams.rightMargin = DensityUtil2.dp2px(12);
            }
            effectItemView.setLayoutParams(layoutParams);
            specialContainer.addView(effectItemView);
        }
    }

    /**
     * Hides the watermark when WatermarkUtil reports it hidden, and aligns it with the GPU view
     * through layoutWatermark.
     */
    private void initWatermark() {
        watermarkView = (WatermarkView) findViewById(R.id.watermark);
        if (WatermarkUtil.isWatermarkHidden(getBaseContext())) {
            watermarkView.setVisibility(View.GONE);
        }
        watermarkControllerLayout = (RelativeLayout) findViewById(R.id.rl_watermark_controller);
        layoutWatermark();
    }

    private LinearLayout topSavingLayout;
    private ImageView topSaveTipIcon;
    private TextView topTipText;

    private void initSavingTip(){
        topSavingLayout = (LinearLayout) findViewById(R.id.pic_emoji_top_saving_layout);
        topSaveTipIcon = (ImageView)findViewById(R.id.pic_emoji_top_save_tip_icon);
        topTipText = (TextView) findViewById(R.id.pic_emoji_top_tip_tv);
    }

    /**
     * Sets up the picture area. It installs a CameraRenderer in DEFAULT mode as the view's filter
     * and makes the view a square of screen width minus 120 dp, with a 120 dp top margin. The
     * picture is decoded with cropToSquare. The callback object posts to tmpGalleryLayout to hide
     * the thumbnail and drop its bitmap. A null picture only prints a stack trace, and no renderer
     * is built.
     */
    private void initGpuImage(){
        gpuImageView = (GPUImageView)findViewById(R.id.pic_emoji_gpu_image_view);
        effectFilter = new CameraRenderer(RenderMode.DEFAULT);
        gpuImageHelper = gpuImageView.getGPUImage().d();
        gpuImageView.setFilter(effectFilter);
        int width = ScreenUtils.getScreenWidth(getApplicationContext()) - DensityUtil2.dp2px(120);
        RelativeLayout.LayoutParams invade = new RelativeLayout.LayoutParams(width, width);
        invade.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        invade.topMargin = DensityUtil2.dp2px(120);
        invade.leftMargin = DensityUtil2.dp2px(60);
        invade.rightMargin = DensityUtil2.dp2px(60);
        gpuImageView.setLayoutParams(invade);
        gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
        currentBitmap = cropToSquare(picturePath);
        if(currentBitmap != null){
            gpuImageHelper.a(new GPUImageRenderer.b() {
                @Override
                public void a() {
                    tmpGalleryLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if(null != tmpGalleryLayout){
                               tmpGalleryLayout.setVisibility(View.GONE);
                            }
                            if(null != tmpGalleryImage){
                                tmpGalleryImage.setImageBitmap(null);
                            }
                        }
                    });
                }
            });
            gpuImageView.a(currentBitmap, false);
            refreshRenderer();
        }else{
            try {
                throw new Exception("centerSquareScaleBitmap return null bitmap");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always discards the current ImageRenderer. A new one is started only when currentBitmap
     * exists. updateFaceMode runs before start so the first frame already uses the right detection
     * mode. Otherwise the new renderer is left unstarted.
     */
    private void refreshRenderer(){
        if(imageRenderer != null){
            imageRenderer.stop();
            imageRenderer.release();
            imageRenderer = null;
        }

        imageRenderer = new ImageRenderer();
        if(currentBitmap != null){
            imageRenderer.setBitmap(currentBitmap);
            imageRenderer.setAutoRefresh(true);
            imageRenderer.setForceRender(true);
            imageRenderer.setRenderCallback(new ImageRenderer.RenderCallback() {
                private WeakReference<Bitmap> cachedBitmap = null;
                @Override
                public void onRendered(Bitmap result) {
                    // The weak reference remembers the last result; the bitmap is handed to
                    // gpuImageView only when the renderer returns a different instance, while the
                    // call after it runs for every frame.
                    if(cachedBitmap == null || cachedBitmap.get() != result) {
                        cachedBitmap = new WeakReference<>(result);
                        gpuImageView.a(result, false);
                    }
                    gpuImageView.a();
                }
            });
            updateFaceMode();
            imageRenderer.start();
        }
    }

    /**
     * Face detection is off only when there is no sticker controller and the special effect is
     * absent or not SHAKE_BROW or BLINK, because && binds tighter than ||. With no controller,
     * PULSE disables detection and BLINK enables it; any sticker controller enables it. A missing
     * renderer is built first, and refreshRenderer's own call back here finds it present.
     */
    private void updateFaceMode(){
        if(null == imageRenderer){
            refreshRenderer();
        }

        if(emojiController == null && (selectedEffect == null || selectedEffect.type != EffectCatalog.EffectType.SHAKE_BROW
        && selectedEffect.type != EffectCatalog.EffectType.BLINK)){
            imageRenderer.setFaceDetectEnabled(false);
        }else{
            imageRenderer.setFaceDetectEnabled(true);
        }
    }
    private RelativeLayout emotionTextSelectLayout;
    private RelativeLayout hotTextInputContainer;
    private View shadowCover;

    /**
     * Keeps the caption field's original KeyListener so that disableTextInput and enableTextInput
     * can swap it out and back.
     */
    private void initEmotionViews() {
        emotionTextSelectLayout = (RelativeLayout) findViewById(R.id.pic_emoji_emotionText_select_layout);
        hotTextInputContainer = (RelativeLayout) findViewById(R.id.pic_emoji_hottext_input_container);
        subtitleEdit = (EmotionSubtitleEditText) findViewById(R.id.pic_emoji_hottext_input_edit);
        subtitleEdit.setBgTextSize(25);
        originalKeyListener = subtitleEdit.getKeyListener();
        shadowCover = findViewById(R.id.pic_emoji_shadow_cover);
        colorPicker = (ColorPicker) findViewById(R.id.pic_emoji_color_picker);
    }

    /**
     * The hot-text button shows a red badge until the user has opened the caption panel once;
     * showHotTextInput sets that flag.
     */
    private void initMidButtons() {
        midButtonLayout = (LinearLayout) findViewById(R.id.pic_emoji_mid_btn_layout);
        hotTextButtonLayout = (LinearLayout) findViewById(R.id.pic_emoji_hottext_btn_layout);
        hotTextButton = (AlphaBtn) findViewById(R.id.pic_emoji_hottext_iv);
        if(!ConfigStore.isHasClickHotTextIcon()){
            hotTextButton.showBadge();
            hotTextButton.getBadgeViewHelper().setBadgeBackgroundColor(getResources().getColor(R.color.badge_color_red));
            hotTextButton.getBadgeViewHelper().setBadgeHorizontalMargin(0);
            hotTextButton.getBadgeViewHelper().setBadgeVerticalMargin(0);
        }else{
            hotTextButton.hideBadge();
        }
        hotTextLabel = (StyleTextView) findViewById(R.id.pic_emoji_hottext_tv);

        stickerButton = (AlphaBtn) findViewById(R.id.pic_emoji_sticker_iv);
        stickerLabel = (StyleTextView) findViewById(R.id.pic_emoji_sticker_tv);

        specialEffectButton = (AlphaBtn) findViewById(R.id.pic_emoji_special_effect_iv);
        specialEffectLabel = (StyleTextView) findViewById(R.id.pic_emoji_special_effect_tv);

        clippingButton = (AlphaBtn) findViewById(R.id.pic_emoji_clipping_iv);
        clippingLabel = (StyleTextView) findViewById(R.id.pic_emoji_clipping_tv);
    }

    private void initBottomTools() {
        bottomToolsLayout = (RelativeLayout) findViewById(R.id.pic_emoji_bottom_tools_layout);
        closeButton = (AlphaBtn) findViewById(R.id.pic_emoji_iv_close);
        saveButton = (PicEditSaveButton) findViewById(R.id.pic_emoji_iv_save);
        shareButton = (AlphaBtn) findViewById(R.id.pic_emoji_iv_share_iv);
    }

    /**
     * Wires the listeners. Touches on the watermark view above the open watermark panel close the
     * panel and are consumed. Each caption edit redraws the field, mirrors the text into the
     * emotion fragment and re-arms save. Releasing a touch on the caption closes an open sticker
     * or effect panel.
     */
    private void bindListeners() {
        watermarkView.setOnClickListener(this);
        for (View view : new View[]{hotTextButton, hotTextLabel, stickerButton, stickerLabel, specialEffectButton,
                specialEffectLabel, clippingButton, clippingLabel, saveButton, closeButton, shareButton, shadowCover}) {
            view.setOnClickListener(this);
        }
        watermarkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (watermarkControllerLayout.getVisibility() == View.VISIBLE
                        && event.getY() < watermarkControllerLayout.getTop()) {
                    hideWatermarkController();
                    return true;
                }
                return false;
            }
        });
        subtitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                subtitleEdit.setHasSetSize(false);
                subtitleEdit.invalidate();
                if (emotionTextPanel != null) {
                    emotionTextPanel.updateText(s.toString());
                }
                refreshSaveButton();
            }
        });
        subtitleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!keyboardVisible) {
                        logEvent((byte)0x0b);
                    }
                    if (stickerLayout.getVisibility() == View.VISIBLE) {
                        hideStickerPanel();
                    } else if (specialScrollView.getVisibility() == View.VISIBLE) {
                        hideSpecialPanel();
                    }
                }
                return false;
            }
        });
        colorPicker.setColorSelectCallback(new ColorPicker.ColorSelectCallback() {
            @Override
            public void onColorSelected(String color) {
                if (subtitleEdit != null && color != null) {
                    // A colour string containing "#000000" gets a white stroke, and any other
                    // colour a black one, so the outline contrasts with the text.
                    if(color.contains("#000000")) {
                        subtitleEdit.setStrokeColor(ActivityPicEmojiEdit.this.getResources().getColor(R.color.white));
                    }else {
                        subtitleEdit.setStrokeColor(ActivityPicEmojiEdit.this.getResources().getColor(R.color.black));
                    }
                    subtitleEdit.setTextColor(Color.parseColor(color));
                    subtitleEdit.setTextColor(Color.parseColor(color));
                    refreshSaveButton();
                }
            }
        });
    }

    /**
     * Called by the emotion fragment with a preset phrase. It records the phrase so that
     * isTextUnchanged and reportEmotionEdit can tell a preset from typed text, then sets it as the
     * caption.
     */
    @Override
    public void setEmotionText(String text) {
        textPresetApplied = true;
        lastEmotionText = text;
        subtitleEdit.setText(text);
    }

    @Override
    public void onEmotionCancelled() {
        hideEmotionPanel();
    }

    private KeyListener originalKeyListener;

    /**
     * Removing the KeyListener blocks typing while the sticker or effect panel is open;
     * enableTextInput restores it and clears focus.
     */
    private void disableTextInput(){
        subtitleEdit.setKeyListener(null);
        subtitleEdit.setCursorVisible(false);
    }

    private void enableTextInput(){
        subtitleEdit.setKeyListener(originalKeyListener);
        subtitleEdit.clearFocus();
    }

    /**
     * Every click first hides the lead hint. Most tool buttons first close an open special-effect
     * panel and stop there, so the first tap only dismisses it.
     */
    @Override
    public void onClick(View v) {
        hideLeadHint();
        int id = v.getId();
        switch (id) {
            case R.id.iv_decorate_watermark:
                if (hideSpecialPanelIfShown()) {
                    return;
                }
                // The watermark panel can only be toggled when no save is running or the last save
                // has reached shareReady.
                if (!saving || shareReady) {
                    if (stickerLayout.getVisibility() == View.VISIBLE) {
                        hideStickerPanel();
                        return;
                    }
                    if (watermarkControllerLayout.getVisibility() == View.VISIBLE) {
                        hideWatermarkController();
                    } else {
                        showWatermarkController();
                    }
                }
                logEvent((byte) 7);
                break;

            case R.id.pic_emoji_hottext_iv:
            case R.id.pic_emoji_hottext_tv:
                if (hideSpecialPanelIfShown()) {
                    return;
                }
                showHotTextInput();
                // inputMode 1 marks a caption panel opened from the toolbar; the floating keyboard
                // button uses 2. reportEmotionEdit sends the value.
                inputMode = 1;
                logEvent((byte)6);
                break;

            case R.id.pic_emoji_shadow_cover:
                hideEmotionPanel();
                break;

            case R.id.pic_emoji_sticker_iv:
            case R.id.pic_emoji_sticker_tv:
                if (hideSpecialPanelIfShown()) {
                    return;
                }

                showStickerPanel();
                logEvent((byte)12);
                break;

            case R.id.pic_emoji_special_effect_iv:
            case R.id.pic_emoji_special_effect_tv:
                if (specialScrollView.getVisibility() == View.VISIBLE) {
                    hideSpecialPanel();
                    return;
                }
                showSpecialPanel();
                logEvent((byte)13);
                break;

            case R.id.pic_emoji_clipping_iv:
            case R.id.pic_emoji_clipping_tv:
                // Opening the crop panel cancels a pending face-hint check and hides any no-face
                // hint right away.
                messageHandler.removeCallbacks(faceHintRunnable);
                messageHandler.post(hideNoFaceRunnable);
                if (hideSpecialPanelIfShown()) {
                    return;
                }
                showClippingPanel();
                logEvent((byte)14);
                break;

            case R.id.pic_emoji_iv_save:
                // Save acts only while the button state is 0, which refreshSaveButton restores
                // after any edit.
                if(saveButton.getButtonState() == 0){
                    // a save is no share, whatever was shared before (pendingShareType is static).
                    pendingShareType = -1;
                    savePath = AppDirs.newEmojiPath();
                    startSaving();
                    enableTextInput();
                    logEvent((byte) 2);
                    logShareParams(2);
                }
                break;

            case R.id.pic_emoji_iv_close:
                logEvent((byte) 4);
                finish();
                break;

            case R.id.pic_emoji_iv_share_iv:
                onShareClicked();
                logShareParams(3);
                logEvent((byte)3);
                break;


            default:
                break;
        }
    }

    /**
     * Returns true after starting to close the special-effect panel, so the caller can treat the
     * tap as consumed.
     */
    private boolean hideSpecialPanelIfShown() {
        if (specialScrollView.getVisibility() == View.VISIBLE) {
            hideSpecialPanel();
            return true;
        }
        return false;
    }

    /**
     * saving and shareReady form a small state machine. Idle is false/true and composing is
     * true/false. true/true means a result is waiting to be reported in onResume, and
     * onSaveFinished returns to idle.
     */
    private boolean saving = false;
    private boolean shareReady = true;
    /**
     * Sets the composing state before disabling controls and starting the composite, so
     * onBackPressed ignores back from this point on.
     */
    private void startSaving() {
        saving = true;
        shareReady = false;
        disableControls();
        startImageComposite();
    }

    /**
     * Compares the live edit state with the snapshot from the last composite start. For example, a
     * saved caption "hi" against the current "hi!" returns true. Before any save the snapshot
     * holds the field defaults, so for instance any selected colour other than an empty string
     * counts as a change.
     */
    private boolean hasUnsavedChanges() {
        return !savedText.equals(subtitleEdit.getText().toString())
                || watermarkView.getMarkResId() != savedMarkResId
                || bitmapChanged
                || !TextUtils.equals(savedColor, colorPicker.getSelectedColor())
                || savedEffectType != currentEffectType
                || !savedEmotionId.equals(currentEmotionId);
    }

    private Bitmap drawingCacheBitmap;
    /**
     * Duration passed to ImageComposer; it comes from the sticker group in onItemPreview, and
     * below 2000 the composer gets 2000 instead, so 1500 becomes 2000 while 3200 stays 3200.
     */
    private int gifDuration = 0;
    /**
     * Takes the snapshot first, so that edits made during the composite count as new changes. It
     * then feeds ImageComposer and starts it. Every outcome recycles the caption bitmap and goes
     * to onSaveFinished; success also sets the ConfigStore save-and-share flag that onDestroy
     * clears.
     */
    private void startImageComposite() {
        savedText = subtitleEdit.getText().toString();
        bitmapChanged = false;
        savedColor = colorPicker.getSelectedColor();
        savedMarkResId = watermarkView.getMarkResId();
        savedEffectType = currentEffectType;

        savedEmotionId = currentEmotionId;

        ImageComposer composer = new ImageComposer(getApplicationContext());
        // The caption is sent as a rendered bitmap of its container, and only when the trimmed
        // text is non-empty; a blank caption adds no text layer.
        if (subtitleEdit != null && subtitleEdit.getText().toString().trim().length() > 0) {
            hotTextInputContainer.setDrawingCacheEnabled(true);
            drawingCacheBitmap = Bitmap.createBitmap(hotTextInputContainer.getDrawingCache());
            hotTextInputContainer.setDrawingCacheEnabled(false);
            composer.setTextBitmap(drawingCacheBitmap);
        }

        if(gifDuration >= 2000){
            composer.setDuration(gifDuration);
        }else{
            composer.setDuration(2000);
        }

        if (currentBitmap != null) {
            composer.setSourceBitmap(currentBitmap);
        }

        if (watermarkView.shouldShowWatermark()) {
            composer.setWatermark(watermarkView.getMarkResId());
        }

        composer.setListener(new ImageComposer.ComposeListener() {
            @Override
            public void onFailed() {

                if (drawingCacheBitmap != null) {
                    drawingCacheBitmap.recycle();
                }
                onSaveFinished(null, false);
            }

            @Override
            public void onCanceled() {

                if (drawingCacheBitmap != null) {
                    drawingCacheBitmap.recycle();
                }
                onSaveFinished(null, false);

            }

            @Override
            public void onSucceeded(String path, int quality, int compressed) {

                ConfigStore.setHasSaveShare(true);

                if (drawingCacheBitmap != null) {
                    drawingCacheBitmap.recycle();
                }
                onSaveFinished(path, true);

            }
        });


        if (selectedEffect != null) {
            composer.setEffectType(selectedEffect.type);
        }

        // The sticker is passed only when both the record and the template are set.
        // currentTemplate is set only in clearCurrentEffects, which creates emojiController first,
        // so getFilterType has a controller here.
        if (currentRecord != null && currentTemplate != null) {
            ComposeParams composeParams = new ComposeParams();
            composeParams.setGroupType(currentTemplate.getVer());
            composeParams.setFilterType(emojiController.getFilterType());

            composer.setSticker(currentRecord, currentTemplate, currentText, composeParams);
        }

        composer.start();
    }

    /**
     * Handles the composite result. Failure marks shareReady first and returns if the page is not
     * resumed, leaving onResume to report. Success runs a background thread: it scales the result
     * into savePath, scans it, and deletes the intermediate file. It then returns to the UI thread
     * to report the outcome or start the pending share, and finally returns to idle.
     */
    private void onSaveFinished(final String path, boolean result) {
        if (!result) {
            // shareReady is set before the visibility check, so onResume reports this failure
            // later through resetSaveState.
            shareReady = true;
            if (!isActivityResumed()) {
                return;
            }
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }

            // A pending share (type other than -1) gets a hard-coded message and also removes the
            // "preparing" toast from doShare; a plain save shows the resource failure text.
            if(pendingShareType != -1){
                resetSaveState();
                removeToast();
                showToast("分享表情包失败,请重试",true);
            }else{
                resetSaveState();
                showToast(getString(R.string.emoji_save_failed), true);
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Scaling runs only for a composite requested by startSaving or doShare, both
                    // of which leave saving true and shareReady false.
                    if (saving && !shareReady) {
                        saveScaledEmoji(path, savePath);
                        scanMediaFile(savePath);
                        shareReady = true;
                    }
                    // remove old temp file
                    if (path != null) {
                        File f = new File(path);
                        if (f.exists()) {
                            f.delete();
                        }
                    }

                    // When the page is no longer resumed, saving stays true with shareReady true,
                    // and onResume reports the result by checking savePath.
                    if (!isActivityResumed()) {
                        return;
                    }

                    // update UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (savePath == null || !(new File(savePath)).exists()) {
                                if (pendingShareType != -1) {
                                    resetSaveState();
                                    removeToast();
                                    showToast("分享表情包失败,请重试", true);
                                } else {
                                    resetSaveState();
                                    showToast(getString(R.string.emoji_save_failed), true);
                                }
                            } else {
                                scanMediaFile(savePath);
                                if (pendingShareType != -1) {
                                    // With friend targets configured, the chosen pendingShareType
                                    // is dispatched; with none, the system chooser is opened on
                                    // the file.
                                    if (ShareTargets.getFriendShareTargets().size() > 0) {
                                        handlePendingShare();
                                    } else {
                                        shareImage(savePath);
                                    }
                                    resetSaveState();
                                    removeToast();
                                } else {
                                    if (!isGuideShowing()) {
                                        showGuideIfNeeded();
                                    }
                                    resetSaveState();
                                    showToast(getString(R.string.saving_emoji_to_gallery_success), true);
                                }
                            }
                        }
                    });

                    // These writes happen on the background thread and may run before the posted
                    // UI runnable; resetSaveState in that runnable sets the same values.
                    shareReady = true;
                    saving = false;
                }
            }).start();
        }
    }

    public void shareImage(String tmpPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tmpPath));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        startActivity(Intent.createChooser(intent, "来自Master相机"));
    }
    /**
     * Sends a share event whose middle argument identifies the target app; handlePendingShare and
     * openShareGuide pass the codes.
     */
    private void reportShareStat(int whichTarget) {
        ShareEvent shareEvent = new ShareEvent();
        shareEvent.reportShare(3,whichTarget,2);
    }
    /**
     * Dispatches on pendingShareType. Types 1 and 3 send the image straight to the helper and
     * clear the type. Types 2 and 5 only launch the app; when their guide config is on,
     * MESSAGE_SHARE follows after 600 ms with the type still set, otherwise the type is cleared.
     * Any other value does nothing and leaves the type as it is.
     */
    private void handlePendingShare() {
        String imageUri = "file://" + savePath;
        switch (pendingShareType) {
            case 1:
                reportShareStat(2);
                WeChatShareHelper.shareImageToWeChatFriend(this, imageUri);
                pendingShareType = -1;
                break;
            case 2:
                reportShareStat(6);
                WeiboShareHelper.launchWeibo(ActivityPicEmojiEdit.this);
                if (ConfigStore.isShowGuideVideoSinaWeibo()) {
                    messageHandler.sendEmptyMessageDelayed(MESSAGE_SHARE, 600);
                } else {
                    pendingShareType = -1;
                }
                break;
            case 3:
                reportShareStat(4);
                QqShareHelper.shareImageToQq(this, imageUri);
                pendingShareType = -1;
                break;
            case 5:
                reportShareStat(5);
                QqShareHelper.launchQq(this);
                if (ConfigStore.isShowGuidePictureQqZone()) {
                    messageHandler.sendEmptyMessageDelayed(MESSAGE_SHARE, 600);
                } else {
                    pendingShareType = -1;
                }
                break;
            default:
                break;

        }
    }
    /**
     * Static, so the value is shared by every instance of this activity. -1 means a plain save; 0
     * means the system chooser; other values come from ShareTarget.targetType.
     */
    private static int pendingShareType = -1;

    /**
     * Hands effectFilter.release to gpuImageHelper as a Runnable before finishing. Both GPU fields
     * are null-checked because onCreate can finish before initGpuImage runs.
     */
    @Override
    public void finish() {
        if(gpuImageHelper != null){
            gpuImageHelper.b(new Runnable() {
                @Override
                public void run() {
                    effectFilter.release();
                }
            });
        }

        if(gpuImageView != null){
            gpuImageView.a();
        }
        super.finish();
    }

    /**
     * Broadcasts a media-scan request for the file so that galleries pick up the new image.
     */
    private void scanMediaFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + path);
        intent.setData(uri);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Writes the composite from the temporary path to the final path through EmojiSaver, with a
     * 240 by 240 target size.
     */
    public void saveScaledEmoji(String from, String to) {
        EmojiSaver.saveScaled(from, 240, 240, to, 1.0f, 32);
    }

    /**
     * Back closes the topmost open layer, in this priority: guide, crop panel, caption cover,
     * mapping text input, sticker panel, caption panel, effect panel, watermark panel. Only with
     * none open does it leave the page.
     */
    @Override
    public void onBackPressed() {
        // ignore back while saving
        if (saving) {
            return;
        }
        if (isGuideShowing()) {
            hideGuide();
        } else if(clippingLayout.getVisibility() == View.VISIBLE){
            hideClippingPanel();
        } else if (shadowCover.getVisibility() == View.VISIBLE) {
            subtitleEdit.clearFocus();
            if (emotionTextSelectLayout.getVisibility() == View.VISIBLE) {
                hideEmotionPanel();
                showMidButtons();
                showMainToolbar();
            }
        } else if (textMappingInput != null && textMappingInput.getVisibility() == View.VISIBLE) {
            hideTextMappingInput();
            // Leaving the mapping input with back keeps the text the input was opened with.
            stickerFragment.setMappingText(currentText, textEdited);
            StickerOperationReport.reportBack(currentPictureId, currentText, StringUtil.equals(currentText, defaultText));

        } else if (stickerLayout.getVisibility() == View.VISIBLE) {
            hideStickerPanel();
        } else if (emotionTextSelectLayout.getVisibility() == View.VISIBLE) {
            hideEmotionPanel();
            shadowCover.setVisibility(View.GONE);
            colorPicker.setVisibility(View.GONE);
            subtitleEdit.clearFocus();
            showMidButtons();
            showMainToolbar();
        } else if (specialScrollView.getVisibility() == View.VISIBLE) {
            hideSpecialPanel();
        } else if (emotionTextSelectLayout.getVisibility() == View.VISIBLE) {
            hideEmotionPanel();
            showMidButtons();
            showMainToolbar();
        } else if (watermarkControllerLayout.getVisibility() == View.VISIBLE) {
            hideWatermarkController();
        } else {
            logEvent((byte) 4);
            super.onBackPressed();
        }
    }

    private MappingFragment stickerFragment;
    private ImageCropFragment clippingFragment;

    /**
     * Reached through MESSAGE_SHARE after a share app was launched. It maps type 4 to guide 1, 5
     * to guide 2 and 2 to guide 4, and clears pendingShareType in every case, including types it
     * does not map.
     */
    public void openShareGuide() {
        switch (pendingShareType) {
            case (4):
                reportShareStat(3);
                GuideShareActivity.startGuide(getApplicationContext(), 1, true);
                break;
            case (5):
                reportShareStat(5);
                GuideShareActivity.startGuide(getApplicationContext(), 2, true);
                break;
            case (2):
                reportShareStat(6);
                GuideShareActivity.startGuide(getApplicationContext(), 4, true);
                break;
            default:
                break;
        }
        pendingShareType = -1;
    }


    /**
     * Static and holding only a weak reference, so delayed messages and runnables in the queue do
     * not keep a finished activity alive; a message that arrives after the activity is gone is
     * dropped.
     */
    static class EditHandler extends Handler {

        WeakReference<ActivityPicEmojiEdit> editRef;

        EditHandler(ActivityPicEmojiEdit edit) {
            editRef = new WeakReference<>(edit);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityPicEmojiEdit entity = editRef.get();
            if (entity == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case MESSAGE_FLATTEN:
                    // arg1 carries the face count; faceDetectListener always sends 0.
                    entity.updateNoFaceHint(msg.arg1);
                    break;

                case MESSAGE_CLEAR_CACHE:
                    BitmapCache.getInstance().clear();
                    break;

                case MESSAGE_SHARE:
                    entity.openShareGuide();
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Built during construction of the activity without an explicit Looper, so it uses the main
     * thread's looper and every posted runnable runs on the UI thread.
     */
    private EditHandler messageHandler = new EditHandler(this);

    /**
     * A fresh path is taken from AppDirs for every save or share composite; whether a file exists
     * there is what decides success when the result is reported.
     */
    private String savePath;

    private RelativeLayout stickerLayout;
    private TextView stickerTriggerTips;
    private MappingNameText stickerName;
    private boolean stickerInitialized = false;

    private TextView stickerLeadText;

    /**
     * Finds the sticker views and the two ViewStubs for the no-face and not-available hints, and
     * starts with the lead text hidden.
     */
    private void initStickerViews(){
        stickerLayout = (RelativeLayout) findViewById(R.id.pic_emoji_sticker_layout);
        stickerTriggerTips = (TextView) findViewById(R.id.pic_emoji_sticker_trigger_tips);
        stickerName = (MappingNameText) findViewById(R.id.pic_emoji_sticker_name);
        stickerLeadText = (TextView) findViewById(R.id.pic_emoji_sticker_lead_text);
        stickerLeadText.setVisibility(View.GONE);
        noFaceStub = (ViewStub) findViewById(R.id.pic_emoji_facedetect_noFace);
        mappingNotAvailableStub = (ViewStub) findViewById(R.id.mainpage_mapping_not_available);
    }
    /**
     * The flag makes the call idempotent, so showStickerPanel can call it again without replacing
     * the fragment; the transaction is committed allowing state loss.
     */
    private void initStickerFragment() {
        if (!stickerInitialized) {
            stickerInitialized = true;

            stickerFragment = new MappingFragment();
            stickerFragment.setView(new StickerPanelCallback());

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.pic_emoji_sticker_container, stickerFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Inflates a fresh text editor for a sticker's mapping text on every call and adds it to
     * rootLayout. Cancel gives the original text back to the sticker fragment; finish or a tap
     * outside gives the edited text, or defaultValue when an edit left it empty. For example,
     * clearing the field and pressing finish restores the default.
     */
    private void showTextMappingInput(final String text, String defaultValue, int maxCount, int maxLines) {
        defaultText = defaultValue;
        currentText = text;
        hideMidButtons();
        hideMainToolbar();
        textMappingInput = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.textmapping_input_layout, null);
        textMappingCancel = (AlphaTextView) textMappingInput.findViewById(R.id.text_mapping_cancel_btn);
        textMappingFinish = (AlphaTextView) textMappingInput.findViewById(R.id.text_mapping_finish_btn);
        textMappingEdit = (EditText) textMappingInput.findViewById(R.id.text_mapping_edittext);
        textEdited = false;
        if (textMappingEdit != null) {
            // The text is set before the watcher is attached, so the initial value does not count
            // as an edit.
            textMappingEdit.setText(text);
            textMappingEdit.setMaxLines(maxLines);
            // A maxCount of zero or less falls back to a four-character limit; with that limit,
            // typing "abcde" is cut to "abcd" and the cursor moves to the end.
            final int maxLength = maxCount <= 0 ? 4 : maxCount;
            textMappingEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (textMappingEdit.getText().length() > maxLength) {
                        textMappingEdit.setText(textMappingEdit.getText().subSequence(0, maxLength));
                        textMappingEdit.setSelection(textMappingEdit.getText().length());
                    }
                    // textEdited is reset on every open, so the edit event is reported at most
                    // once per open.
                    if (!textEdited) {
                        StickerOperationReport.reportEdit(currentPictureId);
                    }
                    textEdited = true;
                }
            });
            // A maxLines of zero or less is clamped to a single line.
            if (maxLines > 0) {
                textMappingEdit.setMaxLines(maxLines);
            } else {
                textMappingEdit.setMaxLines(1);
            }
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            textMappingEdit.requestFocus();
            textMappingEdit.selectAll();
        }
        if (textMappingCancel != null) {
            textMappingCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerFragment.setMappingText(text, textEdited);
                    hideTextMappingInput();
                    StickerOperationReport.reportCancel(currentPictureId, text, StringUtil.equals(text, defaultText));
                }
            });
        }
        if (textMappingFinish != null) {
            textMappingFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = String.valueOf(textMappingEdit.getText());
                    if (textEdited && TextUtils.isEmpty(value)) {
                        value = defaultText;
                    }
                    stickerFragment.setMappingText(value, textEdited);
                    hideTextMappingInput();
                    StickerOperationReport.reportFinish(currentPictureId, value, StringUtil.equals(value, defaultText));
                }
            });
        }
        textMappingInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = String.valueOf(textMappingEdit.getText());
                if (textEdited && TextUtils.isEmpty(value)) {
                    value = defaultText;
                }
                stickerFragment.setMappingText(value, textEdited);
                hideTextMappingInput();
                StickerOperationReport.reportOutsideClick(currentPictureId, value, StringUtil.equals(value, defaultText));
            }
        });
        rootLayout.addView(textMappingInput);
    }

    /**
     * Hides the keyboard first and removes the input view 100 ms later, and then only if it is
     * still visible.
     */
    private void hideTextMappingInput() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textMappingEdit.getWindowToken(), 0);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (textMappingInput != null && textMappingInput.getVisibility() == View.VISIBLE) {
                    textMappingInput.setVisibility(View.GONE);
                    rootLayout.removeView(textMappingInput);
                }
            }
        }, 100);
    }

    private EmotionTextFragment emotionTextPanel;
    private boolean emotionPanelAttached = false;
    /**
     * Guarded by a flag like initStickerFragment; the activity itself is the fragment's listener.
     */
    private void initEmotionPanel() {
        if (!emotionPanelAttached) {
            emotionPanelAttached = true;
            emotionTextPanel = new EmotionTextFragment();
            emotionTextPanel.setListener(this);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.pic_emoji_emotionText_container, emotionTextPanel);
            ft.commitAllowingStateLoss();
        }
    }
    /**
     * Applies a chosen sticker group; a null group only invalidates the record. The controller is
     * created once, with the first group's version, and reused for later groups until
     * resetEmotionState clears it. Previous particle overlays are removed before the new group's
     * effects are added.
     */
    private void clearCurrentEffects(StickerInfo record, Sticker group) {
        if (group == null) {
            clearInvalidRecord(record);
        } else {
            currentTemplate = group;
            currentRecord = record;
            if (emojiController == null) {
                emojiController = new MappingFilterGroup(group.getVer());
                emojiController.setRenderParams(effectFilter);
                effectFilter.setCurrentEffect(emojiController);
            }

            removeSelectedEffects();
            // group type -6 is loaded as a special template without face detection
            if (-6 == group.getVer()) {
                specialTemplate = true;
                emojiController.releaseFilters();
                applyTemplateSize(group);
                applyTemplateEffects(group);
                FrameManager filterGroupManager = new FrameManager(group, record.isFromDefault(), record.getLocalPath());
                emojiController.enableAudio(group, filterGroupManager, record.getLocalPath());
                noFaceStub.setVisibility(View.GONE);
            } else {
                applyTemplateEffects(group);
                FrameManager filterGroupManager = new FrameManager(group, record.isFromDefault(), record.getLocalPath());
                emojiController.setConfig(group, filterGroupManager, record.getLocalPath());
                emojiController.addListener(this.emotionListener);
                // Groups with face data need detection, so faceDetected starts false. Groups
                // without face data count as detected, and their tips replace the lead text.
                if (group.getFace() != null) {
                    faceDetected = false;
                    stickerTriggerTips.setVisibility(View.GONE);
                } else {
                    faceDetected = true;
                    if (!TextUtils.isEmpty(group.getTips())) {
                        stickerName.showName(group.getTips());
                        if (stickerLeadText.getVisibility() == View.VISIBLE) {
                            stickerLeadText.setVisibility(View.GONE);
                        }
                    }
                }
                specialTemplate = false;
                // Every group except the one named "particle_maple" arms the one-second no-face
                // check.
                if (!"particle_maple".equalsIgnoreCase(record.getName())) {
                    messageHandler.removeCallbacks(faceHintRunnable);
                    messageHandler.postDelayed(faceHintRunnable, 1000L);
                }
                applyTemplateSize(group);
                updateFaceMode();
            }
        }
    }

    /**
     * Only records whose origin value is 1 are reset: status 0 and download time 0 are stored in
     * the database, and the sticker panels are refreshed.
     */
    private void clearInvalidRecord(StickerInfo record) {
        if (record != null && 1 == record.getFrom().intValue()) {
            record.setStatus(0);
            record.setDownloadTime(0L);
            DbManager.getInstance().updateItem(record);
            if (stickerFragment != null) {
                stickerFragment.resetPanels();
            }
        }
    }

    private MappingFilterGroup emojiController;
    private RelativeLayout textMappingInput;
    private AlphaTextView textMappingCancel;
    private AlphaTextView textMappingFinish;
    private EditText textMappingEdit;
    private String currentText;
    private boolean textEdited;
    private String defaultText;
    private boolean textPresetApplied = false;
    /**
     * Kept current by updateKeyboardVisibility; lastWindowHeight is also used to size the gap left
     * by the keyboard.
     */
    boolean keyboardVisible;
    int lastWindowHeight;

    /**
     * Looks up the group's filter name in FilterRegistry and applies that effect group; an unknown
     * name (index -1) falls back to group 2.
     */
    private void applyTemplateSize(Sticker group) {
        int mappingEffectGroup = FilterRegistry.indexOfName(group.getFilter());
        if(-1 == mappingEffectGroup){
            mappingEffectGroup = 2;
        }
        applyEffectGroup(mappingEffectGroup);

    }

    /**
     * Builds the group's particle filters by name and installs them as overlays, replacing what
     * selectedEffects held; groups without particles leave the overlays alone.
     */
    private void applyTemplateEffects(Sticker group) {
        if (!TextUtils.isEmpty(group.getParticle())) {
            List<GPUImageFilter> effectsList = FilterRegistry.createGpuFiltersByName(getApplicationContext(), group.getParticle());
            selectedEffects.clear();
            if (effectsList != null) {
                selectedEffects.addAll(effectsList);
            }
            this.effectFilter.addOverlayFilters(selectedEffects);
        }
    }

    /**
     * Replaces effectList's contents without removing the old filters from effectFilter; callers
     * remove them first. Filters and parameters are applied only when the group yields at least
     * one filter.
     */
    private void applyEffectGroup(final int groupId) {
        effectList.clear();
        effectList.addAll(FilterRegistry.createGpuFilters(getApplicationContext(), groupId));
        if (!effectList.isEmpty()) {
            effectFilter.addFilters(effectList);
            effectFilter.getEffectFilter().setParams(FilterRegistry.getFilterParams(groupId));
        }
    }

    private void removeSelectedEffects(){
        if(selectedEffects != null && selectedEffects.size() != 0){
            effectFilter.removeOverlayFilters(selectedEffects);
            selectedEffects.clear();
        }
    }
    /**
     * Tears down the sticker state. It removes the overlays and base filters, detaches and drops
     * the controller, resets zoom to 0, cancels pending face checks, hides the hint and clears the
     * bitmap cache. Face mode is then recomputed, so detection stays on only for a face-based
     * special effect.
     */
    private void resetEmotionState(){
        noFaceHintAllowed = true;
        messageHandler.removeCallbacks(hideNoFaceRunnable);
        removeSelectedEffects();
        effectFilter.removeFilters(effectList);
        if (emojiController != null) {
            effectFilter.clearCurrentEffect();
            emojiController.removeListener(emotionListener);
            emojiController = null;
        }
        effectFilter.setZoom(0.0F);
        faceHintPending = false;
        messageHandler.removeMessages(MESSAGE_FLATTEN);
        noFaceStub.setVisibility(View.GONE);
        faceDetected = false;

        BitmapCache.getInstance().clear();
        updateFaceMode();
    }

    /**
     * Forwards the caption and the cancel action; unlike the activity's own setEmotionText, it
     * records no preset state.
     */
    private class EmotionTextCallback implements EmotionTextFragment.EmotionTextListener {

        @Override
        public void setEmotionText(String text) {
            subtitleEdit.setText(text);
        }

        @Override
        public void onEmotionCancelled() {
            hideEmotionPanel();
        }
    }
    /**
     * Receives sticker panel events from the MappingFragment created in initStickerFragment.
     */
    private class StickerPanelCallback implements MappingCallback {

        @Override
        public void onGroupLoaded(String mainMapping) {
            if (emojiController != null && stickerFragment.hasMappingData()) {
                emojiController.setText(mainMapping);
                currentText = mainMapping;
            }
        }

        @Override
        public void reportMapping(String value, String defaultValue, int maxCount, int suggestCount) {
            showTextMappingInput(value, defaultValue, maxCount, suggestCount);
        }

        @Override
        public void setEditMode(boolean editing, boolean isEditor) {
            // The lead hint appears while fewer than three hints have been shown on the device,
            // the panel is in editing mode, and it is not the editor mode.
            stickerHintEnabled = editing;
            if (DeviceUtil.getLeadHintCount() < 3 && editing && !isEditor) {
                showStickerLeadHint();
            } else {
                if (!editing) {
                    stickerLeadText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onItemPreview(StickerInfo record, Sticker group) {
            boolean isEmotion = MaterialUtil.matchesFilter(record, "emoji_pic");
            if (record == null || MaterialUtil.isDynamicMaterial(record) || !isEmotion) {
                currentEmotionId = "";
                resetEmotionState();
                specialTemplate = false;
                currentTemplate = null;
                currentRecord = null;
            } else {
                currentEmotionId = record.getName();
                ActivityPicEmojiEdit.this.effectFilter.removeFilters(ActivityPicEmojiEdit.this.effectList);
                clearCurrentEffects(record, group);

                currentPictureId = record.getName();
                // The group's duration becomes gifDuration, which startImageComposite raises to at
                // least 2000.
                gifDuration = (int) FaceUtils.getDuration(group, "1_1", true);
            }
            if (!isEmotion) {
                mappingNotAvailableStub.setVisibility(View.VISIBLE);
            } else {
                mappingNotAvailableStub.setVisibility(View.GONE);
            }
            refreshSaveButton();
        }

        @Override
        public void onItemStatusChanged(StickerInfo record, int oper) {
            if (emojiController != null) {
                emojiController.setFaceIndex(oper);
            }
        }

        @Override
        public void setGridScale(float scale) {
            if (emojiController != null) {
                emojiController.setIntensity(scale);
            }
        }

        @Override
        public void clearSelection() {
            hideStickerPanel();
        }
    }
    /**
     * Shows the crop layout and its fragment; hideClippingPanel is also called after
     * replaceBitmaps and setPreviewBitmap swap the picture.
     */
    private void showClippingPanel(){
        clippingLayout.setVisibility(View.VISIBLE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(clippingFragment);
        ft.commit();
    }

    private void hideClippingPanel(){
        clippingLayout.setVisibility(View.GONE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(clippingFragment);
        ft.commit();
    }

    private boolean clippingInitialized = false;
    private RelativeLayout clippingLayout;
    /**
     * Creates the crop fragment once, passing the picture path and single-image mode, and keeps a
     * reference to its layout for showing and hiding.
     */
    private void initClippingPanel(){
        if(!clippingInitialized){
            clippingInitialized = true;
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_MULTI_IMAGE", false);
            bundle.putString("SOUTH_PATH", picturePath);
            clippingFragment = ImageCropFragment.newInstance(bundle);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.pic_emoji_clipping_container, this.clippingFragment);
            ft.commitAllowingStateLoss();
            clippingLayout = (RelativeLayout) findViewById(R.id.pic_emoji_clipping_layout);
        }
    }


    /**
     * Blocks caption typing while the panel is open. The panel is measured unlaid so its height is
     * known before the first layout, then slid up from that height to 0 over 100 ms. The toolbar
     * and mid buttons are hidden when the animation starts.
     */
    private void showStickerPanel() {
        DynamicStickerClickReport.src = 3;
        disableTextInput();

        if (DeviceUtil.getLeadHintCount() < 3 && stickerHintEnabled) {
            showStickerLeadHintOnce();
        }

        int[] size = measureView(stickerLayout);
        final int height = size[1];
        initStickerFragment();

        AnimationUtil.animate(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                hideMainToolbar();
                hideMidButtons();
                stickerLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stickerLayout.clearAnimation();
            }
        }, 100, stickerLayout, "translationY", height, 0.0F);
    }

    private void hideMainToolbar() {
        bottomToolsLayout.setVisibility(View.GONE);
    }

    private void showMainToolbar() {
        bottomToolsLayout.setVisibility(View.VISIBLE);
    }

    private void hideMidButtons(){
        midButtonLayout.setVisibility(View.GONE);
    }

    private void showMidButtons(){
        midButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the panel down by its current height over 200 ms. At the end it restores the
     * toolbars, hides the fragment's tips and seek bar, and re-enables typing. A page-click report
     * with source 4 is sent right away.
     */
    private void hideStickerPanel() {
        stickerLeadText.setVisibility(View.GONE);
        AnimationUtil.animate(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stickerLayout.clearAnimation();
                stickerLayout.setVisibility(View.GONE);
                showMainToolbar();
                showMidButtons();
                if (stickerFragment != null) {
                    stickerFragment.hideTipsAndSeekBar();
                }
                enableTextInput();
            }
        }, 200, stickerLayout, "translationY", stickerLayout.getHeight());

        StickerPageClickReport.source = 4;
        StickerPageClickReport.reportStickerPageClick();
        StickerPageClickReport.toMap();
    }

    /**
     * Shows the lead text only while the first sticker slot is selected. It raises the device-wide
     * counter that callers check against 3, and hides the text after GUIDE_DISMISS_DELAY.
     */
    private void showStickerLeadHintOnce() {
        if (stickerFragment.getSelectedIndex() == 0) {
            if (stickerName.getVisibility() == View.VISIBLE) {
                stickerName.setVisibility(View.GONE);
            }
            stickerLeadText.setVisibility(View.VISIBLE);
            DeviceUtil.setLeadHintCount(DeviceUtil.getLeadHintCount() + 1);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stickerLeadText.getVisibility() == View.VISIBLE) {
                        stickerLeadText.setVisibility(View.GONE);
                    }
                }
            }, GUIDE_DISMISS_DELAY);
        }
    }

    /**
     * Same behaviour as showStickerLeadHintOnce; reached from setEditMode instead of from
     * showStickerPanel.
     */
    private void showStickerLeadHint(){
        if (stickerFragment.getSelectedIndex() == 0) {
            if (stickerName.getVisibility() == View.VISIBLE) {
                stickerName.setVisibility(View.GONE);
            }
            stickerLeadText.setVisibility(View.VISIBLE);
            DeviceUtil.setLeadHintCount(DeviceUtil.getLeadHintCount() + 1);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stickerLeadText.getVisibility() == View.VISIBLE) {
                        stickerLeadText.setVisibility(View.GONE);
                    }
                }
            }, GUIDE_DISMISS_DELAY);
        }
    }

    /**
     * Opens the caption panel unless it is already visible. It clears the badge, slides the panel
     * up over 100 ms, fades in the shadow cover over 200 ms and shows the colour picker. Ten ms
     * later the selected colour is applied again, so the picker reflects it once visible.
     */
    private void showHotTextInput(){
        if (emotionTextSelectLayout != null && emotionTextSelectLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!ConfigStore.isHasClickHotTextIcon()) {
            ConfigStore.setHasClickHotTextIcon(true);
        }
        hotTextButton.hideBadge();
        enableTextInput();
        int height = measureView(emotionTextSelectLayout)[1];

        subtitleEdit.setHint(getResources().getString(R.string.emotion_input_tips));
        emotionTextPanel.updateText(subtitleEdit.getText().toString());

        hideMainToolbar();
        hideMidButtons();
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                emotionTextSelectLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                emotionTextSelectLayout.clearAnimation();
                enableTextInput();
            }
        }, 100, emotionTextSelectLayout, "translationY", height, 0.0F);
        shadowCover.setAlpha(0);
        shadowCover.setVisibility(View.VISIBLE);
        shadowCover.animate().alpha(1f).setDuration(200).start();
        colorPicker.setVisibility(View.VISIBLE);
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (colorPicker.getSelectedColor() != null) {
                    colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                }
            }
        }, 10);
        subtitleEdit.setCursorVisible(false);
    }
    /**
     * Hiding the keyboard is wrapped in a try block that prints any exception. The panel is
     * animated out only when visible; the floating keyboard button is removed at once, and the
     * toggle button plus the edit report follow when the animation ends.
     */
    private void hideEmotionPanel(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (emotionTextSelectLayout.getVisibility()==View.VISIBLE) {
            if (keyboardButton != null) {
                rootLayout.removeView(keyboardButton);
                keyboardButton = null;
            }
            AnimationUtil.animate(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    emotionTextSelectLayout.setVisibility(View.GONE);
                    showMainToolbar();
                    showMidButtons();
                    removeKeyboardToggleButton();
                    reportEmotionEdit();
                }
            }, 100, emotionTextSelectLayout, "translationY", emotionTextSelectLayout.getHeight());
        }
    }


    /**
     * Text state 1 means the caption still equals the last preset and 2 means anything else. The
     * preset flag is reset after each report, so a later report counts typed text unless a new
     * preset is chosen.
     */
    private void reportEmotionEdit() {
        byte textState = isTextUnchanged() ? (byte)1 : (byte)2;
        EmotionEditClickReport report = new EmotionEditClickReport();
        report.reportEmotionEditClick((byte)2, !textPresetApplied ? (byte)2 : (byte)1,
                textState,
                subtitleEdit.getText().toString(),
                colorPicker.getSelectedColor(),
                inputMode, (byte) 3);
        textPresetApplied = false;
    }
    /**
     * Unlike the sticker panel, this slide-up hides only the bottom tools and swaps the effect
     * icon to its selected state.
     */
    private void showSpecialPanel() {
        disableTextInput();
        int[] size = measureView(specialScrollView);
        final int height = size[1];

        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                hideMainToolbar();
                specialEffectButton.setImageResource(R.drawable.ic_pic_emoji_special_selected);
                specialScrollView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                specialScrollView.clearAnimation();
            }
        }, 100, specialScrollView, "translationY", height, 0.0F);
    }

    /**
     * Slides the panel down over 200 ms, then restores the unselected icon, the bottom tools and
     * caption typing.
     */
    private void hideSpecialPanel() {
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                specialScrollView.clearAnimation();
                specialScrollView.setVisibility(View.GONE);
                specialEffectButton.setImageResource(R.drawable.ic_pic_emoji_special_unselected);
                showMainToolbar();
                enableTextInput();
            }
        }, 200, specialScrollView, "translationY", specialScrollView.getHeight());

    }

    private ShareDialog shareDialog;
    /**
     * Without friend targets the share goes straight to the system chooser (type 0). Otherwise a
     * ShareDialog is built once and reused; the chosen target's type becomes pendingShareType.
     */
    private void onShareClicked() {
        if (ShareTargets.getFriendShareTargets().size() == 0) {
            pendingShareType = 0;
            doShare();
        } else {
            if (shareDialog == null) {
                shareDialog = new ShareDialog(ActivityPicEmojiEdit.this);
                shareDialog.setTargets(ShareTargets.getFriendShareTargets());
                shareDialog.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                    @Override
                    public void onClick(ShareTargets.ShareTarget target) {
                        if (target != null) {
                            pendingShareType = target.targetType;
                            doShare();
                        }
                    }
                });
            }
            shareDialog.show();
        }
    }

    private void doShare() {
        if (hasUnsavedChanges()) { // the last saved file may not match the current edits
            // This toast does not auto-hide; onSaveFinished removes it once the composite is
            // reported.
            showToast("正在准备分享...",false);
            disableControls();
            savePath = AppDirs.newEmojiPath();
            saving = true;
            shareReady = false;
            startImageComposite();
        } else {
            // Reuses the file at savePath from the last composite.
            if (ShareTargets.getFriendShareTargets().size() == 0) {
                shareImage(savePath);
            } else {
                handlePendingShare();
            }
        }
    }

    /**
     * Starts the save button's spinner and dims and disables every control; resetSaveState undoes
     * both.
     */
    private void disableControls() {
        saveButton.startRotation();
        disableAllButtons();
    }

    /**
     * Dims the text, sticker, effect, crop, close, save and share controls to 0.6 alpha and makes
     * them unclickable; the watermark view is not part of this set.
     */
    private void disableAllButtons() {
        hotTextLabel.setAlpha(0.6f);
        hotTextLabel.setEnabled(false);
        hotTextLabel.setClickable(false);

        hotTextButton.setAlpha(0.6f);
        hotTextButton.setEnabled(false);
        hotTextButton.setClickable(false);

        stickerLabel.setAlpha(0.6f);
        stickerLabel.setEnabled(false);
        stickerLabel.setClickable(false);

        stickerButton.setAlpha(0.6f);
        stickerButton.setEnabled(false);
        stickerButton.setClickable(false);

        specialEffectLabel.setAlpha(0.6f);
        specialEffectLabel.setEnabled(false);
        specialEffectLabel.setClickable(false);

        specialEffectButton.setAlpha(0.6f);
        specialEffectButton.setEnabled(false);
        specialEffectButton.setClickable(false);

        clippingLabel.setAlpha(0.6f);
        clippingLabel.setEnabled(false);
        clippingLabel.setClickable(false);

        clippingButton.setAlpha(0.6f);
        clippingButton.setEnabled(false);
        clippingButton.setClickable(false);

        closeButton.setAlpha(0.6f);
        closeButton.setEnabled(false);
        closeButton.setClickable(false);

        saveButton.setAlpha(0.6f);
        saveButton.setEnabled(false);
        saveButton.setClickable(false);

        shareButton.setAlpha(0.6f);
        shareButton.setEnabled(false);
        shareButton.setClickable(false);

    }

    private void enableAllButtons() {
        hotTextLabel.setAlpha(1f);
        hotTextLabel.setEnabled(true);
        hotTextLabel.setClickable(true);

        hotTextButton.setAlpha(1f);
        hotTextButton.setEnabled(true);
        hotTextButton.setClickable(true);

        stickerLabel.setAlpha(1f);
        stickerLabel.setEnabled(true);
        stickerLabel.setClickable(true);

        stickerButton.setAlpha(1f);
        stickerButton.setEnabled(true);
        stickerButton.setClickable(true);

        specialEffectLabel.setAlpha(1f);
        specialEffectLabel.setEnabled(true);
        specialEffectLabel.setClickable(true);

        specialEffectButton.setAlpha(1f);
        specialEffectButton.setEnabled(true);
        specialEffectButton.setClickable(true);

        clippingLabel.setAlpha(1f);
        clippingLabel.setEnabled(true);
        clippingLabel.setClickable(true);

        clippingButton.setAlpha(1f);
        clippingButton.setEnabled(true);
        clippingButton.setClickable(true);

        closeButton.setAlpha(1f);
        closeButton.setEnabled(true);
        closeButton.setClickable(true);

        saveButton.setAlpha(1f);
        saveButton.setEnabled(true);
        saveButton.setClickable(true);

        shareButton.setAlpha(1f);
        shareButton.setEnabled(true);
        shareButton.setClickable(true);
    }

    /**
     * Returns the page to idle: stops the spinner, sets the flags to not saving and share ready,
     * and re-enables typing and all buttons.
     */
    public void resetSaveState() {
        saveButton.finishRotation();
        saving = false;
        shareReady = true;
        enableTextInput();
        enableAllButtons();
    }

    /**
     * State 0 arms the save button; it is invalidated only when the state actually changes.
     */
    private void refreshSaveButton() {
        if(saveButton.getButtonState() != 0){
            saveButton.setButtonState(0);
            saveButton.invalidate();
        }
    }

    /**
     * Measures with UNSPECIFIED on both axes, so the view reports its natural size even while
     * GONE. Returns {width, height}.
     */
    private int[] measureView(View v) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(w, h);
        return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
    }
    /**
     * 获取正方形的bitmap
     *
     * @param leadPath
     * @return
     */
    public Bitmap cropToSquare(String leadPath) {
        // Cuts the decoded picture to a centred square with an even side. For 800x600 the side is
        // 600 and the cut starts at x = (800 - 600) / 2 = 100, y = 0. For 801x601, x is 100 and
        // the side drops to 600. An odd square such as 641x641 is instead drawn onto a transparent
        // 642x642 bitmap at the origin. A null decode or a failed cut returns null.
        Bitmap leadingBitmap = decodeSquareBitmap(leadPath);
        if (leadingBitmap == null) {
            return null;
        } else {
            int width = leadingBitmap.getWidth();
            int height = leadingBitmap.getHeight();
            int diff = Math.min(width, height);

            if (width != height) {
                int size = Math.max(width, height);
                // Since diff is the smaller side, offset equals the larger side, so the start
                // offset is half the difference between the sides along the longer axis.
                int offset = size * diff / Math.min(width, height);

                int blank_x = width > height ? offset : diff;
                int blank_y = width > height ? diff : offset;

                int src_x = (blank_x - diff) / 2;
                int src_y = (blank_y - diff) / 2;

                // keep the side length even
                if (diff % 2 == 1) {
                    diff--;
                }

                Bitmap bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap(leadingBitmap, src_x, src_y, diff,
                            diff);
                    leadingBitmap.recycle();
                    leadingBitmap = null;
                } catch (Exception e) {
                    bitmap = null;
                }

                leadingBitmap = bitmap;
            } else {
                if (diff % 2 == 1) {
                    Bitmap bitmap = Bitmap.createBitmap(diff + 1, diff + 1,
                            Bitmap.Config.ARGB_8888);
                    Canvas cavans = new Canvas(bitmap);
                    cavans.drawARGB(0, 0, 0, 0);
                    cavans.drawBitmap(leadingBitmap, 0, 0, null);
                    leadingBitmap.recycle();
                    leadingBitmap = null;
                    leadingBitmap = bitmap;
                }
            }

            return leadingBitmap;
        }

    }

    private byte inputMode;
    private AlphaBtn keyboardButton;


    /**
     * Reacts to every root layout pass. With the keyboard up and no mapping input showing, the
     * caption gets its cursor, shadow cover, colour picker and floating keyboard button. With the
     * keyboard down, the button is dropped, the caption loses focus, and, unless the caption panel
     * is open, the cover and picker hide.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateKeyboardVisibility();
        if (keyboardVisible) {
            if (textMappingEdit == null || textMappingEdit.getVisibility() != View.VISIBLE) {
                if (null != subtitleEdit && subtitleEdit.getVisibility() == View.VISIBLE) {
                    subtitleEdit.setCursorVisible(true);
                    shadowCover.setVisibility(View.VISIBLE);
                    shadowCover.animate().alpha(1f).setDuration(200).start();
                    colorPicker.setVisibility(View.VISIBLE);
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (colorPicker.getSelectedColor() != null) {
                                colorPicker.setSelectedColor(colorPicker.getSelectedColor());
                            }
                            if(keyboardButton == null) {
                                showKeyboardToggleButtonHot();
                            }
                        }
                    }, 10);
                    subtitleEdit.setCursorVisible(true);
                }
                // After 300 ms the toggle button is removed if the keyboard is still up, since the
                // keyboard itself is showing.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (keyboardVisible) {
                            removeKeyboardToggleButton();
                        }
                    }
                }, 300);
            }
        } else {
            if (keyboardButton != null) {
                rootLayout.removeView(keyboardButton);
                keyboardButton = null;
            }
            if (null != subtitleEdit && subtitleEdit.getVisibility() == View.VISIBLE) {
                subtitleEdit.setCursorVisible(false);
                subtitleEdit.clearFocus();
            }
            if(emotionTextSelectLayout.getVisibility() != View.VISIBLE){
                if(null != shadowCover && shadowCover.getVisibility() == View.VISIBLE){
                    hotTextButtonLayout.setVisibility(View.VISIBLE);
                    shadowCover.setVisibility(View.GONE);
                    colorPicker.setVisibility(View.GONE);
                }
            }
            // After 300 ms, if the keyboard stayed down while the caption panel is open, a button
            // to reopen the keyboard is shown.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!keyboardVisible && emotionTextSelectLayout.getVisibility() == View.VISIBLE) {
                        showKeyboardToggleButton();
                    }
                }
            }, 300);
        }
    }

    /**
     * Decodes the picture at a reduced sample size, turns it upright, and enlarges it when a side
     * is under 640. The width is taken after rotation, so 90 or 270 degrees uses the stored
     * height. The loop finds the first scale where width/scale is at most 640, then subtracts 1,
     * with a minimum of 1. An unreadable EXIF block returns null.
     */
    private Bitmap decodeSquareBitmap(String path) {
        // decode image size
        int maxWidthHeight = 640;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeBitmapFile(path, opts);
        int rotation = 0;
        int w = opts.outWidth;
        try {
            rotation = readExifRotation(path);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
        if ((90 == rotation) || (270 == rotation)) {
            w = opts.outHeight;
        }
        int scale = 1;
        // For a width of 4000, 4000/6 = 666 is still above 640 and 4000/7 = 571 is not, so the
        // loop stops at 7 and the requested sample size becomes 6; a width of 1000 stops at 2 and
        // becomes 1.
        while (w / scale > maxWidthHeight) {
            scale++;
        }
        scale = scale - 1;
        if (scale < 1) {
            scale = 1;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inTempStorage = new byte[32*1024];
        Bitmap bitmap = decodeBitmapFile(path, opts);
        if(bitmap == null){
            return null;
        }
        bitmap = rotateByExif(bitmap, path);
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // A picture with either side under 640 is scaled so its shorter side becomes 640, keeping
        // the aspect ratio: 500x800 becomes 640x1024.
        if(bw < maxWidthHeight || bh < maxWidthHeight){
            int tempWidth = maxWidthHeight;
            int tempHeight = maxWidthHeight;
            if(bw < bh){
                tempHeight = (int) (bh*(1.0f*tempWidth)/bw);
            }else{
                tempWidth = (int) (bw*(1.0f*tempHeight)/bh);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, tempWidth, tempHeight,false);
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to degrees; only the three rotation values are handled, and
     * every other value yields 0.
     */
    protected int readExifRotation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        int imgOri = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        switch (imgOri) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }

    /**
     * Protected so that subclasses can supply a different decoder; BitmapFactory returns null when
     * the file cannot be decoded.
     */
    protected Bitmap decodeBitmapFile(final String pathName, final BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(pathName, opts);
    }

    /**
     * Reads the orientation again and returns a rotated bitmap, recycling the original. A zero
     * rotation returns the input unchanged, and an IOException returns it unrotated.
     */
    private Bitmap rotateByExif(Bitmap bitmap, String path) {
        if(bitmap == null){
            return null;
        }
        try {
            int rotate = readExifRotation(path);
            if (rotate == 0) {
                return bitmap;
            }
            Matrix mtx = new Matrix();
            mtx.postRotate(rotate);
            Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
            bitmap.recycle();
            bitmap = temp;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Aligns the watermark with the GPU view's top and right margins and scales it by the view's
     * share of the screen width. For a 1080 px screen with 180 px side margins, the scale is (1080
     * - 360) / 1080 ≈ 0.667.
     */
    private void layoutWatermark() {
        Point screenRect = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenRect);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
        int topMargin = params.topMargin;
        int rightMargin = params.rightMargin;
        watermarkView.setMargins(0, topMargin, rightMargin, 0);
        watermarkView.setScale((float) (screenRect.x - params.rightMargin - params.leftMargin) / screenRect.x);
        watermarkView.refreshWatermark();

    }

    /***************
     * 水印
     ***************/
    private RelativeLayout watermarkControllerLayout;
    /**
     * Created lazily by createWatermarkController the first time the panel opens.
     */
    private WatermarkFragment watermarkController;

    /**
     * Reserves the panel's height at the bottom of the watermark view before sliding the panel up
     * over 100 ms, so the mark is not covered; the bottom tools and mid buttons hide right away.
     */
    private void showWatermarkController() {
        int[] size = WatermarkUtil.measureView(watermarkControllerLayout);
        final int height = size[1];
        watermarkView.adjustForBottomSpace(height, true);
        createWatermarkController();
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                watermarkControllerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkControllerLayout.clearAnimation();
            }
        }, 100, watermarkControllerLayout, "translationY", height, 0.0F);
        hideMainToolbar();
        hideMidButtons();
    }

    /**
     * Slides the panel down by its current height and restores the toolbars when done; the
     * fragment is told to hide its panel immediately.
     */
    private void hideWatermarkController() {
        AnimationUtil.animate(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkControllerLayout.clearAnimation();
                watermarkControllerLayout.setVisibility(View.GONE);
                showMainToolbar();
                showMidButtons();
            }
        }, 100, watermarkControllerLayout, "translationY", watermarkControllerLayout.getHeight());
        watermarkController.hidePanel();
    }

    /**
     * Builds the fragment once. Selecting a watermark updates the view and re-arms save, and close
     * hides the panel.
     */
    private void createWatermarkController() {
        if (watermarkController == null) {
            watermarkController = new WatermarkFragment();
            watermarkController.setBackgroundColor(this.getResources().getColor(R.color.bottom_bar_background_gray));
            watermarkController.setListener(new WatermarkFragment.WatermarkFragmentListener() {
                @Override
                public void onClose() {
                    hideWatermarkController();
                }

                @Override
                public void onWatermarkSelected(View v, WatermarkItem item, int actionType) {
                    watermarkView.setWatermarkInfo(item, true);
                    refreshSaveButton();
                }
            });

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fl_watermark_controller, watermarkController);
            ft.commitAllowingStateLoss();
        }
    }

    private boolean isTextEmpty() {
        return TextUtils.isEmpty(subtitleEdit.getText().toString());
    }
    private String lastEmotionText = "";
    /**
     * True only when a preset was chosen and the caption still equals it exactly; with preset
     * "hello" and caption "hello" it is true, and with no preset it is false.
     */
    private boolean isTextUnchanged() {
        String text = subtitleEdit.getText().toString();
        return !TextUtils.isEmpty(lastEmotionText) && lastEmotionText.equals(text);
    }
    /**
     * shareStatsParams is reused between calls, so stickerId and specialEffect keep their previous
     * values when their conditions do not hold. Text state is 0 for an empty caption, 1 for an
     * unchanged preset and 2 otherwise.
     */
    private void logShareParams(int actionType) {
        shareStatsParams.watermarkId = WatermarkUtil.isWatermarkHidden(getBaseContext()) ? "" : watermarkView.getWatermarkName();
        shareStatsParams.text = isTextEmpty() ? 0 : isTextUnchanged() ? 1 : 2;
        shareStatsParams.textContent = subtitleEdit.getText().toString();
        shareStatsParams.textColor = colorPicker.getSelectedColor();
        if (emojiController != null && stickerFragment != null) {
            shareStatsParams.stickerId = stickerFragment.getCurrentName();
        }

        if(selectedEffect != null){
            shareStatsParams.specialEffect = selectedEffect.name;
        }
        SpecialEffectsEvent.reportSpecialEffects(6, actionType, shareStatsParams);
    }

    private String currentPictureId = null;
    /**
     * Reports an edit-page action under page code 2; the byte identifies the button or event.
     */
    private void logEvent(byte action) {
        EditPageGifReport report = new EditPageGifReport();
        report.reportEditGifAction((byte) 2, action);
    }

    /**
     * Chooses the event code from the class of the active special-effect filter; with no effect
     * selected nothing is logged.
     */
    private void logEffectUsage() {
        if(selectedSticker != null){
            if(selectedSticker instanceof ShakeBrowFilter){
                logEvent((byte) 20);
            }else if(selectedSticker instanceof PulseScaleFilter){
                logEvent((byte) 18);
            }else if(selectedSticker instanceof FadeScaleFilter){
                logEvent((byte) 19);
            }else if(selectedSticker instanceof BlinkFilter){
                logEvent((byte) 21);
            }
        }

    }

    /**
     * Runs at most once per armed check, because faceHintPending is consumed here. It is skipped
     * for special templates or a finishing page. With a sticker or effect active, a found face
     * hides the hint and allows it again. No face shows the hint for 1500 ms, but only when the
     * sticker name is hidden and the hint is allowed.
     */
    private void updateNoFaceHint(int faceCount){
        if (isFinishing() || isDestroyed() || specialTemplate || !faceHintPending) {
            return;
        }
        faceHintPending = false;
        if(emojiController != null || selectedSticker != null){
            if(faceCount > 0){
                noFaceStub.setVisibility(View.GONE);
                noFaceHintAllowed = true;
            }else if(stickerName.getVisibility() != View.VISIBLE && noFaceHintAllowed){
                noFaceStub.setVisibility(View.VISIBLE);
                messageHandler.postDelayed(hideNoFaceRunnable, 1500);
                noFaceHintAllowed = false;
            }
        }else{
            if (noFaceStub.getVisibility() == View.VISIBLE) {
                noFaceStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any touch on the root layout closes an open sticker or effect panel; returning false lets
     * the touch continue to other handlers.
     */
    private class HidePanelTouchListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (stickerLayout.getVisibility() == View.VISIBLE) {
                hideStickerPanel();
            } else if (specialScrollView.getVisibility() == View.VISIBLE) {
                hideSpecialPanel();
            }
            return false;
        }
    }

    /**
     * Places a 32 dp button just above the keyboard; its bottom margin is the keyboard height
     * (screenBottom - lastWindowHeight) plus 10 dp. With 1920 - 1100 = 820 px and 10 dp = 30 px,
     * the margin is 850 px. Tapping it hides the keyboard, reopens the caption panel with
     * inputMode 2, and shows the reopen-keyboard toggle.
     */
    private void showKeyboardToggleButtonHot() {
        if (keyboardButton == null || keyboardButton.getVisibility() != View.VISIBLE) {
            hotTextButtonLayout.setVisibility(View.GONE);
            keyboardButton = new AlphaBtn(this);
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(subtitleEdit.getWindowToken(), 0);
                    rootLayout.removeView(keyboardButton);
                    showHotTextInput();
                    inputMode = (byte) 2;
                    showKeyboardToggleButton();
                    EditPageGifReport report = new EditPageGifReport();
                    report.reportEditGifAction((byte) 2, (byte) 0x10);

                }
            });
            keyboardButton.setImageResource(R.drawable.ic_emotion_hottext_with_keyboard);
            updateKeyboardVisibility();
            int keyboardHeight = screenBottom - lastWindowHeight;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dp2px(32f), DensityUtil2.dp2px(32f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.rightMargin = DensityUtil2.dp2px(10f);
            params.bottomMargin = keyboardHeight + DensityUtil2.dp2px(10f);
            keyboardButton.setLayoutParams(params);
            rootLayout.addView(keyboardButton);
        }
    }

    private AlphaBtn keyboardToggleButton;
    /**
     * Places a 32 dp button above the caption panel. Tapping it removes the button, brings the
     * keyboard back, and moves the cursor to the end of the caption.
     */
    private void showKeyboardToggleButton(){
        if(keyboardToggleButton == null || keyboardToggleButton.getVisibility()!=View.VISIBLE){

            keyboardToggleButton = new AlphaBtn(this);
            keyboardToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeKeyboardToggleButton();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    subtitleEdit.requestFocus();
                    subtitleEdit.setSelection(subtitleEdit.getText().length());
                    EditPageGifReport report = new EditPageGifReport();
                    report.reportEditGifAction((byte)2, (byte)0x11);
                }
            });
            keyboardToggleButton.setImageResource(R.drawable.ic_keyboard);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil2.dp2px(32f), DensityUtil2.dp2px(32f));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ABOVE, R.id.pic_emoji_emotionText_select_layout);
            params.rightMargin = DensityUtil2.dp2px(10f);
            params.bottomMargin = DensityUtil2.dp2px(10f);
            keyboardToggleButton.setLayoutParams(params);
            rootLayout.addView(keyboardToggleButton);
        }
    }

    /**
     * Nulls the field after removal, so the next showKeyboardToggleButton builds a new button.
     */
    private void removeKeyboardToggleButton(){
        if(keyboardToggleButton != null){
            rootLayout.removeView(keyboardToggleButton);
            keyboardToggleButton = null;
        }
    }

}
