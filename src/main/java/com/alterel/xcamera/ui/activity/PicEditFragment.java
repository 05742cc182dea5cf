package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.camera.core.BeautyProcessor;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.effect.processor.ChannelValidator;
import com.alterel.xcamera.effect.processor.FilterProcessor;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.sticker.MixFaceConfig;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.paint.data.UndoRedoBitmapStore;
import com.alterel.xcamera.mapping3.StaticMappingConfig;
import com.alterel.xcamera.analytics.event.BeautyUseReport;
import com.alterel.xcamera.analytics.event.DynamicStickerClickReport;
import com.alterel.xcamera.analytics.event.EditPagePicReport;
import com.alterel.xcamera.analytics.event.FilterClickReport;
import com.alterel.xcamera.analytics.event.RamUsageEvent;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.analytics.event.StickerOperationReport;
import com.alterel.xcamera.analytics.event.StickerPageClickReport;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.crop.CropToolFragment;
import com.alterel.xcamera.ui.mapping.MappingCallback;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.AlphaTextView;
import com.alterel.xcamera.ui.view.DecorateTextView;
import com.alterel.xcamera.ui.view.SimpleTouchView;
import com.alterel.xcamera.ui.view.WatermarkView;
import com.alterel.xcamera.ui.widget.FilterNameText;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.MappingNameText;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ImageCacheHelper;
import com.alterel.xcamera.util2.ImageRenderer;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.MarketScoreDialog;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util.StickerGuideCounter;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.ViewStyleUtils;
import com.alterel.xcamera.util2.WatermarkUtil;
import com.cmcm.support.base.StringUtil;
import com.cmcm.xcamera.faceswap.swap.AbstractFaceSwapper;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;
import com.cmcm.xcamera.faceswap.swap.SingleFaceSwapper;
import com.xsj.crasheye.Crasheye;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * Implements the beauty and filter panel listeners and the renderer callback interface;
 * initGpuImage registers this fragment through gpuImage.a(this), and the interface method a() is
 * implemented further down.
 */
public class PicEditFragment extends BaseFragment implements View.OnClickListener,
        BeautyPanelFragment.BeautyListener, FilterFragment.FilterListener,
        jp.co.cyberagent.android.gpuimage.GPUImageRenderer.b {
    /**
     * Message codes for EditHandler. FACE_DETECTED carries the face count in arg1 and is handled
     * by handleFaceCount on the main thread.
     */
    private static final int FACE_DETECTED = 1;
    /**
     * Sent 1.5 s after onPause and removed in onResume, so BitmapCache is cleared only if the
     * fragment stays paused at least that long.
     */
    private static final int VIDEO_FILTER_CLEAR = 3;
    /**
     * Carries the swapped bitmap in obj when a face swap succeeds and no obj when it fails; the
     * failure case sends SHOW_NO_FACE_TIP.
     */
    private static final int FACE_DETECT_FINISHED = 4;
    /**
     * Shows the no-face tip and posts noFaceHideRunnable to hide it 1.5 s later.
     */
    private static final int SHOW_NO_FACE_TIP = 5;
    /**
     * Hides swapHintStub; onDestroy removes any pending message of this code.
     */
    private static final int HIDE_GUIDE_GESTURE = 6;

    /**
     * Top-bar view ids restyled together by setToolbarVisible according to its onTop flag.
     */
    private static int[] topButtonIds = new int[]{R.id.iv_pic_edit_close, R.id.iv_pic_edit_crop,
            R.id.tv_pic_edit_crop, R.id.iv_pic_edit_text, R.id.tv_pic_edit_text};
    /**
     * Bottom-bar icon and label ids restyled together by setToolbarVisible according to its light
     * flag.
     */
    private static int[] bottomButtonIds = new int[]{R.id.iv_pic_edit_tiezhi, R.id.iv_pic_edit_filter,
            R.id.iv_pic_edit_share, R.id.iv_pic_edit_sticker, R.id.iv_pic_edit_paint, R.id.iv_pic_edit_beauty,
            R.id.tv_pic_edit_tiezhi, R.id.tv_pic_edit_filter, R.id.tv_pic_edit_share, R.id.tv_pic_edit_sticker,
            R.id.tv_pic_edit_paint, R.id.tv_pic_edit_beauty};

    private LinearLayout cropLayout;
    private AlphaBtn beautyBtn;
    private TextView beautyText;
    private AlphaBtn stickerBtn;
    private TextView stickerText;
    private LinearLayout stickerLayout;
    private AlphaBtn closeBtn;
    private TextView saveText;
    private TextView shareText;
    private LinearLayout bottomBtnGroup;
    private RelativeLayout shareSaveGroup;
    private LinearLayout rightButtonContainer;
    private DecorateTextView decorateTextView;
    /**
     * Blend filter holding the decoration snapshot. doSave adds it for one save, and the save
     * callback removes it and sets the field back to null.
     */
    private GPUImageFilter decorFilter;
    /**
     * Display size in pixels, read once in initBottomViews; layoutTmpImage uses screenWidth to
     * size the placeholder image.
     */
    private int screenWidth;
    private int screenHeight;
    private SimpleTouchView touchView;
    private FilterNameText filterNameView;
    private TextView filterGroupText;
    private RelativeLayout filterNameLayout;
    private ShareDialog sharePopup;
    private View rootView;
    private AlphaTextView finishBtn;
    private EditText mappingEdit;
    /**
     * Group filter for the current dynamic sticker. applyEffect creates it and adds it to the
     * renderer when the first sticker arrives, and resetEffectState sets it back to null. While it
     * is null, handleFaceCount only hides the no-face tip.
     */
    private MappingFilterGroup effectController;
    private View loadingView;
    private View loadingParent;
    private ViewStub mappingHintStub;
    private ViewStub swapHintStub;
    /**
     * The picture being edited. The load callbacks, replaceBitmap, setEditBitmap and
     * showSwappedBitmap replace it, and onDestroy recycles it; getCurrentBitmap hands out this
     * same reference.
     */
    private Bitmap currentBitmap;
    /**
     * Blend filter used only by captureAndCallback; it is removed on the main thread once the
     * captured frame has been delivered.
     */
    private jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter snapshotFilter;
    /**
     * Stays true from the start of a capture until its callback runs, so repeated taps on the
     * paint button open only one editor.
     */
    private boolean paintOpening;
    private AlphaBtn paintBtn;
    private TextView paintText;
    private LinearLayout paintLayout;
    /**
     * Size of the gallery thumbnail, used to build the memory-cache key in initTmpGalleryImage and
     * saved across recreation in onSaveInstanceState.
     */
    private int tmpWidth;
    private int tmpHeight;
    private RelativeLayout tmpGalleryLayout;
    private ImageView tmpGalleryImage;
    private FrameLayout filterContainer;
    private FrameLayout beautyContainer;
    private Bitmap filterPreviewBitmap;
    private RelativeLayout topBar;
    private WatermarkView watermarkView;
    private RelativeLayout watermarkPanel;
    private WatermarkFragment watermarkToolbar;
    private MarketScoreDialog marketDialog;
    private ViewStub noFaceStub;
    /**
     * Non-null while a dynamic sticker is applied. It locks the filter list (isPositionLocked),
     * keeps the render loop from stopping itself, and keeps face-shape defaults untouched in
     * onDefaultLevelsRestored.
     */
    private StickerInfo currentRecord;
    private Sticker currentEffect;
    private MappingFragment stickerFragment;
    private RelativeLayout stickerPanel;
    private MappingNameText stickerName;
    private TextView stickerTipsText;
    private TextView stickerLeadText;
    /**
     * True once the user edits the mapping text in the current input panel; it is passed to
     * setMappingText and limits the change report to one per panel.
     */
    private boolean mappingChanged;
    private String originalText;
    private String currentMapping;
    private RelativeLayout mappingPanel;
    private AlphaTextView cancelBtn;
    /**
     * Main-thread handler for delayed runnables and for face-detection messages coming from other
     * threads.
     */
    private EditHandler handler;
    private PicEditListener listener;
    private BeautyPanelFragment beautyFragment;
    private FilterFragment filterFragment;
    private TextView confirmBtn;
    /**
     * Created on first use and reused for later face-template picks; its running flag keeps a
     * second copy from being queued while one is still working.
     */
    private FaceDetectTask faceTask;
    private BlackCornerFilter cornerFilter;
    private TextView blackCornerToast;
    private ObjectAnimator blackCornerAnimator;
    private ImageView loadingImage;
    private ImageView loadedImage;
    private CameraRenderer renderer;
    private GPUImageView gpuView;
    private jp.co.cyberagent.android.gpuimage.GPUImageRenderer gpuImage;
    private String picturePath;
    private String savedPath;
    private PictureInfo pictureInfo;
    private TextView topTipText;
    private ImageView topSaveTipIcon;
    private LinearLayout topSavingLayout;
    private RelativeLayout bottomBar;
    private AlphaBtn textBtn;
    private TextView textText;
    private LinearLayout textLayout;
    private AlphaBtn pasterBtn;
    private TextView pasterText;
    private LinearLayout pasterLayout;
    private AlphaBtn filterBtn;
    private TextView filterText;
    private LinearLayout filterLayout;
    private AlphaBtn cropBtn;
    private TextView cropText;
    /**
     * Entry source code sent with most reports. Arguments default to 1 when the key is absent;
     * openPaintEditor maps 2 to 2 and any other value to 1.
     */
    private int fromType = 2;
    /**
     * Filters of the currently selected colour filter; onPositionSelected removes them from the
     * renderer before adding the next position's filters.
     */
    private List<GPUImageFilter> filterList = new ArrayList<>();
    /**
     * When true, deleteSourceFile removes the source picture on close and after every successful
     * save.
     */
    private boolean deletePicture = false;
    /**
     * targetType of the share target picked in the dialog; shareToTarget matches no case while it
     * still holds -1.
     */
    private int shareIndex = -1;
    /**
     * Set true by saveWithMode and by each save callback; together with dirty being false it lets
     * doSave share savedPath without rendering again.
     */
    private boolean shareReady = false;
    /**
     * Set by any text, sticker, watermark, corner, filter, beauty, crop or paint change. When
     * false after a save, sharing
     * reuses savedPath.
     */
    private boolean dirty = false;
    /**
     * True from the start of a render-and-save until SaveBitmapTask reports back; doSave ignores
     * new requests and the back key is swallowed meanwhile.
     */
    private boolean saving = false;
    private boolean edited = false;
    private int editCount = 0;
    /**
     * Set true by the renderer callback a() once the edited image has been shown.
     */
    private boolean layoutReady = false;
    private int retryCount = 0;
    private boolean stickerFragmentAdded = false;
    private String stickerTag = "";
    private String mappingName = null;
    /**
     * True while the applied sticker has version -6; handleFaceCount ignores face results while it
     * is set.
     */
    private boolean specialGroup = false;
    /**
     * Limits the no-face tip to one showing per arming. handleFaceCount clears it after showing
     * the tip, and enableFaceRunnable, a found face and resetEffectState set it again.
     */
    private boolean hintAllowed = true;
    private List<GPUImageFilter> extraFilters = new ArrayList<>();
    /**
     * True once a ChannelValidator result contains a 1, or at once for stickers without a trigger;
     * resetEffectState and trigger stickers set it back to false.
     */
    private boolean mappingRequested = false;
    /**
     * Particle overlay filters loaded for the current sticker; removeEffectFilters takes them off
     * the renderer and empties the list.
     */
    private List<GPUImageFilter> mappingFilters = new ArrayList<>();
    /**
     * Armed by enableFaceRunnable one second after the bitmap or effect changes. The face callback
     * and handleFaceCount each clear it, so one detection result is acted on per arming.
     */
    private boolean faceDetectPending = false;
    /**
     * Last hint flag passed to setEditMode; showStickerPanel shows the lead tip only while it is
     * true.
     */
    private boolean hintEnabled = false;
    /**
     * Render loop that repeatedly feeds the picture and calls gpuView.a() on each rendered frame.
     * renderFilterBitmap creates it, and the fragment stops, pauses and restarts it as edits
     * happen.
     */
    private ImageRenderer imageRenderer = null;
    /**
     * True unless a static-picture sticker is being previewed and not yet confirmed; while false,
     * showBottomBarAndButtons brings the confirm button back.
     */
    private boolean stickerAutoHide = true;
    /**
     * Report fields gathered over the session, such as cut, brush, dark corner and sticker ids;
     * reportSaveMode fills in the rest and sends them on each successful save.
     */
    private SpecialEffectsEvent.EffectParams effectParams = new SpecialEffectsEvent.EffectParams();
    private FilterFragment.LayoutCallback layoutCallback = new FilterFragment.LayoutCallback() {
        @Override
        public void onLayoutReady() {
        }

        @Override
        public void onHidden() {
        }
    };
    /**
     * Guards the self-stop of the render loop when no dynamic sticker is applied. The first frame
     * after a restart posts hideHintRunnable 3 s ahead, and lastHintTime keeps frames within 1 s
     * of the last stop from scheduling again.
     */
    private boolean hintScheduled = false;
    private long lastHintTime = 0L;
    /**
     * Stops the render loop about 3 s after it was scheduled, but only while no dynamic sticker is
     * applied; when a sticker is applied hintScheduled stays true and the loop keeps running.
     */
    private Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentRecord == null) {
                lastHintTime = System.currentTimeMillis();
                hintScheduled = false;
                imageRenderer.stop();
            }
        }
    };
    /**
     * Sticker previewed last. Switching away from a face template sees it here and calls
     * applyEffectFromFile to reload the unswapped picture.
     */
    private Sticker lastEffect = null;
    private Runnable noFaceHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (noFaceStub.getVisibility() == View.VISIBLE) {
                noFaceStub.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Posted with a 1 s delay after every bitmap or effect change; callers remove it first, so a
     * burst of changes arms detection only once, 1 s after the last change.
     */
    private Runnable enableFaceRunnable = new Runnable() {
        @Override
        public void run() {
            faceDetectPending = true;
            hintAllowed = true;
        }
    };
    /**
     * Watches ChannelValidator results until mappingRequested is set; any 1 in the result array
     * sets it, and later results are then ignored.
     */
    private ResultCallback effectListener = new ResultCallback() {
        @Override
        public void onResult(FilterProcessor processor, int[] result) {
            if (processor instanceof ChannelValidator && !mappingRequested) {
                for (int r : result) {
                    if (r == 1) {
                        mappingRequested = true;
                        return;
                    }
                }
            }
        }
    };
    /**
     * Registered in onResume and removed in onPause and onDestroy. It acts only while
     * faceDetectPending is set: a non-null first face disarms detection quietly, and anything else
     * posts FACE_DETECTED with count 0 to the main thread.
     */
    private FaceTracker.FaceListener faceCallback = new FaceTracker.FaceListener() {
        @Override
        public void onFaces(int facingId, FaceLandmarks[] faces) {
            if (faceDetectPending) {
                if (faces != null && faces[0] != null) {
                    faceDetectPending = false;
                } else {
                    handler.obtainMessage(FACE_DETECTED, 0, 0).sendToTarget();
                }
            }
        }
    };
    /**
     * Display state code; the renderer callback a() sets it to 4.
     */
    private int displayState = 1;
    /**
     * While any panel is open, every touch on touchView is consumed, and a finger-up closes one
     * panel in the order filter, sticker, watermark, beauty. With no panel open it returns false
     * so the touch reaches the views underneath.
     */
    private SimpleTouchView.TouchDownCallback touchCallback = new SimpleTouchView.TouchDownCallback() {
        @Override
        public boolean onTouchDown(MotionEvent event) {
            if (isFilterPanelShown() || isBeautyPanelShown() || isWatermarkPanelShown() || isStickerPanelShown()) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    if (isFilterPanelShown()) {
                        hideFilterPanel();
                    } else if (isStickerPanelShown()) {
                        hideStickerPanel();
                    } else if (isWatermarkPanelShown()) {
                        hideWatermarkPanel();
                    } else if (isBeautyPanelShown()) {
                        hideBeautyPanel();
                    }
                }
                return true;
            }
            return false;
        }
    };
    /**
     * Time of the last static-sticker button tap. A tap within 1 s of the previous one is ignored
     * but still updates this time, so taps at 0, 0.8 and 1.6 s open the picker only once.
     */
    private long lastPasterClick = 0L;
    /**
     * Stays true from a crop request until the crop fragment has been added, so repeated taps
     * start one capture only.
     */
    private boolean cropOpening = false;

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    /**
     * Creates the handler before anything can post to it, reads the arguments, then lets saved
     * state override them; after recreation fromType falls back to 1 and pictureInfo comes from
     * the parcel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new EditHandler(this);
        readArguments();
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString("extra_picture_path");
            tmpWidth = savedInstanceState.getInt("extra_tmp_picture_width");
            tmpHeight = savedInstanceState.getInt("extra_tmp_picture_height");
            deletePicture = savedInstanceState.getBoolean("extra_delete_picture", false);
            fromType = savedInstanceState.getInt("extra_from_type", 1);
            pictureInfo = savedInstanceState.getParcelable("extra_picture_info");
        }
        rootView = inflater.inflate(R.layout.fragment_picture_editor_from_gallery, null);
        BeautyProcessor.release();
        return rootView;
    }

    /**
     * Returns the static application context held by AppContextHolder instead of the attached
     * activity's context.
     */
    @Override
    public Context getContext() {
        return jp.co.cyberagent.app.context.AppContextHolder.context;
    }

    /**
     * Looks views up under rootView, so it works only after onCreateView has inflated the layout.
     */
    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * A missing picture or missing pictureInfo sends the fragment straight to exit(). Otherwise,
     * initGpuImage must run before applyConfigValues and loadPictureFromPath, which use renderer
     * and gpuImage, and initTouchAndWatermark must run before initClickListeners, which uses
     * watermarkView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!checkSourceFile()) {
            exit();
        } else {
            filterContainer = (FrameLayout) findViewById(R.id.editpage_filter_fragment_layout);
            beautyContainer = (FrameLayout) findViewById(R.id.editpage_beauty_fragment_layout);
            setupFilterFragment();
            setupBeautyFragment();
            initBottomViews();
            initTmpGalleryImage();
            initStickerViews();
            applyDefaultEffect();
            initDecorateText();
            initTouchAndWatermark();
            initClickListeners();
            initGpuImage();
            applyConfigValues();
            if (!TextUtils.isEmpty(picturePath)) {
                gpuView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            }
            loadPictureFromPath(true);
            initGuideOverlay();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);
            // Reports current memory use one second after the views are built.
            ImageCacheHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RamUsageEvent.reportCurrentRam((byte) 4);
                }
            }, 1000L);
        }
    }

    /**
     * Adds the beauty panel only when none exists. exit() sets the field to null, so a later call
     * adds a fresh one; commitAllowingStateLoss lets the add go through even after state has been
     * saved.
     */
    private void setupBeautyFragment() {
        if (beautyFragment == null) {
            beautyFragment = new BeautyPanelFragment();
            beautyFragment.setListener(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.editpage_beauty_fragment_layout, beautyFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same lazy pattern as the beauty panel, and it also hooks the empty layout callback.
     */
    private void setupFilterFragment() {
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
            filterFragment.setListener(this);
            filterFragment.setLayoutCallback(layoutCallback);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.editpage_filter_fragment_layout, filterFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The container is made visible before being measured so the measured height is known, then it
     * slides from that height up to 0 in 100 ms. When the slide starts, the bottom bar is hidden,
     * and 100 ms later the selected filter is scrolled to the centre.
     */
    private void showFilterPanel() {
        setupFilterFragment();
        filterContainer.setVisibility(View.VISIBLE);
        int height = measureViewSize(filterContainer)[1];
        AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                filterContainer.setAnimationCacheEnabled(false);
                hideStickerTipsAndBottom();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterFragment.centerItem(filterFragment.getSelectedPosition(), true);
                    }
                }, 100L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterContainer.setAnimationCacheEnabled(true);
                filterContainer.clearAnimation();
            }
        }, 100, filterContainer, "translationY", height, 0.0F);
    }

    /**
     * Slides the panel down by its current height. Only when the slide ends does it hide the
     * container, restore the bars and, if allowed, show the watermark 100 ms later. Stats are
     * reported before filterFragment.reset() so they read the final choice.
     */
    private void hideFilterPanel() {
        if (filterContainer == null || filterContainer.getVisibility() == View.VISIBLE) {
            AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterContainer.clearAnimation();
                    filterContainer.setVisibility(View.GONE);
                    showBottomBarAndButtons();
                    if (shouldShowWatermark()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                watermarkView.setVisibility(View.VISIBLE);
                            }
                        }, 100L);
                    }
                    reportFilterStats();
                    filterFragment.reset();
                }
            }, 100, filterContainer, "translationY", filterContainer.getHeight());
        }
    }

    private void initTmpGalleryImage() {
        String key = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(picturePath + "_" + tmpWidth + "x" + tmpHeight);
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
        tmpGalleryLayout = (RelativeLayout) findViewById(R.id.tmp_gallery_pic_rl);
        tmpGalleryImage = (ImageView) findViewById(R.id.tmp_gallery_pic_iv);
        if (bitmap != null) {
            Logger.debug("initGalleryTmpBitmap bit !=null ");
            tmpGalleryLayout.setVisibility(View.VISIBLE);
            layoutTmpImage(bitmap.getWidth(), bitmap.getHeight());
            tmpGalleryImage.setImageBitmap(bitmap);
        } else {
            tmpGalleryLayout = (RelativeLayout) findViewById(R.id.tmp_gallery_pic_rl);
            tmpGalleryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Places the placeholder the same way layoutEditImage will place the rendered image, so the
     * switch between them does not jump. A square picture becomes a screen-width square under the
     * top bar. Landscape and portrait shapes far from 3:4 keep their parameters, and near 3:4 is
     * width*100/height within 10 of 75.
     */
    private void layoutTmpImage(int width, int height) {
        boolean layoutChange = true;
        RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) tmpGalleryImage.getLayoutParams();
        if (width == height) { // 1:1
            imgLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            imgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgLayoutParams.setMargins(0, measureTopBarHeight(), 0, 0);
            imgLayoutParams.width = screenWidth;
            imgLayoutParams.height = screenWidth;
            setToolbarVisible(true, true);
        } else if (width > height) {
            setToolbarVisible(true, true);
            layoutChange = false;
        } else if (Math.abs(width * 100.0F / height - 75.0F) < 10.0F) { // close to 3:4
            imgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgLayoutParams.width = screenWidth;
            // Height follows the picture's aspect at full screen width; for example, with a screen
            // width of 1080 a 3000x4000 picture gets 1080*4000/3000 = 1440.
            imgLayoutParams.height = (int) (screenWidth * height * 1.0F / width);
            setToolbarVisible(false, true);
        } else {
            setToolbarVisible(false, false);
            layoutChange = false;
        }
        if (layoutChange) {
            tmpGalleryImage.setLayoutParams(imgLayoutParams);
        }
    }

    /**
     * Puts a fresh CameraRenderer on the view; every later filter, beauty level and sticker is
     * added to this renderer.
     */
    private void initGpuImage() {
        renderer = new CameraRenderer(RenderMode.DEFAULT);
        gpuView = (GPUImageView) findViewById(R.id.gpuimage);
        gpuView.setFilter(renderer);
        gpuImage = gpuView.getGPUImage().d();
        gpuImage.b(255, 255, 255);
        gpuImage.a(this);
    }

    /**
     * When the caller passed sticker info with the picture, selects that sticker in the sticker
     * panel at start-up.
     */
    private void applyDefaultEffect() {
        if (pictureInfo != null) {
            StickerInfo info = pictureInfo.getStickerInfo();
            if (info != null) {
                stickerFragment.onItemSelected(info);
            }
        }
    }

    /**
     * The lead tip starts hidden and is shown later only by the guide counters; both stubs are
     * kept so that tips can be toggled without inflating them again.
     */
    private void initStickerViews() {
        setupStickerFragment();
        stickerPanel = (RelativeLayout) findViewById(R.id.pic_emoji_sticker_layout);
        stickerTipsText = (TextView) findViewById(R.id.pic_emoji_sticker_trigger_tips);
        stickerName = (MappingNameText) findViewById(R.id.pic_emoji_sticker_name);
        stickerLeadText = (TextView) findViewById(R.id.pic_emoji_sticker_lead_text);
        stickerLeadText.setVisibility(View.GONE);
        noFaceStub = (ViewStub) findViewById(R.id.pic_emoji_facedetect_noFace);
        mappingHintStub = (ViewStub) findViewById(R.id.mainpage_mapping_not_available);
    }

    /**
     * Uses a flag instead of a null check, so the sticker panel is added at most once for this
     * fragment's life, with StickerCallbacks receiving its events.
     */
    private void setupStickerFragment() {
        if (!stickerFragmentAdded) {
            stickerFragmentAdded = true;
            stickerFragment = new MappingFragment();
            stickerFragment.setView(new StickerCallbacks());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.pic_emoji_sticker_container, stickerFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Stops and releases any earlier loop before creating a new one, so a single loop feeds the
     * view. With no dynamic sticker, the first frame after a restart schedules the self-stop 3 s
     * later, unless the last stop was under 1 s ago; in that case the frame returns before calling
     * gpuView.a().
     */
    private void renderFilterBitmap(Bitmap bitmap) {
        if (imageRenderer != null) {
            imageRenderer.stop();
            imageRenderer.release();
            imageRenderer = null;
        }
        imageRenderer = new ImageRenderer();
        imageRenderer.setBitmap(bitmap);
        imageRenderer.setAutoRefresh(true);
        imageRenderer.setRenderCallback(new ImageRenderer.RenderCallback() {
            @Override
            public void onRendered(Bitmap bitmap) {
                if (currentRecord == null && !hintScheduled) {
                    if (System.currentTimeMillis() - lastHintTime < 1000L) {
                        return;
                    }
                    hintScheduled = true;
                    handler.removeCallbacks(hideHintRunnable);
                    handler.postDelayed(hideHintRunnable, 3000L);
                }
                gpuView.a();
            }
        });
        imageRenderer.setForceRender(true);
        imageRenderer.start();
    }

    /**
     * Takes a new base picture, as from cropping. The argument is copied and then recycled, so the
     * caller must not use it afterwards, and resetFilterState clears text, sticker, black corner,
     * filter and beauty for the new picture. Different width and height digits mark the session as
     * cut, for example "10801440" against "8001066".
     */
    public void replaceBitmap(Bitmap bitmap) {
        int scaledWidth = 640;
        dirty = true;
        String after = "" + bitmap.getWidth() + bitmap.getHeight();
        String before = "" + currentBitmap.getWidth() + currentBitmap.getHeight();
        if (!after.equalsIgnoreCase(before)) {
            effectParams.cut = 1;
        }
        currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        // Continues only while the copy is usable and the fragment has not exited.
        if (currentBitmap != null && !currentBitmap.isRecycled() && !isRecycledAndExit()) {
            resetFilterState();
            int width = currentBitmap.getWidth();
            int height = currentBitmap.getHeight();
            // Pictures with long/short at most about 3.56 are upscaled when either side is under
            // 640.
            boolean validAspect = isAspectClose((float) currentBitmap.getWidth(), (float) currentBitmap.getHeight());
            gpuView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            ScreenUtils.FitSize size;
            if (validAspect) {
                if (width >= 640 && height >= 640) {
                    gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
                    size = ScreenUtils.calculateFitSizeCrop(getContext(), width, height);
                } else {
                    // scale the short side up to 640
                    int scaledHeight;
                    // For example, 480x800 keeps width 640 and gets height 800*640/480 = 1066; a
                    // landscape 800x480 becomes 1066x640.
                    if (width < height) {
                        scaledHeight = (int) (height * (640 * 1.0F) / width);
                    } else {
                        scaledWidth = (int) (width * (640 * 1.0F) / height);
                        scaledHeight = 640;
                    }
                    currentBitmap = Bitmap.createScaledBitmap(currentBitmap, scaledWidth, scaledHeight, false);
                    gpuImage.a(Math.min(scaledWidth, ScreenUtils.getScreenWidth(getContext())));
                    size = ScreenUtils.calculateFitSizeCrop(getContext(), scaledWidth, scaledHeight);
                }
            } else {
                gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
                size = ScreenUtils.calculateFitSizeCrop(getContext(), width, height);
            }
            gpuView.a(size.width, size.height);
            // The loop is stopped while the bitmap is swapped so it does not keep drawing the old
            // picture.
            if (!imageRenderer.isStopped()) {
                imageRenderer.stop();
            }
            confirmBtn.setVisibility(View.GONE);
            if (!isStickerPanelShown()) {
                shareSaveGroup.setVisibility(View.VISIBLE);
            }
            imageRenderer.setBitmap(currentBitmap);
            // When a dynamic sticker is still applied, face detection is re-armed one second later
            // and the loop is forced to render the new picture.
            if (currentRecord != null) {
                handler.removeCallbacks(enableFaceRunnable);
                handler.postDelayed(enableFaceRunnable, 1000L);
                imageRenderer.setForceRender(true);
                imageRenderer.start();
            }
            gpuImage.a();
            gpuView.a(currentBitmap, false);
            // Resets the view to fill the parent centred before layoutEditImage may post its own
            // parameters for square or 3:4 shapes.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuView.setLayoutParams(lp);
            layoutEditImage(currentBitmap.getWidth(), currentBitmap.getHeight());
        }
    }

    /**
     * Takes the picture returned by the paint editor. It follows replaceBitmap but never rescales
     * and marks brush use instead of cut; the argument is recycled after copying.
     */
    public void setEditBitmap(Bitmap bitmap) {
        effectParams.brush = 1;
        dirty = true;
        currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        resetFilterState();
        int width = currentBitmap.getWidth();
        int height = currentBitmap.getHeight();
        gpuView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
        gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
        ScreenUtils.FitSize size = ScreenUtils.calculateFitSizeCrop(getContext(), width, height);
        gpuView.a(size.width, size.height);
        if (!imageRenderer.isStopped()) {
            imageRenderer.stop();
        }
        confirmBtn.setVisibility(View.GONE);
        if (!isStickerPanelShown()) {
            shareSaveGroup.setVisibility(View.VISIBLE);
        }
        imageRenderer.setBitmap(currentBitmap);
        if (currentRecord != null) {
            handler.removeCallbacks(enableFaceRunnable);
            handler.postDelayed(enableFaceRunnable, 1000L);
            imageRenderer.setForceRender(true);
            imageRenderer.start();
        }
        gpuImage.a();
        gpuView.a(currentBitmap, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        gpuView.setLayoutParams(lp);
        layoutEditImage(currentBitmap.getWidth(), currentBitmap.getHeight());
    }

    /**
     * The filter panel cannot change position while a dynamic sticker is applied.
     */
    @Override
    public boolean isPositionLocked() {
        return currentRecord != null;
    }

    /**
     * Finishes any text editing, then swaps filters only when the new position yields filters; an
     * empty list leaves the current filter and the dirty flag untouched. The old filters are
     * removed before the new ones are added so both sets never stack.
     */
    @Override
    public void onPositionSelected(int position) {
        if (blackCornerToast != null && blackCornerToast.getVisibility() == View.VISIBLE) {
            blackCornerToast.setVisibility(View.GONE);
        }
        if (decorateTextView != null) {
            decorateTextView.finishEditing();
        }
        List<GPUImageFilter> pendingFilters = FilterRegistry.createBlendGpuFilters(getContext(), position);
        if (!pendingFilters.isEmpty()) {
            if (filterList != null && !filterList.isEmpty()) {
                renderer.removeFilters(filterList);
                filterList.clear();
            }
            if (filterList != null) {
                filterList.addAll(pendingFilters);
            }
            renderer.addFilters(filterList);
            renderer.getEffectFilter().setParams(FilterRegistry.getFilterParams(position));
            dirty = true;
            gpuView.a();
        }
    }

    @Override
    public void onFilterChanged(String name, String categoryName, boolean doFinish) {
        if (filterGroupText != null) {
            filterGroupText.setText(categoryName);
        }
        if (filterNameView != null) {
            filterNameView.showName(name);
        }
    }

    /**
     * The toggle result is logged with action code 11.
     */
    @Override
    public void onCornerToggled() {
        toggleBlackCorner();
        gpuView.a();
        new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 2, (byte) 11);
    }

    /**
     * Restores preset levels. Thin face 0.4, big eye 0.35 and thin nose 0.35 are set only when no
     * dynamic sticker is applied, while the other seven presets are always set. Clearing
     * hintScheduled and restarting a stopped loop shows the change and re-arms the 3 s self-stop.
     */
    @Override
    public void onDefaultLevelsRestored() {
        if (currentRecord == null) {
            renderer.setThinFace(0.4F);
            renderer.setBigEye(0.35F);
            renderer.setThinNose(0.35F);
        }
        renderer.setTopNose(0.3F);
        renderer.setLightEye(0.25F);
        renderer.setWhiteTooth(0.5F);
        renderer.setLipStick(0.15F);
        renderer.setBeauty(0.6F);
        renderer.setRemovePouch(0.5F);
        renderer.setBlusher(0.2F);
        dirty = true;
        if (imageRenderer != null) {
            hintScheduled = false;
            if (imageRenderer.isStopped()) {
                imageRenderer.start();
            }
        }
    }

    /**
     * Sends one slider value to the matching renderer setter; an unknown type changes nothing but
     * still marks the picture dirty and restarts the loop.
     */
    @Override
    public void onLevelChanged(float level, BeautyPanelFragment.BeautyType type) {
        switch (type) {
            case TOP_NOSE:
                renderer.setTopNose(level);
                break;
            case BLUSHER:
                renderer.setBlusher(level);
                break;
            case THIN_NOSE:
                renderer.setThinNose(level);
                break;
            case THIN_FACE:
                renderer.setThinFace(level);
                break;
            case BEAUTY:
                renderer.setBeauty(level);
                break;
            case BIG_EYE:
                renderer.setBigEye(level);
                break;
            case REMOVE_POUCH:
                renderer.setRemovePouch(level);
                break;
            case LIGHT_EYE:
                renderer.setLightEye(level);
                break;
            case LIP_STICK:
                renderer.setLipStick(level);
                break;
            case WHITE_TOOTH:
                renderer.setWhiteTooth(level);
                break;
            default:
                break;
        }
        dirty = true;
        if (imageRenderer != null) {
            hintScheduled = false;
            if (imageRenderer.isStopped()) {
                imageRenderer.start();
            }
        }
    }

    /**
     * Prefixes each target in the config's own array with the sticker folder, for example "a.png"
     * in "/m/s" becomes "/m/s/a.png". The task's source is set from currentBitmap only on first
     * use, without recycling, and the task is queued only when it is not already running.
     */
    private void applyFaceImages(MixFaceConfig config, String location) {
        String[] paths = config.getTargets();
        for (int i = 0; i < paths.length; i++) {
            paths[i] = location + File.separator + paths[i];
        }
        if (faceTask == null) {
            faceTask = new FaceDetectTask();
        }
        if (faceTask.getSource() == null) {
            faceTask.setSource(currentBitmap, false);
        }
        faceTask.setPaths(paths);
        if (!faceTask.running) {
            ImageCacheHelper.execute(faceTask);
        }
    }

    /**
     * Shows the blocking overlay; while loadingParent is visible, onClick does nothing and the
     * back key is swallowed.
     */
    private void showLoading() {
        if (loadingParent != null) {
            loadingParent.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            // One full turn every 1.5 s around the view's centre, repeating until hideLoading
            // clears it.
            RotateAnimation rotate = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(1500L);
            rotate.setRepeatCount(-1);
            rotate.setFillAfter(false);
            loadingView.setAnimation(rotate);
        }
    }

    private void hideLoading() {
        if (loadingParent != null) {
            loadingParent.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.clearAnimation();
        }
    }

    /**
     * Shows the overlay before queuing the swap; EditHandler hides it when FACE_DETECT_FINISHED
     * arrives.
     */
    private void applyEffectLoading(StickerInfo info, Sticker sticker) {
        showLoading();
        applyFaceImages(sticker.getMixFace(), info.getLocalPath());
    }

    /**
     * Reloads the original file over a face-swapped result: it resets the filter to position 0,
     * clears text, hides the overlay and decodes the file again. The dimension branch passes a
     * width value to gpuImage.a as loadPictureFromPath does, and when a dynamic sticker is applied
     * the callback restarts the render loop and re-arms face detection.
     */
    private void applyEffectFromFile(StickerInfo info, Sticker sticker) {
        int scaledWidth = 640;
        onPositionSelected(0);
        decorateTextView.clear();
        hideLoading();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        float origWidth = options.outWidth;
        float origHeight = options.outHeight;
        if (isAspectClose(origWidth, origHeight)) {
            if (!(origWidth < 640.0F) && !(origHeight < 640.0F)) {
                gpuImage.a(Math.min(options.outWidth, ScreenUtils.getScreenWidth(getContext())));
            } else {
                if (origWidth < origHeight) {
                    int scaledHeight = (int) (640 * 1.0F * origHeight / origWidth);
                } else {
                    scaledWidth = (int) (640 * 1.0F * origWidth / origHeight);
                }
                gpuImage.a(Math.min(scaledWidth, ScreenUtils.getScreenWidth(getContext())));
            }
        }
        gpuView.a(new File(picturePath), false, new GPUImageView.b() {
            @Override
            public void a(Bitmap bitmap) {
                // A null bitmap ends the editor through exit().
                if (bitmap == null) {
                    exit();
                } else if (!isRecycledAndExit()) {
                    currentBitmap = bitmap;
                    logPictureSize(bitmap.getWidth(), bitmap.getHeight());
                    layoutEditImage(bitmap.getWidth(), bitmap.getHeight());
                    if (currentRecord != null) {
                        renderFilterBitmap(gpuView.getGPUImage().c());
                        imageRenderer.start();
                        reapplyEffect();
                    }
                }
            }
        });
    }

    /**
     * True when the long side is at most 3.5555556 times the short side; 1080x3840 gives about
     * 3.556 and passes, while 1000x4000 gives 4 and fails.
     */
    private boolean isAspectClose(float width, float height) {
        return width > height ? !(width / height > 3.5555556F) : !(height / width > 3.5555556F);
    }

    /**
     * Marks the report source, shows the lead tip while it has been shown fewer than 3 times and
     * hints are on, then slides the panel up by its measured height in 100 ms.
     */
    private void showStickerPanel() {
        DynamicStickerClickReport.src = 3;
        if (StickerGuideCounter.getGuideShowCount() < 3 && hintEnabled) {
            showStickerTipOnce();
        }
        int height = measureViewSize(stickerPanel)[1];
        setupStickerFragment();
        AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                stickerPanel.setVisibility(View.VISIBLE);
                hideStickerTipsAndBottom();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stickerPanel.clearAnimation();
            }
        }, 100, stickerPanel, "translationY", height, 0.0F);
    }

    /**
     * Puts the renderer back to the user's levels after a sticker is removed. The beauty panel's
     * values are preferred; stored config values are used when the panel is gone, as after exit().
     */
    private void restoreBeautyLevels() {
        if (beautyFragment != null) {
            renderer.setThinFace(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.THIN_FACE));
            renderer.setBigEye(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.BIG_EYE));
            renderer.setBeauty(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.BEAUTY));
            renderer.setRemovePouch(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.REMOVE_POUCH));
            renderer.setThinNose(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.THIN_NOSE));
            renderer.setBlusher(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.BLUSHER));
            renderer.setTopNose(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.TOP_NOSE));
            renderer.setLightEye(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.LIGHT_EYE));
            renderer.setWhiteTooth(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.WHITE_TOOTH));
            renderer.setLipStick(beautyFragment.getLevel(BeautyPanelFragment.BeautyType.LIP_STICK));
        } else {
            renderer.setThinFace(ConfigStore.getThinFaceLevel());
            renderer.setBigEye(ConfigStore.getBigEyeLevel());
            renderer.setBeauty(ConfigStore.getBeautyLevel());
            renderer.setRemovePouch(ConfigStore.getPouchLevel());
            renderer.setThinNose(ConfigStore.getThinNoseLevel());
            renderer.setBlusher(ConfigStore.getCheekColorLevel());
            renderer.setTopNose(ConfigStore.getTopNoseLevel());
            renderer.setLightEye(ConfigStore.getLightEyeLevel());
            renderer.setWhiteTooth(ConfigStore.getWhiteToothLevel());
            renderer.setLipStick(ConfigStore.getLipStickLevel());
        }
    }

    /**
     * Shown only while the sticker panel's seek bar is visible. Each showing raises the stored
     * counter by one, so the tip stops after three showings in total, and it hides itself 2.5 s
     * later.
     */
    private void showStickerTipOnce() {
        if (stickerFragment.getSeekBarVisibility() == View.VISIBLE) {
            if (stickerName.getVisibility() == View.VISIBLE) {
                stickerName.setVisibility(View.GONE);
            }
            stickerLeadText.setVisibility(View.VISIBLE);
            StickerGuideCounter.setGuideShowCount(StickerGuideCounter.getGuideShowCount() + 1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stickerLeadText.getVisibility() == View.VISIBLE) {
                        stickerLeadText.setVisibility(View.GONE);
                    }
                }
            }, 2500L);
        }
    }

    /**
     * Runs on the main thread from FACE_DETECTED and acts only while detection is armed, not for
     * version -6 stickers, and only while the activity is alive. A count above 0 hides the tip and
     * re-allows it; a zero count shows the tip for 1.5 s only when the sticker name is not showing
     * and the tip is allowed.
     */
    private void handleFaceCount(int count) {
        if (!getActivity().isFinishing() && !getActivity().isDestroyed() && !specialGroup && faceDetectPending) {
            faceDetectPending = false;
            if (effectController == null) {
                if (noFaceStub.getVisibility() == View.VISIBLE) {
                    noFaceStub.setVisibility(View.GONE);
                }
            } else if (count > 0) {
                noFaceStub.setVisibility(View.GONE);
                hintAllowed = true;
            } else if (stickerName.getVisibility() != View.VISIBLE && hintAllowed) {
                noFaceStub.setVisibility(View.VISIBLE);
                handler.postDelayed(noFaceHideRunnable, 1500L);
                hintAllowed = false;
            }
        }
    }

    /**
     * A null sticker means the item could not be loaded, so its download state is reset. Otherwise
     * the shared effect group is created on first use, overlays stay disabled until the user
     * confirms, and any earlier particle filters are removed before the new sticker loads its own.
     */
    private void applyEffect(StickerInfo info, Sticker sticker) {
        if (sticker == null) {
            resetStickerStatus(info);
        } else {
            currentEffect = sticker;
            currentRecord = info;
            if (effectController == null) {
                effectController = new MappingFilterGroup(sticker.getVer());
                effectController.setRenderParams(renderer);
                renderer.addFilter(effectController);
            }
            renderer.setOverlaysEnabled(false);
            effectController.setFreezeTime(false);
            removeEffectFilters();
            // Version -6 stickers get audio playback and no trigger listener, and the no-face tip
            // is hidden for them.
            if (-6 == sticker.getVer()) {
                specialGroup = true;
                effectController.releaseFilters();
                selectFilterForEffect(sticker);
                loadEffectFilters(sticker);
                FrameManager manager = new FrameManager(sticker, info.isFromDefault(), info.getLocalPath());
                effectController.enableAudio(sticker, manager, info.getLocalPath());
                noFaceStub.setVisibility(View.GONE);
            } else {
                loadEffectFilters(sticker);
                FrameManager manager = new FrameManager(sticker, info.isFromDefault(), info.getLocalPath());
                effectController.setConfig(sticker, manager, info.getLocalPath());
                effectController.addListener(effectListener);
                // A sticker with a trigger waits for ChannelValidator to report; one without a
                // trigger counts as requested at once and may show its tips in place of the lead
                // text.
                if (sticker.getTrigger() != null) {
                    mappingRequested = false;
                    stickerTipsText.setVisibility(View.GONE);
                } else {
                    mappingRequested = true;
                    if (!TextUtils.isEmpty(sticker.getTips())) {
                        stickerName.showName(sticker.getTips());
                        if (stickerLeadText.getVisibility() == View.VISIBLE) {
                            stickerLeadText.setVisibility(View.GONE);
                        }
                    }
                }
                specialGroup = false;
                selectFilterForEffect(sticker);
                // Every sticker except the one named "particle_maple" re-arms face detection here.
                if (!"particle_maple".equalsIgnoreCase(info.getName())) {
                    reapplyEffect();
                }
            }
        }
    }

    /**
     * An unknown filter name falls back to index 2; the selection is made only if the registry has
     * info for that index.
     */
    private void selectFilterForEffect(Sticker sticker) {
        int index = FilterRegistry.indexOfName(sticker.getFilter());
        if (-1 == index) {
            index = 2;
        }
        if (FilterRegistry.getFilterInfo(index) != null) {
            filterFragment.selectFilter(index, false, false, false);
        }
    }

    /**
     * Only stickers naming a particle effect replace the overlay filter list; others leave it as
     * removeEffectFilters left it.
     */
    private void loadEffectFilters(Sticker sticker) {
        if (!TextUtils.isEmpty(sticker.getParticle())) {
            List<GPUImageFilter> filters = FilterRegistry.createGpuFiltersByName(getActivity(), sticker.getParticle());
            mappingFilters.clear();
            if (filters != null) {
                mappingFilters.addAll(filters);
            }
            renderer.addOverlayFilters(mappingFilters);
        }
    }

    /**
     * Only items whose from value is 1 are reset: their status and download time go back to 0, the
     * change is written to the database, and the sticker panels are reset.
     */
    private void resetStickerStatus(StickerInfo info) {
        if (info != null && 1 == info.getFrom()) {
            info.setStatus(0);
            info.setDownloadTime(0L);
            DbManager.getInstance().updateItem(info);
            if (stickerFragment != null) {
                stickerFragment.resetPanels();
            }
        }
    }

    /**
     * Same steps and counter as showStickerTipOnce; called from setEditMode when hints are
     * switched on.
     */
    private void showStickerLeadTip() {
        if (stickerFragment.getSeekBarVisibility() == View.VISIBLE) {
            if (stickerName.getVisibility() == View.VISIBLE) {
                stickerName.setVisibility(View.GONE);
            }
            stickerLeadText.setVisibility(View.VISIBLE);
            StickerGuideCounter.setGuideShowCount(StickerGuideCounter.getGuideShowCount() + 1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stickerLeadText.getVisibility() == View.VISIBLE) {
                        stickerLeadText.setVisibility(View.GONE);
                    }
                }
            }, 2500L);
        }
    }

    /**
     * Does nothing unless the panel is visible. The page report is sent and reset at once, while
     * the panel is hidden and the bars come back only when the 200 ms slide ends.
     */
    private void hideStickerPanel() {
        if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
            if (stickerLeadText != null && stickerLeadText.getVisibility() == View.VISIBLE) {
                stickerLeadText.setVisibility(View.GONE);
            }
            AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    stickerPanel.clearAnimation();
                    stickerPanel.setVisibility(View.GONE);
                    showBottomBarAndButtons();
                    if (stickerFragment != null) {
                        stickerFragment.hideTipsAndSeekBar();
                    }
                }
            }, 200, stickerPanel, "translationY", stickerPanel.getHeight());
            StickerPageClickReport.source = 3;
            StickerPageClickReport.report();
            StickerPageClickReport.reset();
        }
    }

    /**
     * Inflates a new input panel on each call and adds it on top of rootView. The default text is
     * kept for fallback and the current text for cancel and back; each call starts with
     * mappingChanged false.
     */
    private void showMappingInput(final String text, String defaultText, int maxLength, int maxLines) {
        originalText = defaultText;
        currentMapping = text;
        hideStickerTipsAndBottom();
        mappingPanel = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.textmapping_input_layout, null);
        cancelBtn = (AlphaTextView) mappingPanel.findViewById(R.id.text_mapping_cancel_btn);
        finishBtn = (AlphaTextView) mappingPanel.findViewById(R.id.text_mapping_finish_btn);
        mappingEdit = (EditText) mappingPanel.findViewById(R.id.text_mapping_edittext);
        mappingChanged = false;
        if (mappingEdit != null) {
            mappingEdit.setText(text);
            mappingEdit.setMaxLines(maxLines);
            // A maxLength of 0 or less becomes 4.
            final int limit = maxLength <= 0 ? 4 : maxLength;
            mappingEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Truncates past the limit and moves the caret to the end; with limit 4,
                    // typing "hello" leaves "hell". The setText here runs the watcher once more,
                    // and that pass finds the text within the limit.
                    if (mappingEdit.getText().length() > limit) {
                        mappingEdit.setText(mappingEdit.getText().subSequence(0, limit));
                        mappingEdit.setSelection(mappingEdit.getText().length());
                    }
                    if (!mappingChanged) {
                        StickerOperationReport.reportTextChanged(mappingName);
                    }
                    mappingChanged = true;
                }
            });
            // A maxLines of 0 or less becomes a single line.
            if (maxLines > 0) {
                mappingEdit.setMaxLines(maxLines);
            } else {
                mappingEdit.setMaxLines(1);
            }
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            mappingEdit.requestFocus();
            mappingEdit.selectAll();
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel restores the text the panel opened with, while still passing whether
                    // it was edited.
                    stickerFragment.setMappingText(text, mappingChanged);
                    hideMappingInput();
                    StickerOperationReport.reportCancel(mappingName, text, StringUtil.equals(text, originalText));
                }
            });
        }
        if (finishBtn != null) {
            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input = String.valueOf(mappingEdit.getText());
                    // Clearing the box after editing falls back to the default text rather than
                    // saving an empty mapping.
                    if (mappingChanged && TextUtils.isEmpty(input)) {
                        input = originalText;
                    }
                    stickerFragment.setMappingText(input, mappingChanged);
                    hideMappingInput();
                    StickerOperationReport.reportFinish(mappingName, input, StringUtil.equals(input, originalText));
                }
            });
        }
        // A tap on the panel outside the input commits the text the same way finish does, with its
        // own report.
        mappingPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = String.valueOf(mappingEdit.getText());
                if (mappingChanged && TextUtils.isEmpty(input)) {
                    input = originalText;
                }
                stickerFragment.setMappingText(input, mappingChanged);
                hideMappingInput();
                StickerOperationReport.reportOutsideClick(mappingName, input, StringUtil.equals(input, originalText));
            }
        });
        ((ViewGroup) rootView).addView(mappingPanel);
    }

    /**
     * Hides the keyboard at once and removes the panel 100 ms later, and only if it is still
     * visible.
     */
    private void hideMappingInput() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mappingEdit.getWindowToken(), 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mappingPanel != null && mappingPanel.getVisibility() == View.VISIBLE) {
                    mappingPanel.setVisibility(View.GONE);
                    ((ViewGroup) rootView).removeView(mappingPanel);
                }
            }
        }, 100L);
    }

    /**
     * Undoes a dynamic sticker. It removes particle and extra filters, detaches and drops the
     * effect group, restores thin face from config, disarms face detection and drops pending face
     * messages, clears the bitmap cache, and reapplies the selected colour filter.
     */
    private void resetEffectState() {
        hintAllowed = true;
        handler.removeCallbacks(noFaceHideRunnable);
        removeEffectFilters();
        renderer.removeFilters(extraFilters);
        if (effectController != null) {
            effectController.setFreezeTime(false);
            renderer.clearCurrentEffect();
            effectController.removeListener(effectListener);
            effectController = null;
        }
        renderer.setThinFace(ConfigStore.getThinFaceLevel());
        faceDetectPending = false;
        handler.removeMessages(FACE_DETECTED);
        noFaceStub.setVisibility(View.GONE);
        renderer.removeFilters(extraFilters);
        gpuView.a();
        mappingRequested = false;
        BitmapCache.getInstance().clear();
        filterFragment.selectFilter(filterFragment.getSelectedPosition(), false, true, false);
    }

    /**
     * Only while an effect group exists: re-arms face detection one second later and forces the
     * loop to render.
     */
    private void reapplyEffect() {
        if (effectController != null) {
            handler.removeCallbacks(enableFaceRunnable);
            handler.postDelayed(enableFaceRunnable, 1000L);
            if (imageRenderer != null) {
                imageRenderer.setForceRender(true);
            }
        }
    }

    /**
     * Removes the particle overlays from the renderer and empties the list, so each sticker starts
     * without the previous one's particles.
     */
    private void removeEffectFilters() {
        if (mappingFilters != null && mappingFilters.size() != 0) {
            renderer.removeOverlayFilters(mappingFilters);
            mappingFilters.clear();
        }
    }

    /**
     * Creates the rating dialog helper once; showGuide and the back handling use it without a null
     * check.
     */
    private void initGuideOverlay() {
        if (marketDialog == null) {
            marketDialog = new MarketScoreDialog();
        }
    }

    /**
     * Shows a face-swapped result. The swapper's bitmap is fitted, copied and recycled, the filter
     * is reset to position 0 and text is cleared. Unlike replaceBitmap, it sizes with
     * calculateFitSize and leaves the render loop alone.
     */
    private void showSwappedBitmap(Bitmap bitmap) {
        int scaledWidth = 640;
        currentBitmap = ImageUtil.fitBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        onPositionSelected(0);
        decorateTextView.clear();
        if (currentBitmap != null && !currentBitmap.isRecycled() && !isRecycledAndExit()) {
            int width = currentBitmap.getWidth();
            int height = currentBitmap.getHeight();
            gpuView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            if (isAspectClose((float) width, (float) height)) {
                if (width >= 640 && height >= 640) {
                    gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
                } else {
                    if (width < height) {
                        int scaledHeight = (int) (640 * 1.0F * height / width);
                    } else {
                        scaledWidth = (int) (640 * 1.0F * width / height);
                    }
                    gpuImage.a(Math.min(scaledWidth, ScreenUtils.getScreenWidth(getContext())));
                }
            } else {
                gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
            }
            ScreenUtils.FitSize size = ScreenUtils.calculateFitSize(getContext(), width, height);
            gpuView.a(size.width, size.height);
            gpuView.a(currentBitmap, false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuView.setLayoutParams(lp);
        }
    }

    /**
     * Reads only the bounds first to choose a width value for gpuImage.a before the full decode.
     * When both sides are at least 640, it passes the width capped at screen width. When
     * height/width exceeds about 8.89, it passes the raw width; otherwise it passes a
     * short-side-640 width, so 800x480 passes min(1066, screen width) and 480x800 passes min(640,
     * screen width).
     */
    private void loadPictureFromPath(final boolean loadPreview) {
        int scaledWidth = 640;
        if (!TextUtils.isEmpty(picturePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);
            int origWidth = options.outWidth;
            int origHeight = options.outHeight;
            if (origWidth >= 640 && origHeight >= 640) {
                gpuImage.a(Math.min(options.outWidth, ScreenUtils.getScreenWidth(getContext())));
            } else if (origHeight * 1.0F / origWidth > 8.88888888888889) {
                gpuImage.a(Math.min(origWidth, ScreenUtils.getScreenWidth(getContext())));
            } else {
                if (origWidth < origHeight) {
                    int scaledHeight = (int) (640 * 1.0F * origHeight / origWidth);
                } else {
                    scaledWidth = (int) (640 * 1.0F * origWidth / origHeight);
                }
                gpuImage.a(Math.min(scaledWidth, ScreenUtils.getScreenWidth(getContext())));
            }
            ScreenUtils.FitSize size = ScreenUtils.calculateFitSizeCrop(getContext(), origWidth, origHeight);
            gpuView.a(size.width, size.height);
            gpuView.a(new File(picturePath), false, new GPUImageView.b() {
                @Override
                public void a(Bitmap bitmap) {
                    // The callback ends the editor on a null bitmap; otherwise it builds filter
                    // thumbnails when loadPreview is set, lays out, starts the render loop and,
                    // when beauty is enabled in config, runs skin beauty with the overlay
                    // animation.
                    if (bitmap == null) {
                        exit();
                    } else if (!isRecycledAndExit()) {
                        currentBitmap = bitmap;
                        logPictureSize(bitmap.getWidth(), bitmap.getHeight());
                        if (loadPreview) {
                            setupFilterPreview(bitmap);
                        }
                        layoutEditImage(bitmap.getWidth(), bitmap.getHeight());
                        renderFilterBitmap(gpuView.getGPUImage().c());
                        if (isAutoBeautyEnabled()) {
                            applySkinBeauty(bitmap, ConfigStore.getBeautyLevel(), true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads every stored beauty level into the renderer, then turns beauty off when it is disabled
     * in config.
     */
    private void applyConfigValues() {
        renderer.setThinFace(ConfigStore.getThinFaceLevel());
        renderer.setBigEye(ConfigStore.getBigEyeLevel());
        renderer.setBeauty(ConfigStore.getBeautyLevel());
        renderer.setRemovePouch(ConfigStore.getPouchLevel());
        renderer.setThinNose(ConfigStore.getThinNoseLevel());
        renderer.setBlusher(ConfigStore.getCheekColorLevel());
        renderer.setTopNose(ConfigStore.getTopNoseLevel());
        renderer.setLightEye(ConfigStore.getLightEyeLevel());
        renderer.setWhiteTooth(ConfigStore.getWhiteToothLevel());
        renderer.setLipStick(ConfigStore.getLipStickLevel());
        if (!ConfigStore.isBeautyEnabled()) {
            renderer.disableBeauty();
        }
    }

    /**
     * Stores the same keys that onCreateView restores, so a recreated fragment reopens the same
     * picture.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("extra_picture_path", picturePath);
        outState.putInt("extra_tmp_picture_width", tmpWidth);
        outState.putInt("extra_tmp_picture_height", tmpHeight);
        outState.putBoolean("extra_delete_picture", deletePicture);
        outState.putInt("extra_from_type", fromType);
        outState.putParcelable("extra_picture_info", pictureInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds 70 dp filter thumbnails, for example 210 px at density 3; pictures whose height is
     * more than about 10.67 times their width are passed to the panel unscaled.
     */
    private void setupFilterPreview(Bitmap bitmap) {
        if (bitmap != null) {
            int size = DensityUtil.dp2px(getContext(), 70.0F);
            if (bitmap.getHeight() * 1.0F / bitmap.getWidth() > 10.666667F) {
                filterPreviewBitmap = bitmap;
            } else {
                filterPreviewBitmap = jp.co.cyberagent.android.gpuimage.util.BitmapCompressor.a(bitmap, size, size);
            }
            filterFragment.setupFilterItems(filterPreviewBitmap);
        }
    }

    /**
     * Registrations here pair with those in onPause. Removing VIDEO_FILTER_CLEAR keeps a quick
     * pause and resume from clearing the bitmap cache.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (decorateTextView != null) {
            decorateTextView.resume();
        }
        showGuide();
        FaceDetectManager.getInstance().addListener(faceCallback);
        if (imageRenderer != null) {
            imageRenderer.resume();
        }
        handler.removeMessages(VIDEO_FILTER_CLEAR);
        resumeGpu();
    }

    /**
     * Hands renderer.resume() to gpuImage.a as a Runnable instead of calling it directly, then
     * calls gpuView.a().
     */
    private void resumeGpu() {
        if (renderer != null) {
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    renderer.resume();
                }
            });
            gpuView.a();
        }
    }

    /**
     * Posts the rating dialog 200 ms later when it is not already showing and its helper says it
     * is due.
     */
    private void showGuide() {
        if (!marketDialog.isDialogShowing() && marketDialog.shouldShowDialog()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    marketDialog.showDialog((ViewGroup) rootView);
                }
            }, 200L);
        }
    }

    /**
     * Pauses rendering, stops listening for faces, hides the no-face tip, drops pending face
     * results and schedules the cache clear 1.5 s later.
     */
    @Override
    public void onPause() {
        pauseGpu();
        FaceDetectManager.getInstance().removeListener(faceCallback);
        if (imageRenderer != null) {
            imageRenderer.pause();
        }
        noFaceStub.setVisibility(View.GONE);
        handler.removeMessages(FACE_DETECTED);
        handler.sendEmptyMessageDelayed(VIDEO_FILTER_CLEAR, 1500L);
        if (decorateTextView != null) {
            decorateTextView.pause();
        }
        if (filterNameView != null) {
            filterNameView.clearAnimation();
        }
        super.onPause();
    }

    /**
     * Mirrors resumeGpu with renderer.pause().
     */
    private void pauseGpu() {
        if (renderer != null) {
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    renderer.pause();
                }
            });
            gpuView.a();
        }
    }

    /**
     * Tells the listener about the first layout pass only; the listener removes itself, and the
     * notification is posted so it runs after that pass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLayoutReady();
                        }
                    }
                });
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Chooses the view layout and bar styles from the picture's shape and tells the beauty panel
     * whether the picture is wide, meaning square or landscape. Square pictures sit under the top
     * bar; portraits near 3:4, such as 3024x4032 at exactly 75, align to the top. New parameters
     * are posted so they apply after the current layout.
     */
    private void layoutEditImage(int width, int height) {
        boolean layoutChange = true;
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (width == height) { // 1:1
            layoutParams.setMargins(0, measureTopBarHeight(), 0, 0);
            setToolbarVisible(true, true);
            beautyFragment.setWideImage(true);
        } else if (width > height) {
            setToolbarVisible(true, true);
            beautyFragment.setWideImage(true);
            layoutChange = false;
        } else {
            if (Math.abs(width * 100.0F / height - 75.0F) < 10.0F) { // close to 3:4
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                setToolbarVisible(false, true);
            } else {
                setToolbarVisible(false, false);
                layoutChange = false;
            }
            beautyFragment.setWideImage(false);
        }
        if (layoutChange) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    gpuView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Measures with unspecified sizes, so the natural height is returned even when the bar is
     * hidden and not yet laid out.
     */
    private int measureTopBarHeight() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        topBar.measure(widthSpec, heightSpec);
        return topBar.getMeasuredHeight();
    }

    /**
     * The watermark view is hidden at once when config or pictureInfo rules it out.
     */
    private void initTouchAndWatermark() {
        touchView = (SimpleTouchView) findViewById(R.id.touch_view);
        touchView.setTouchDownCallback(touchCallback);
        filterNameView = (FilterNameText) findViewById(R.id.filter_name);
        filterGroupText = (TextView) findViewById(R.id.filter_group);
        filterNameLayout = (RelativeLayout) findViewById(R.id.filter_name_parent_layout);
        loadingImage = (ImageView) findViewById(R.id.loadingImageView);
        loadedImage = (ImageView) findViewById(R.id.loadedImageView);
        watermarkView = (WatermarkView) findViewById(R.id.wmv_decorate_mark);
        if (!shouldShowWatermark()) {
            watermarkView.setVisibility(View.GONE);
        }
        watermarkPanel = (RelativeLayout) findViewById(R.id.rl_watermark_controller);
    }

    /**
     * Needs pictureInfo to be non-null, which checkSourceFile guarantees before onViewCreated
     * builds the views.
     */
    private boolean shouldShowWatermark() {
        return !WatermarkUtil.isWatermarkHidden(getContext()) && pictureInfo.isShowWatermark();
    }

    /**
     * Text editing hides the top bar and button rows and restores them when done; any text or
     * sticker content change marks the picture dirty.
     */
    private void initDecorateText() {
        decorateTextView = (DecorateTextView) findViewById(R.id.rl_decorate_text);
        decorateTextView.setOnStateChangListener(new DecorateTextView.OnStateChangListener() {
            @Override
            public void onEditStart() {
                hideBottomBar();
            }

            @Override
            public void onEditEnd() {
                showBottomBar();
            }

            @Override
            public void onContentChanged() {
                dirty = true;
            }
        });
        decorateTextView.setCallback(new DecorateTextView.Callback() {
            @Override
            public void onContentChanged() {
                dirty = true;
            }
        });
    }

    /**
     * Reads the display size, binds the bar views, routes the confirm and loading views to
     * onClick, and starts the three bars hidden so showBarsAnimated can fade them in.
     */
    private void initBottomViews() {
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        topBar = (RelativeLayout) findViewById(R.id.topBarLayout);
        topTipText = (TextView) findViewById(R.id.top_tip_tv);
        topSaveTipIcon = (ImageView) findViewById(R.id.top_save_tip_icon);
        topSavingLayout = (LinearLayout) findViewById(R.id.top_saving_layout);
        confirmBtn = (TextView) findViewById(R.id.pic_edit_stick_confirm_btn);
        confirmBtn.setOnClickListener(this);
        bottomBar = (RelativeLayout) findViewById(R.id.editpage_bottom_btn_layout);
        saveText = (TextView) findViewById(R.id.gallery_editpage_save_btn);
        closeBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_close);
        shareText = (TextView) findViewById(R.id.gallery_editpage_share_btn);
        textBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_text);
        textText = (TextView) findViewById(R.id.tv_pic_edit_text);
        textLayout = (LinearLayout) findViewById(R.id.pic_edit_text_layout);
        pasterBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_tiezhi);
        pasterText = (TextView) findViewById(R.id.tv_pic_edit_tiezhi);
        pasterLayout = (LinearLayout) findViewById(R.id.pic_edit_tiezhi_layout);
        filterBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_filter);
        filterText = (TextView) findViewById(R.id.tv_pic_edit_filter);
        filterLayout = (LinearLayout) findViewById(R.id.pic_edit_filter_layout);
        beautyBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_beauty);
        updateBeautyBadge();
        beautyText = (TextView) findViewById(R.id.tv_pic_edit_beauty);
        cropBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_crop);
        cropText = (TextView) findViewById(R.id.tv_pic_edit_crop);
        cropLayout = (LinearLayout) findViewById(R.id.pic_edit_crop_layout);
        paintBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_paint);
        paintText = (TextView) findViewById(R.id.tv_pic_edit_paint);
        paintLayout = (LinearLayout) findViewById(R.id.pic_edit_paint_edit_layout);
        stickerBtn = (AlphaBtn) findViewById(R.id.iv_pic_edit_sticker);
        stickerText = (TextView) findViewById(R.id.tv_pic_edit_sticker);
        stickerLayout = (LinearLayout) findViewById(R.id.pic_edit_sticker_layout);
        loadingParent = rootView.findViewById(R.id.img_loading_parent);
        loadingView = rootView.findViewById(R.id.img_loading);
        swapHintStub = (ViewStub) rootView.findViewById(R.id.mapping_swapface_hint);
        shareSaveGroup = (RelativeLayout) findViewById(R.id.share_and_save_btn_group);
        bottomBtnGroup = (LinearLayout) findViewById(R.id.rl_pic_edit_bottom_btn_group);
        rightButtonContainer = (LinearLayout) findViewById(R.id.right_button_container);
        if (loadingParent != null) {
            loadingParent.setOnClickListener(this);
        }
        if (loadingView != null) {
            loadingView.setOnClickListener(this);
        }
        bottomBar.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        rightButtonContainer.setVisibility(View.GONE);
        showBarsAnimated();
    }

    /**
     * Fades the bottom bar, right buttons and top bar in over 100 ms each. Both cancel and end
     * force full alpha and visibility, so an interrupted fade never leaves a bar see-through.
     */
    private void showBarsAnimated() {
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomBar, "alpha", 0.0F, 1.0F);
        bottomAnimator.setInterpolator(new LinearInterpolator());
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setAlpha(1.0F);
                bottomBar.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setAlpha(1.0F);
                bottomBar.clearAnimation();
            }
        });
        bottomAnimator.setDuration(100L);
        ObjectAnimator rightAnimator = ObjectAnimator.ofFloat(rightButtonContainer, "alpha", 0.0F, 1.0F);
        rightAnimator.setInterpolator(new LinearInterpolator());
        rightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                rightButtonContainer.setVisibility(View.VISIBLE);
                rightButtonContainer.setAlpha(1.0F);
                rightButtonContainer.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rightButtonContainer.setVisibility(View.VISIBLE);
                rightButtonContainer.setAlpha(1.0F);
                rightButtonContainer.clearAnimation();
            }
        });
        rightAnimator.setDuration(100L);
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topBar, "alpha", 0.0F, 1.0F);
        topAnimator.setInterpolator(new LinearInterpolator());
        topAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                topBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                topBar.setVisibility(View.VISIBLE);
                topBar.setAlpha(1.0F);
                topBar.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                topBar.setVisibility(View.VISIBLE);
                topBar.setAlpha(1.0F);
                topBar.clearAnimation();
            }
        });
        topAnimator.setDuration(100L);
        bottomAnimator.start();
        rightAnimator.start();
        topAnimator.start();
    }

    /**
     * Shows a red badge with zero margins until the beauty button has been tapped once; onClick
     * records that tap.
     */
    public void updateBeautyBadge() {
        if (!ConfigStore.isBeautyGuideBudgeClicked()) {
            beautyBtn.showBadge();
            beautyBtn.getBadgeViewHelper().setBadgeBackgroundColor(getResources().getColor(R.color.badge_color_red));
            beautyBtn.getBadgeViewHelper().setBadgeHorizontalMargin(0);
            beautyBtn.getBadgeViewHelper().setBadgeVerticalMargin(0);
        } else {
            beautyBtn.hideBadge();
        }
    }

    /**
     * Every toolbar icon, its label and its layout go to onClick. The watermark touch listener
     * runs before the click listener and consumes touches above the open panel.
     */
    private void initClickListeners() {
        closeBtn.setOnClickListener(this);
        stickerBtn.setOnClickListener(this);
        stickerText.setOnClickListener(this);
        stickerLayout.setOnClickListener(this);
        saveText.setOnClickListener(this);
        paintBtn.setOnClickListener(this);
        paintText.setOnClickListener(this);
        paintLayout.setOnClickListener(this);
        cropLayout.setOnClickListener(this);
        cropBtn.setOnClickListener(this);
        cropText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        textBtn.setOnClickListener(this);
        textText.setOnClickListener(this);
        pasterBtn.setOnClickListener(this);
        pasterText.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        filterText.setOnClickListener(this);
        beautyBtn.setOnClickListener(this);
        beautyText.setOnClickListener(this);
        watermarkView.setOnClickListener(this);
        watermarkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touches above the open watermark panel close it
                if (watermarkPanel.getVisibility() == View.VISIBLE && event.getY() < watermarkPanel.getTop()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideWatermarkPanel();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    // Hides the temporary gallery preview once the edited image is shown.
    @Override
    public void a() {
        // Hides the placeholder 100 ms after the image appears and fits the watermark to the
        // picture's orientation at 150 ms, then records that the layout is ready.
        int previousState = displayState;
        displayState = 4;
        tmpGalleryLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tmpGalleryLayout != null) {
                    tmpGalleryLayout.setVisibility(View.GONE);
                }
                if (tmpGalleryImage != null) {
                    tmpGalleryImage.setImageBitmap(null);
                }
            }
        }, 100L);
        gpuView.postDelayed(new Runnable() {
            @Override
            public void run() {
                watermarkView.applyOrientation(pictureInfo);
            }
        }, 150L);
        layoutReady = true;
    }

    private boolean isMappingShown() {
        return mappingPanel != null && mappingPanel.getVisibility() == View.VISIBLE;
    }

    private boolean isStickerPanelShown() {
        return stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE;
    }

    private void hideGuide() {
        marketDialog.dismissDialog((ViewGroup) rootView);
    }

    private boolean isDialogShown() {
        return marketDialog != null && marketDialog.isDialogShowing();
    }

    /**
     * Back steps through the open layers in order: crop tool, rating dialog, mapping input,
     * blocking overlay, sticker panel, an active save, text editing, watermark, filter and beauty
     * panels. It returns false, after logging the exit, only when none of them applies, so the
     * host handles back.
     */
    public boolean onBackPressedHandled() {
        CropToolFragment fragment = (CropToolFragment) getChildFragmentManager()
                .findFragmentById(R.id.img_crop_fragment);
        if (fragment != null) {
            fragment.cancelEdit();
            return true;
        }
        if (isDialogShown()) {
            hideGuide();
            return true;
        }
        if (isMappingShown()) {
            hideMappingInput();
            // Back restores the text the input opened with, like cancel.
            stickerFragment.setMappingText(currentMapping, mappingChanged);
            StickerOperationReport.reportBack(mappingName, currentMapping, StringUtil.equals(currentMapping, originalText));
            return true;
        }
        if (loadingParent != null && loadingParent.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (isStickerPanelShown()) {
            hideStickerPanel();
            return true;
        }
        if (saving) {
            return true;
        }
        if (decorateTextView != null && !decorateTextView.isNormalState()) {
            decorateTextView.cancelEditing();
            return true;
        }
        if (watermarkPanel != null && watermarkPanel.getVisibility() == View.VISIBLE) {
            hideWatermarkPanel();
            return true;
        }
        if (isFilterPanelShown()) {
            hideFilterPanel();
            return true;
        }
        if (isBeautyPanelShown()) {
            hideBeautyPanel();
            return true;
        }
        new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 4);
        return false;
    }

    private boolean isBeautyPanelShown() {
        return beautyContainer != null && beautyContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isFilterPanelShown() {
        return filterContainer != null && filterContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isWatermarkPanelShown() {
        return watermarkPanel != null && watermarkPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Sends the filter panel's final state: switchValue is 1 when a filter is applied and 2
     * otherwise, and switch1Value is 1 when the choice changed and 2 otherwise.
     */
    private void reportFilterStats() {
        FilterClickReport.source = 3;
        FilterClickReport.switchValue = filterFragment.isFilterApplied() ? 1 : 2;
        FilterClickReport.filterName = filterFragment.getSelectedFilterName();
        FilterClickReport.tabName = filterFragment.getCurrentTag();
        FilterClickReport.switch1Value = !filterFragment.isFilterChanged() ? 2 : 1;
        FilterClickReport.report();
    }

    /**
     * Hands renderer.release() to gpuImage.b as a Runnable and calls gpuView.a(). It removes the
     * filter and beauty panels and this fragment in one transaction, setting both fields to null,
     * then tells the listener and releases the beauty processor.
     */
    @Override
    public void exit() {
        if (gpuImage != null) {
            gpuImage.b(new Runnable() {
                @Override
                public void run() {
                    renderer.release();
                }
            });
        }
        if (gpuView != null) {
            gpuView.a();
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (transaction != null) {
            if (filterFragment != null) {
                transaction.remove(filterFragment);
                filterFragment = null;
            }
            if (beautyFragment != null) {
                transaction.remove(beautyFragment);
                beautyFragment = null;
            }
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
        if (listener != null) {
            listener.onExit();
        }
        BeautyProcessor.release();
    }

    /**
     * Recycles the current picture, clears the save-and-share flag, drops pending tip messages,
     * releases the render loop and the view's GPU image, and stops listening for faces. A garbage
     * collection is requested one second later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        resetConfigFlag();
        handler.removeMessages(SHOW_NO_FACE_TIP);
        handler.removeMessages(HIDE_GUIDE_GESTURE);
        if (imageRenderer != null) {
            if (!imageRenderer.isStopped()) {
                imageRenderer.stop();
            }
            imageRenderer.release();
        }
        if (gpuView != null && gpuView.getGPUImage() != null) {
            gpuView.getGPUImage().e();
        }
        FaceDetectManager.getInstance().removeListener(faceCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.gc();
                } catch (Exception e) {
                }
            }
        }, 1000L);
    }

    /**
     * Cleared on destroy so that the next session's first save reports code 2, not 13.
     */
    private void resetConfigFlag() {
        ConfigStore.setHasSaveShare(false);
    }

    /**
     * Commits pending text before another action runs; empty text is left as it is.
     */
    private void finishDecorateEditing() {
        if (decorateTextView != null && !decorateTextView.isEmpty()) {
            decorateTextView.finishEditing();
        }
    }

    /**
     * Ignores every click while the blocking overlay is up, and commits pending text before any
     * button acts.
     */
    @Override
    public void onClick(View v) {
        if (loadingParent == null || loadingParent.getVisibility() != View.VISIBLE) {
            finishDecorateEditing();
            switch (v.getId()) {
                case R.id.wmv_decorate_mark:
                case R.id.iv_decorate_watermark:
                    if (watermarkPanel.getVisibility() == View.VISIBLE) {
                        hideWatermarkPanel();
                    } else {
                        showWatermarkPanel();
                    }
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 12);
                    break;
                case R.id.iv_pic_edit_close:
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 9);
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 4);
                    deleteSourceFile(picturePath);
                    removeWatermarkToolbar();
                    exit();
                    break;
                case R.id.iv_pic_edit_paint:
                case R.id.tv_pic_edit_paint:
                    openPaintEditor();
                    break;
                case R.id.iv_pic_edit_tiezhi:
                case R.id.tv_pic_edit_tiezhi:
                    // The static-sticker picker opens only with the filter and beauty panels
                    // closed; its result comes back as request code 1.
                    if (!isFilterPanelShown() && !isBeautyPanelShown()) {
                        new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 6);
                        if (System.currentTimeMillis() - lastPasterClick < 1000L) {
                            lastPasterClick = System.currentTimeMillis();
                            break;
                        }
                        lastPasterClick = System.currentTimeMillis();
                        startActivityForResult(new Intent(getActivity(), ActivityPaster.class), 1);
                    }
                    break;
                case R.id.iv_pic_edit_filter:
                case R.id.tv_pic_edit_filter:
                    // Filter, beauty and sticker panels exclude each other here: filter needs
                    // beauty and sticker closed.
                    if (!isBeautyPanelShown() && !isStickerPanelShown()) {
                        new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 8);
                        showFilterPanel();
                    }
                    break;
                case R.id.iv_pic_edit_crop:
                case R.id.tv_pic_edit_crop:
                    openCropFragment();
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 17);
                    break;
                case R.id.iv_pic_edit_text:
                case R.id.tv_pic_edit_text:
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 7);
                    decorateTextView.startTextEdit();
                    if (isStickerPanelShown()) {
                        hideStickerPanel();
                    }
                    if (isFilterPanelShown()) {
                        hideFilterPanel();
                    }
                    if (isBeautyPanelShown()) {
                        hideBeautyPanel();
                    }
                    break;
                case R.id.pic_edit_sticker_layout:
                case R.id.iv_pic_edit_sticker:
                case R.id.tv_pic_edit_sticker:
                    showStickerPanel();
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 14);
                    break;
                case R.id.iv_pic_edit_beauty:
                case R.id.tv_pic_edit_beauty:
                    ConfigStore.setBeautyGuideBudgeClicked(true);
                    updateBeautyBadge();
                    if (!isStickerPanelShown() && !isFilterPanelShown()) {
                        showBeautyPanel();
                    }
                    break;
                case R.id.gallery_editpage_save_btn:
                    saveWithMode(SaveMode.NORMAL_SAVE);
                    break;
                case R.id.gallery_editpage_share_btn:
                    // A tap while the share dialog is open is ignored. With share targets the
                    // dialog is shown and saves after a target is picked; with none, the picture
                    // is saved and shared through the system chooser.
                    if (sharePopup != null && sharePopup.isShowing()) {
                        break;
                    }
                    reportShare(1);
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 3);
                    if (ShareTargets.getAllShareTargets().size() > 0) {
                        showShareDialog(getActivity());
                        break;
                    }
                    if (decorateTextView != null) {
                        decorateTextView.finishEditing();
                    }
                    doSave(SaveMode.SHARE_SAVE);
                    break;
                case R.id.pic_edit_stick_confirm_btn:
                    // Confirming a dynamic sticker freezes it into the picture: overlays are
                    // enabled, effect time is frozen, the loop stops, and saving and sharing
                    // become available again.
                    hideStickerPanel();
                    renderer.setOverlaysEnabled(true);
                    if (effectController != null) {
                        effectController.setFreezeTime(true);
                    }
                    stickerAutoHide = true;
                    stopRenderer();
                    confirmBtn.setVisibility(View.GONE);
                    if (!isStickerPanelShown()) {
                        shareSaveGroup.setVisibility(View.VISIBLE);
                    }
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 1, (byte) 16);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same slide-in as the filter panel; when the slide ends it records that the beauty panel was
     * shown and sends a use report.
     */
    private void showBeautyPanel() {
        setupBeautyFragment();
        beautyContainer.setVisibility(View.VISIBLE);
        int height = measureViewSize(beautyContainer)[1];
        AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                hideStickerTipsAndBottom();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                beautyContainer.clearAnimation();
                ConfigStore.setHasShowBeautyLayout(true);
                new BeautyUseReport().reportBeautyUse(2, 1);
            }
        }, 100, beautyContainer, "translationY", height, 0.0F);
    }

    /**
     * Mirrors hideFilterPanel without stats or reset.
     */
    private void hideBeautyPanel() {
        if (beautyContainer == null || beautyContainer.getVisibility() == View.VISIBLE) {
            AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beautyContainer.clearAnimation();
                    beautyContainer.setVisibility(View.GONE);
                    showBottomBarAndButtons();
                    if (shouldShowWatermark()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                watermarkView.setVisibility(View.VISIBLE);
                            }
                        }, 100L);
                    }
                }
            }, 100, beautyContainer, "translationY", beautyContainer.getHeight());
        }
    }

    /**
     * Used only while text is edited; the bottom bar container itself stays visible, unlike in
     * hideStickerTipsAndBottom.
     */
    private void hideBottomBar() {
        bottomBtnGroup.setVisibility(View.GONE);
        rightButtonContainer.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
    }

    private void showBottomBar() {
        bottomBtnGroup.setVisibility(View.VISIBLE);
        rightButtonContainer.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
    }

    /**
     * Captures the picture with its decorations and passes it to the paint editor through
     * UndoRedoBitmapStore rather than the intent; the result returns as request code 16 with the
     * top bar height passed along for layout.
     */
    private void openPaintEditor() {
        if (!paintOpening) {
            paintOpening = true;
            captureAndCallback(new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    paintOpening = false;
                    if (!isRecycledAndExit()) {
                        UndoRedoBitmapStore.setUndoBitmap(bitmap);
                        Intent intent = new Intent(getContext(), PaintEditActivity.class);
                        intent.putExtra("pic_from_type", fromType != 2 ? 1 : 2);
                        intent.putExtra("top_height", measureTopBarHeight());
                        startActivityForResult(intent, 16);
                    }
                }
            });
            new EditPagePicReport().reportEditPicAction((byte) 1, (byte) fromType, (byte) 18);
        }
    }

    /**
     * Shows the crop container at once and adds the crop tool only after the capture arrives,
     * passing the bitmap and the source code in its arguments.
     */
    private void openCropFragment() {
        if (!cropOpening) {
            cropOpening = true;
            ((FrameLayout) findViewById(R.id.img_crop_fragment)).setVisibility(View.VISIBLE);
            captureAndCallback(new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    if (!isRecycledAndExit()) {
                        CropToolFragment fragment = new CropToolFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bitmap", bitmap);
                        bundle.putByte("src", (byte) fromType);
                        fragment.setArguments(bundle);
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.img_crop_fragment, fragment).commit();
                        cropOpening = false;
                    }
                }
            });
        }
    }

    /**
     * Removes the crop tool if present and commits even when there is none, then calls
     * gpuView.a().
     */
    public void removeCropFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.img_crop_fragment);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commit();
        gpuView.a();
    }

    /**
     * Shows a text toast 184.75 dp above the bottom of rootView for 2 s. The tag allows only one
     * at a time, so a call while one is showing is dropped.
     */
    private void showToast(String s) {
        if (rootView.findViewWithTag("self_toast") == null) {
            final TextView textView = new TextView(jp.co.cyberagent.app.context.AppContextHolder.context);
            textView.setPadding(DensityUtil2.dp(16.0F), DensityUtil2.dp(6.0F), DensityUtil2.dp(16.0F),
                    DensityUtil2.dp(6.0F));
            textView.setBackground(jp.co.cyberagent.app.context.AppContextHolder.context.getResources()
                    .getDrawable(R.drawable.video_edit_corner_toast_bg));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textView.setText(s);
            textView.setTextSize(14.0F);
            textView.setTextColor(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getColor(R.color.white));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = DensityUtil2.dp(184.75F);
            textView.setLayoutParams(layoutParams);
            textView.setTag("self_toast");
            ((RelativeLayout) rootView).addView(textView);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) rootView).removeView(textView);
                }
            }, 2000L);
        }
    }

    /**
     * Saving is refused while the confirm button shows, meaning a previewed sticker is not yet
     * confirmed.
     */
    private void saveWithMode(SaveMode mode) {
        if (confirmBtn == null || confirmBtn.getVisibility() != View.VISIBLE) {
            doSave(mode);
            shareReady = true;
            reportSaveStats();
        }
    }

    private void stopRenderer() {
        if (imageRenderer != null && !imageRenderer.isStopped()) {
            imageRenderer.stop();
        }
    }

    /**
     * Sources 1 and 3 are reported as 1 and source 2 as 2; action 13 is used when a save or share
     * already happened this session, and 2 otherwise.
     */
    private void reportSaveStats() {
        if (fromType == 1 || fromType == 3) {
            if (ConfigStore.isHasSaveShare()) {
                new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 1, (byte) 13);
            } else {
                new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 1, (byte) 2);
            }
        } else if (fromType == 2) {
            if (ConfigStore.isHasSaveShare()) {
                new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 2, (byte) 13);
            } else {
                new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 2, (byte) 2);
            }
        }
    }

    private void removeWatermarkToolbar() {
        if (watermarkPanel.getVisibility() == View.VISIBLE) {
            watermarkToolbar.hidePanel();
        }
    }

    /**
     * Moves the watermark up by the panel's measured height, creates the panel content on first
     * use and slides it in over 100 ms; the button row is hidden only after the slide ends.
     */
    private void showWatermarkPanel() {
        int height = measureViewSize(watermarkPanel)[1];
        watermarkView.adjustForBottomSpace(height, true);
        ensureWatermarkToolbar();
        AnimationUtil.animateTranslationY(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                watermarkPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomBtnGroup.setVisibility(View.GONE);
                watermarkPanel.clearAnimation();
            }
        }, 100, watermarkPanel, "translationY", height, 0.0F);
        hideStickerTipsAndBottom();
    }

    /**
     * Moves the watermark back down, slides the panel out by its height and closes the watermark
     * toolbar's own panel at once.
     */
    private void hideWatermarkPanel() {
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkPanel.clearAnimation();
                watermarkPanel.setVisibility(View.GONE);
                showBottomBarAndButtons();
            }
        };
        watermarkView.adjustForBottomSpace(watermarkPanel.getHeight(), false);
        AnimationUtil.animateTranslationY(animatorListenerAdapter, 100, watermarkPanel, "translationY",
                watermarkPanel.getHeight());
        watermarkToolbar.hidePanel();
    }

    /**
     * Built once with a transparent background; picking a watermark applies it and marks the
     * picture dirty.
     */
    private void ensureWatermarkToolbar() {
        if (watermarkToolbar == null) {
            watermarkToolbar = new WatermarkFragment();
            int color = getResources().getColor(R.color.transparent);
            watermarkToolbar.setBackgroundColor(color);
            watermarkToolbar.setListener(new WatermarkFragment.WatermarkFragmentListener() {
                @Override
                public void onClose() {
                    hideWatermarkPanel();
                }

                @Override
                public void onWatermarkSelected(View view, WatermarkItem item, int position) {
                    watermarkView.setWatermarkInfo(item, false);
                    dirty = true;
                }
            });
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_watermark_controller, watermarkToolbar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The presence of cornerFilter is the on/off state. Turning it on adds a new filter and
     * reports 1; turning it off removes that filter and reports 2.
     */
    private void toggleBlackCorner() {
        if (cornerFilter == null) {
            cornerFilter = new BlackCornerFilter();
            renderer.addFilter(cornerFilter);
            showBlackCornerToast(getString(R.string.open_black_corner));
            effectParams.darkCorner = 1;
        } else {
            showBlackCornerToast(getString(R.string.close_black_corner));
            renderer.removeFilter(cornerFilter);
            cornerFilter = null;
            effectParams.darkCorner = 2;
        }
        dirty = true;
    }

    /**
     * Hides the filter name label, then shows the corner toast for 1 s before a 500 ms fade. The
     * animator is built once and cancelled before each start, so quick toggles restart the timing,
     * and the cancel listener restores full alpha.
     */
    private void showBlackCornerToast(String s) {
        if (filterNameLayout.getVisibility() == View.VISIBLE) {
            filterNameLayout.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = DensityUtil2.dp(47.0F);
        if (blackCornerToast == null) {
            blackCornerToast = (TextView) findViewById(R.id.black_corner_toast_tv);
            blackCornerToast.setLayoutParams(layoutParams);
        }
        blackCornerToast.setText(s);
        if (blackCornerAnimator == null) {
            blackCornerAnimator = ObjectAnimator.ofFloat(blackCornerToast, "alpha", 1.0F, 0.0F);
            blackCornerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    blackCornerToast.setAlpha(1.0F);
                    blackCornerToast.clearAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    blackCornerToast.setVisibility(View.GONE);
                    blackCornerToast.setAlpha(1.0F);
                    blackCornerToast.clearAnimation();
                }
            });
            blackCornerAnimator.setStartDelay(1000L);
            blackCornerAnimator.setDuration(500L);
        }
        if (blackCornerAnimator != null) {
            blackCornerAnimator.cancel();
            blackCornerToast.setVisibility(View.VISIBLE);
        }
        blackCornerAnimator.start();
    }

    @Override
    public boolean hasMappingConflict() {
        return currentRecord != null;
    }

    /**
     * The confirm button is hidden only when the sticker panel is not the one on screen.
     */
    private void hideStickerTipsAndBottom() {
        if (confirmBtn != null && confirmBtn.getVisibility() == View.VISIBLE
                && stickerPanel.getVisibility() != View.VISIBLE) {
            confirmBtn.setVisibility(View.GONE);
        }
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * A previewed, unconfirmed sticker brings the confirm button back. While it shows, save and
     * share are made INVISIBLE, keeping their space, instead of GONE.
     */
    private void showBottomBarAndButtons() {
        bottomBar.setVisibility(View.VISIBLE);
        if (!stickerAutoHide && currentRecord != null && confirmBtn != null) {
            confirmBtn.setVisibility(View.VISIBLE);
        }
        if (confirmBtn != null && confirmBtn.getVisibility() == View.VISIBLE) {
            shareSaveGroup.setVisibility(View.INVISIBLE);
        } else {
            shareSaveGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns {width, height} measured with unspecified specs, the natural size even for a view
     * that has not been laid out yet.
     */
    private int[] measureViewSize(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Sends the entry report each time arguments are present; fromType defaults to 1 when the key
     * is missing.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            picturePath = arguments.getString("extra_picture_path");
            tmpWidth = arguments.getInt("extra_tmp_picture_width");
            tmpHeight = arguments.getInt("extra_tmp_picture_height");
            deletePicture = arguments.getBoolean("extra_delete_picture", false);
            fromType = arguments.getInt("extra_from_type", 1);
            new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 2, (byte) 1);
            pictureInfo = arguments.getParcelable("extra_picture_info");
        }
    }

    /**
     * Attaches the decoded size, keyed by source, to crash reports.
     */
    private void logPictureSize(int width, int height) {
        Crasheye.addExtraData("PicEditFragment:" + fromType, "width: " + width + " height:" + height);
    }

    /**
     * Returns false without a toast when pictureInfo is missing, and false with a toast when the
     * file no longer exists.
     */
    private boolean checkSourceFile() {
        boolean exists = false;
        if (pictureInfo != null) {
            if (!new File(picturePath).exists()) {
                Toast.makeText(getContext(), "目标文件丢失，请重新选择", Toast.LENGTH_SHORT).show();
            } else {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Deletes only when the caller asked for it and a path is known.
     */
    private void deleteSourceFile(String path) {
        if (deletePicture && !TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /**
     * Returns null when there is no text or sticker and no watermark to draw. A watermark view
     * that is visible but should not be drawn is hidden for the capture and shown again
     * afterwards; the drawing cache is copied before the cache is turned off.
     */
    private Bitmap captureDecoratedBitmap() {
        Bitmap decorBitmap;
        if (decorateTextView.isEmpty() && !watermarkView.shouldShowWatermark()) {
            decorBitmap = null;
        } else {
            ViewGroup decorateViewGroup = (ViewGroup) findViewById(R.id.rl_decorate_content);
            boolean resetWatermark;
            if (!watermarkView.shouldShowWatermark() && watermarkView.getVisibility() == View.VISIBLE) {
                watermarkView.setVisibility(View.GONE);
                resetWatermark = true;
            } else {
                resetWatermark = false;
            }
            decorateViewGroup.setDrawingCacheEnabled(true);
            decorBitmap = Bitmap.createBitmap(decorateViewGroup.getDrawingCache());
            decorateViewGroup.setDrawingCacheEnabled(false);
            if (resetWatermark) {
                watermarkView.setVisibility(View.VISIBLE);
            }
        }
        return decorBitmap;
    }

    /**
     * Runs only when no save is active and the saving bar is hidden, and closes the sticker panel
     * first.
     */
    private void doSave(final SaveMode mode) {
        if (!saving && topSavingLayout.getVisibility() != View.VISIBLE) {
            hideStickerPanel();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mode == SaveMode.NORMAL_SAVE) {
                    }
                }
            }, 200L);
            // An unchanged picture that was already saved is shared straight from savedPath,
            // through the chooser when there are no targets or through the picked target
            // otherwise.
            if (!dirty && shareReady && mode == SaveMode.SHARE_SAVE) {
                // already saved and unchanged, share the existing file
                if (sharePopup != null && sharePopup.isShowing()) {
                    try {
                        sharePopup.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (ShareTargets.getAllShareTargets().size() == 0) {
                    shareFile(savedPath);
                } else {
                    shareToTarget();
                }
                dirty = false;
            } else {
                // Otherwise saving is set, the decoration snapshot is blended on top through
                // decorFilter, and the frame arrives through the preview callback set here and
                // goes to saveBitmapToFile.
                saving = true;
                Bitmap decorBitmap = captureDecoratedBitmap();
                if (decorBitmap != null) {
                    jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter decorate = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
                    decorate.a(decorBitmap);
                    renderer.addFilter(decorate);
                    decorFilter = decorate;
                }
                renderer.setPreviewCallback(new CameraRenderer.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        saveBitmapToFile(bitmap, mode);
                    }
                });
                gpuView.a();
            }
        }
    }

    private String getPrefix() {
        return "";
    }

    /**
     * File names are "master_" plus a 17-digit yyyyMMddHHmmssSSS time and ".jpg", written to the
     * camera folder. When the task reports back, the decoration filter is removed and the toolbar
     * restored, and saving and dirty are cleared and shareReady set, whether the save worked or
     * not.
     */
    private void saveBitmapToFile(final Bitmap bitmap, final SaveMode mode) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String fileName = "master_" + getPrefix() + simpleDateFormat.format(new Date()) + ".jpg";
        String cameraPath = StoragePaths.getCameraPath();
        new SaveBitmapTask(getContext(), bitmap, cameraPath, fileName, new SaveBitmapTask.SaveCallback() {
            @Override
            public void onSaved(String path) {
                if (decorFilter != null) {
                    renderer.removeFilter(decorFilter);
                    decorFilter = null;
                    gpuView.a();
                }
                resetToolbarAlpha();
                saving = false;
                dirty = false;
                shareReady = true;
                // An empty path means the save failed; the toast differs and nothing else happens.
                if (TextUtils.isEmpty(path)) {
                    showToast("保存到相册失败");
                } else {
                    showToast("成功保存到相册");
                    // A crop save keeps a copy before the rendered frame is recycled.
                    if (mode == SaveMode.CROP_SAVE) {
                        currentBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    deleteSourceFile(picturePath);
                    savedPath = path;
                    // After a successful save, a normal save may show the rating guide, a crop
                    // save opens the crop tool, and a share save dismisses the dialog and shares
                    // the new file.
                    if (!isRecycledAndExit()) {
                        if (mode == SaveMode.NORMAL_SAVE) {
                            showGuide();
                        } else if (mode == SaveMode.CROP_SAVE) {
                            openCropFragment();
                        } else {
                            if (sharePopup != null && sharePopup.isShowing()) {
                                try {
                                    sharePopup.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (ShareTargets.getAllShareTargets().size() == 0) {
                                shareFile(savedPath);
                            } else {
                                shareToTarget();
                            }
                        }
                    }
                    ConfigStore.setHasSaveShare(true);
                    reportSaveMode(mode);
                }
            }
        }, true).execute();
    }

    /**
     * Save type is 3 for a share save and 2 otherwise. Beauty levels are sent as whole
     * percentages, truncated, so 0.6 becomes 60. Text and static sticker use 2 for present and 1
     * for absent, and the sign id is empty when watermarks are hidden.
     */
    private void reportSaveMode(SaveMode mode) {
        int saveType = mode == SaveMode.SHARE_SAVE ? 3 : 2;
        if (currentRecord != null && stickerFragment != null) {
            effectParams.stickerId = stickerFragment.getCurrentName();
        }
        if (stickerFragment != null) {
            effectParams.filter = FilterRegistry.getFilterName(filterFragment.getSelectedPosition());
        }
        effectParams.text = decorateTextView.hasText() ? 2 : 1;
        effectParams.staticSticker = !decorateTextView.hasSticker() ? 1 : 2;
        effectParams.signId = WatermarkUtil.isWatermarkHidden(getContext()) ? "" : watermarkView.getWatermarkName();
        effectParams.faceLift = (int) (renderer.getThinFace() * 100.0F);
        effectParams.beauty = (int) (renderer.getBeauty() * 100.0F);
        effectParams.eye = (int) (renderer.getBigEye() * 100.0F);
        effectParams.pouch = (int) (renderer.getRemovePouch() * 100.0F);
        effectParams.bridge = (int) (renderer.getTopNose() * 100.0F);
        effectParams.nose = (int) (renderer.getThinNose() * 100.0F);
        effectParams.blusher = (int) (renderer.getBlusher() * 100.0F);
        effectParams.lightEye = (int) (renderer.getLightEye() * 100.0F);
        effectParams.whiteTooth = (int) (renderer.getWhiteTooth() * 100.0F);
        effectParams.lipstick = (int) (renderer.getLipStick() * 100.0F);
        SpecialEffectsEvent.reportSpecialEffects(3, saveType, effectParams);
    }

    /**
     * Makes every toolbar button fully opaque, enabled and clickable again after a save.
     */
    private void resetToolbarAlpha() {
        shareText.setAlpha(1.0f);
        shareText.setEnabled(true);
        shareText.setClickable(true);
        textBtn.setAlpha(1.0f);
        textBtn.setEnabled(true);
        textBtn.setClickable(true);
        textText.setAlpha(1.0f);
        textText.setEnabled(true);
        textText.setClickable(true);
        pasterBtn.setAlpha(1.0f);
        pasterBtn.setEnabled(true);
        pasterBtn.setClickable(true);
        pasterText.setAlpha(1.0f);
        pasterText.setEnabled(true);
        pasterText.setClickable(true);
        filterBtn.setAlpha(1.0f);
        filterBtn.setEnabled(true);
        filterBtn.setClickable(true);
        filterText.setAlpha(1.0f);
        filterText.setEnabled(true);
        filterText.setClickable(true);
        cropText.setAlpha(1.0f);
        cropText.setEnabled(true);
        cropText.setClickable(true);
        cropBtn.setAlpha(1.0f);
        cropBtn.setEnabled(true);
        cropBtn.setClickable(true);
        paintText.setAlpha(1.0f);
        paintText.setEnabled(true);
        paintText.setClickable(true);
        paintBtn.setAlpha(1.0f);
        paintBtn.setEnabled(true);
        paintBtn.setClickable(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request 1 is the static-sticker picker; a sticker is added only when both
                // groupId and id are present, and its name is kept for the report.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    int groupId = data.getIntExtra("groupId", -1);
                    int id = data.getIntExtra("id", -1);
                    if (groupId != -1 && id != -1) {
                        effectParams.staticStickerId = data.getStringExtra("name");
                        decorateTextView.addSticker(StaticMappingConfig.getInstance().loadItemBitmap(getContext(), groupId, id));
                        dirty = true;
                    }
                }
                break;
            case 16:
                // Request 16 is the paint editor; its result bitmap is taken from
                // UndoRedoBitmapStore and becomes the new picture.
                if (getActivity() != null && resultCode == Activity.RESULT_OK && data != null) {
                    Bitmap redoBitmap = UndoRedoBitmapStore.takeRedoBitmap();
                    if (redoBitmap != null) {
                        setEditBitmap(redoBitmap);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Built once with three columns. Picking a target stores its type, commits text and saves; the
     * share itself happens after the save or from savedPath.
     */
    private void showShareDialog(Context context) {
        if (sharePopup == null) {
            sharePopup = new ShareDialog(context);
            sharePopup.setColumns(3);
            sharePopup.setShareTargets(ShareTargets.getAllShareTargets());
            sharePopup.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTargets.ShareTarget target) {
                    if (target != null) {
                        shareIndex = target.targetType;
                        if (decorateTextView != null) {
                            decorateTextView.finishEditing();
                        }
                        doSave(SaveMode.SHARE_SAVE);
                    }
                }
            });
        }
        sharePopup.show();
    }

    /**
     * Each target type calls its helper with a file URI and reports its own share id; type 5 only
     * launches the app and, when config allows, opens a guide 600 ms later.
     */
    private void shareToTarget() {
        String filePath = "file://" + savedPath;
        switch (shareIndex) {
            case 1:
                reportShare(2);
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), filePath);
                break;
            case 2:
                reportShare(6);
                WeiboShareHelper.shareImageToWeibo(getActivity(), filePath);
                break;
            case 3:
                reportShare(4);
                QqShareHelper.shareImageToQq(getActivity(), filePath);
                break;
            case 4:
                reportShare(3);
                WeChatShareHelper.shareImageToWeChatTimeline(getActivity(), filePath);
                break;
            case 5:
                reportShare(5);
                QqShareHelper.launchQq(getActivity());
                if (ConfigStore.isShowGuidePictureQqZone()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuideShareActivity.startGuide(getActivity(), 3, false);
                        }
                    }, 600L);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the saved file through the system chooser as a JPEG stream with a file URI; the
     * new-task flag is set on the send intent.
     */
    private void shareFile(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        startActivity(Intent.createChooser(shareIntent, "来自Master相机"));
    }

    /**
     * Source 3 is reported as 1.
     */
    private void reportShare(int shareItem) {
        new ShareEvent().reportShare(1, shareItem, fromType == 3 ? 1 : fromType);
    }

    /**
     * Starts the frame animation shown while skin beauty runs.
     */
    private void showLoadingAnim() {
        AnimationDrawable loadingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading);
        loadingImage.setImageDrawable(loadingDrawable);
        loadingImage.setVisibility(View.VISIBLE);
        loadingDrawable.start();
    }

    private void hideLoadingAnim(boolean animated) {
        ((AnimationDrawable) loadingImage.getDrawable()).stop();
        loadingImage.setImageDrawable(null);
        loadingImage.setVisibility(View.GONE);
        loadedImage.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(false);
        set.setDuration(300);
        // The flash grows from 0.1 to screen height divided by 50 dp; for example 1920 px over 150
        // px at density 3 gives 12.8.
        float scale = ScreenUtils.getScreenHeight(getContext()) * 1.0F / DensityUtil2.dp(50.0F);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.1F, scale, 0.1F, scale, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(300);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5F, 0.0F);
        alphaAnimation.setInterpolator(new AccelerateInterpolator(0.5F));
        alphaAnimation.setDuration(300);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadedImage.setVisibility(View.GONE);
                watermarkView.applyOrientation(pictureInfo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loadedImage.startAnimation(set);
    }

    /**
     * onTop styles the top buttons and light styles the bottom buttons. light also picks gray
     * panel backgrounds and white text; otherwise backgrounds are translucent black, or
     * transparent once the watermark toolbar exists, and text is half-alpha white.
     */
    private void setToolbarVisible(boolean onTop, boolean light) {
        if (onTop) {
            ViewStyleUtils.setLightStyleByView(rootView, topButtonIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, topButtonIds, false);
        }
        if (light) {
            ViewStyleUtils.setLightStyleByView(rootView, bottomButtonIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, bottomButtonIds, false);
        }
        int color;
        if (light) {
            color = getResources().getColor(R.color.bottom_bar_background_gray);
        } else {
            color = getResources().getColor(R.color.black_translucence);
        }
        if (watermarkToolbar != null) {
            if (light) {
                color = getResources().getColor(R.color.bottom_bar_background_gray);
            } else {
                color = getResources().getColor(R.color.transparent);
            }
            watermarkToolbar.setBackgroundColor(color);
        }
        if (stickerFragment != null) {
            stickerFragment.setBackgroundColor(color);
        }
        int textColor;
        if (light) {
            textColor = getResources().getColor(R.color.white);
        } else {
            textColor = getResources().getColor(R.color.half_alpha_white);
        }
        if (filterFragment != null) {
            filterFragment.setFilterBackgroundColor(textColor);
        }
        if (beautyFragment != null) {
            beautyFragment.setContainerColor(textColor);
        }
    }

    public void setListener(PicEditListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the picture as mutable, runs skin beauty on it off the main thread, then, unless the
     * fragment has exited, marks beauty as applied on the effect filter and passes the result to
     * gpuView.a with true.
     */
    @SuppressLint("StaticFieldLeak")
    private void applySkinBeauty(final Bitmap origBitmap, final float level, final boolean showLoading) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return processInBackground();
            }

            @Override
            protected void onPostExecute(Object o) {
                applyResult((Bitmap) o);
            }

            @Override
            protected void onPreExecute() {
                if (showLoading) {
                    showLoadingAnim();
                }
                super.onPreExecute();
            }

            protected Bitmap processInBackground(Void... params) {
                Bitmap bitmap = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
                BeautyProcessor.skinBeauty(bitmap, level);
                return bitmap;
            }

            protected void applyResult(Bitmap bitmap) {
                if (!isRecycledAndExit()) {
                    renderer.getEffectFilter().setBeautyApplied(true);
                    gpuView.a(bitmap, true);
                    if (showLoading) {
                        hideLoadingAnim(false);
                    }
                    super.onPostExecute(bitmap);
                }
            }
        }.execute();
    }

    private boolean isAutoBeautyEnabled() {
        return ConfigStore.isBeautyEnabled();
    }

    // Renders the picture together with its decorations and passes the result to the callback on the main thread.
    private void captureAndCallback(final BitmapCallback callback) {
        // The watermark view is hidden before the snapshot and shown again only after the frame
        // has been delivered on the main thread.
        final boolean resetWatermark;
        if (watermarkView.getVisibility() == View.VISIBLE) {
            watermarkView.setVisibility(View.GONE);
            resetWatermark = true;
        } else {
            resetWatermark = false;
        }
        Bitmap decorBitmap = captureDecoratedBitmap();
        if (decorBitmap != null) {
            snapshotFilter = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
            snapshotFilter.a(decorBitmap);
            renderer.addFilter(snapshotFilter);
        }
        renderer.setPreviewCallback(new CameraRenderer.BitmapCallback() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (snapshotFilter != null) {
                            renderer.removeFilter(snapshotFilter);
                            snapshotFilter = null;
                        }
                        if (resetWatermark) {
                            watermarkView.setVisibility(View.VISIBLE);
                        }
                        if (callback != null) {
                            callback.onBitmap(bitmap);
                        }
                    }
                });
            }
        });
        gpuView.a();
    }

    /**
     * Clears text, removes the applied dynamic sticker from the panel and forgets it, drops the
     * black corner, selects filter 0 and resets beauty levels; used whenever a new base picture
     * replaces the old one.
     */
    private void resetFilterState() {
        decorateTextView.clear();
        if (stickerFragment != null && currentRecord != null) {
            stickerFragment.removeItem(currentRecord);
            currentRecord = null;
        }
        if (cornerFilter != null) {
            renderer.removeFilter(cornerFilter);
            cornerFilter = null;
            filterFragment.setBlackCornerSelected(false);
        }
        filterFragment.selectFilter(0, true, false, false);
        beautyFragment.resetBeauty();
    }

    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Holds the fragment weakly; messages that arrive after the fragment is gone are dropped.
     */
    static class EditHandler extends Handler {
        WeakReference<PicEditFragment> wr;

        EditHandler(PicEditFragment fragment) {
            wr = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PicEditFragment fragment = wr.get();
            if (fragment != null) {
                switch (msg.what) {
                    case FACE_DETECTED:
                        fragment.handleFaceCount(msg.arg1);
                        break;
                    case VIDEO_FILTER_CLEAR:
                        BitmapCache.getInstance().clear();
                        break;
                    case FACE_DETECT_FINISHED:
                        fragment.hideLoading();
                        if (msg.obj instanceof Bitmap) {
                            fragment.showSwappedBitmap((Bitmap) msg.obj);
                            break;
                        }
                        sendEmptyMessage(SHOW_NO_FACE_TIP);
                        break;
                    case SHOW_NO_FACE_TIP:
                        fragment.noFaceStub.setVisibility(View.VISIBLE);
                        postDelayed(fragment.noFaceHideRunnable, 1500L);
                        break;
                    case HIDE_GUIDE_GESTURE:
                        if (fragment.swapHintStub != null) {
                            fragment.swapHintStub.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Host callbacks: first layout ready, and the editor has closed itself.
     */
    public interface PicEditListener {
        void onLayoutReady();

        void onExit();
    }

    public enum SaveMode {
        NORMAL_SAVE,
        SHARE_SAVE,
        CROP_SAVE
    }

    /**
     * Receives events from the sticker panel and turns them into renderer and UI changes.
     */
    private class StickerCallbacks implements MappingCallback {
        @Override
        public void onItemPreview(StickerInfo info, Sticker sticker) {
            // Items not matching the normal-picture filter show the not-available hint.
            boolean isNormal = MaterialUtil.matchesFilter(info, "normal_pic");
            if (!isNormal) {
                mappingHintStub.setVisibility(View.VISIBLE);
            } else {
                mappingHintStub.setVisibility(View.GONE);
            }
            // Static-picture stickers are previewed; any other item, or a null item, clears the
            // dynamic effect in the else branch.
            if (info != null && !MaterialUtil.isDynamicMaterial(info) && isNormal) {
                renderer.removeFilters(extraFilters);
                beautyFragment.showMappingTip();
                stickerAutoHide = false;
                // Face templates stop the render loop and run the face swap; other stickers reload
                // the original picture first when the last one was a face template, then apply the
                // effect and show the confirm button.
                if (FaceUtils.isFaceTemplate(sticker)) {
                    if (imageRenderer != null) {
                        imageRenderer.setForceRender(false);
                        imageRenderer.stop();
                    }
                    confirmBtn.setVisibility(View.GONE);
                    applyEffectLoading(info, sticker);
                    resetEffectState();
                } else {
                    if (FaceUtils.isFaceTemplate(lastEffect)) {
                        applyEffectFromFile(info, sticker);
                        resetEffectState();
                    }
                    applyEffect(info, sticker);
                    mappingName = info.getName();
                    if (!FaceUtils.isFaceTemplate(lastEffect) && imageRenderer != null && imageRenderer.isStopped()) {
                        imageRenderer.start();
                    }
                    confirmBtn.setVisibility(View.VISIBLE);
                    new EditPagePicReport().reportEditPicAction((byte) 1, (byte) 1, (byte) 15);
                    if (!isStickerPanelShown()) {
                        shareSaveGroup.setVisibility(View.VISIBLE);
                    }
                }
                lastEffect = sticker;
            } else {
                // Clearing restores the unswapped picture if needed, turns overlays off, forgets
                // the sticker, restores the user's beauty levels and restarts the loop with the
                // self-stop re-armed.
                if (FaceUtils.isFaceTemplate(lastEffect)) {
                    applyEffectFromFile(info, sticker);
                }
                lastEffect = sticker;
                renderer.setOverlaysEnabled(false);
                specialGroup = false;
                currentEffect = null;
                currentRecord = null;
                stickerAutoHide = true;
                resetEffectState();
                restoreBeautyLevels();
                beautyFragment.showSlider();
                if (imageRenderer != null) {
                    hintScheduled = false;
                    if (imageRenderer.isStopped()) {
                        imageRenderer.start();
                    }
                }
                if (stickerPanel.getVisibility() == View.VISIBLE) {
                    confirmBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void setGridScale(float scale) {
            if (effectController != null) {
                effectController.setIntensity(scale);
            }
        }

        /**
         * Closes the sticker panel unless the blocking overlay is up.
         */
        @Override
        public void clearSelection() {
            if (loadingParent == null || loadingParent.getVisibility() != View.VISIBLE) {
                hideStickerPanel();
            }
        }

        /**
         * The lead tip appears for remote items while hints are on and it has been shown fewer
         * than 3 times; turning hints off hides it.
         */
        @Override
        public void setEditMode(boolean hintEnabled, boolean local) {
            PicEditFragment.this.hintEnabled = hintEnabled;
            if (StickerGuideCounter.getGuideShowCount() < 3 && hintEnabled && !local) {
                showStickerLeadTip();
            } else if (!hintEnabled) {
                stickerLeadText.setVisibility(View.GONE);
            }
        }

        /**
         * The item's new status is passed to the effect group as a face index.
         */
        @Override
        public void onItemStatusChanged(StickerInfo info, int newStatus) {
            if (effectController != null) {
                effectController.setFaceIndex(newStatus);
            }
        }

        @Override
        public void reportMapping(String text, String defaultText, int maxLength, int maxLines) {
            showMappingInput(text, defaultText, maxLength, maxLines);
        }

        /**
         * Applies loaded mapping text only when an effect is applied and the panel has mapping
         * data, and remembers it for the back key.
         */
        @Override
        public void onGroupLoaded(String text) {
            if (effectController != null && stickerFragment.hasMappingData()) {
                effectController.setText(text);
                currentMapping = text;
            }
        }
    }

    /**
     * Loads the sticker's target faces and the original picture file off the main thread and hands
     * them to a single-face swapper; success or failure is posted to the handler as
     * FACE_DETECT_FINISHED.
     */
    private class FaceDetectTask implements Runnable {
        private String[] paths;
        private boolean running;
        private Bitmap source;
        private boolean recycleSource;
        private AbstractFaceSwapper swapper = new SingleFaceSwapper(jp.co.cyberagent.app.context.AppContextHolder.context,
                new AbstractFaceSwapper.Callback() {
            // Recycles the source only when setSource asked for it; applyFaceImages passes false,
            // so currentBitmap is never recycled here.
            private void recycleSourceBitmap() {
                if (recycleSource && source != null && !source.isRecycled()) {
                    source.recycle();
                    source = null;
                }
            }

            @Override
            public void onFrame(Bitmap bitmap, FaceLandmarks landmarks) {
                recycleSourceBitmap();
                handler.obtainMessage(FACE_DETECT_FINISHED, bitmap).sendToTarget();
                // running is cleared on both outcomes so the next face-template pick can queue the
                // task again.
                running = false;
                Logger.info("onFinish: result is null=" + (bitmap == null));
            }

            @Override
            public void onFailed(int code) {
                recycleSourceBitmap();
                handler.sendEmptyMessage(FACE_DETECT_FINISHED);
                running = false;
                Logger.info("onDetectFaild: " + code);
            }
        }, 5);

        void setPaths(String... paths) {
            this.paths = paths;
        }

        public FaceDetectTask() {
        }

        public void setSource(Bitmap source, boolean recycle) {
            this.source = source;
            recycleSource = recycle;
        }

        public Bitmap getSource() {
            return source;
        }

        @Override
        public void run() {
            // Needs at least two target paths, since the first two are passed to the swapper; with
            // no paths the task does nothing and running stays false.
            if (paths != null && paths.length != 0) {
                running = true;
                Bitmap[] targets = new Bitmap[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    targets[i] = ImageUtil.loadFixedBitmap(paths[i]);
                }
                swapper.setImages(ImageUtil.loadFixedBitmap(picturePath), targets[0], targets[1]);
            }
        }
    }
}
