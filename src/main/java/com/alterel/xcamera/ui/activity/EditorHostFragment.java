/*
 * Hosts the photo editing screen: it takes a bitmap from WatermarkCache, shows it through a
 * GPU-rendered preview, and lets the user apply filters, a black-corner filter, text and stickers,
 * a watermark, paint and crop edits before saving or sharing. Each edit either replaces editBitmap
 * or changes the renderer's filter chain, and sets dirty, which resetSaveButton and startSave use
 * to decide whether a new render and write are needed. Saving blends the decorate layer in as a
 * filter, takes one frame through the renderer's preview callback and writes it with
 * SaveBitmapTask; paint and crop reuse that capture path through captureBitmap. Face swap runs
 * FaceSwapTask in the background and reports back through EditHandler, while auto-save waits on
 * its own thread for faceReady before posting a save to the main thread.
 */
package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.camera.core.BeautyProcessor;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.EditPagePicReport;
import com.alterel.xcamera.analytics.event.FilterClickReport;
import com.alterel.xcamera.analytics.event.RamUsageEvent;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.sticker.MixFaceConfig;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.BlackCornerFilter;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.mapping3.StaticMappingConfig;
import com.alterel.xcamera.paint.data.UndoRedoBitmapStore;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.crop.CropToolFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.DecorateTextView;
import com.alterel.xcamera.ui.view.SimpleTouchView;
import com.alterel.xcamera.ui.view.WatermarkView;
import com.alterel.xcamera.ui.widget.FilterNameText;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.MatrixImageView;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ImageCacheHelper;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.MarketScoreDialog;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.ViewStyleUtils;
import com.alterel.xcamera.util2.WatermarkUtil;
import com.cmcm.xcamera.faceswap.swap.AbstractFaceSwapper;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;
import com.cmcm.xcamera.faceswap.swap.SingleFaceSwapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.RenderMode;
import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Acts as the filter panel's listener and as the renderer callback whose a() records stage 4 and,
 * for fromType 3, fades out the placeholder and sets faceReady, so filter choices and the
 * face-ready signal all arrive through this one object.
 */
public class EditorHostFragment extends BaseFragment implements View.OnClickListener
        , FilterFragment.FilterListener, jp.co.cyberagent.android.gpuimage.GPUImageRenderer.b {
    /**
     * View ids restyled by setBarStyle according to its first flag.
     */
    private static int[] closeIds = {R.id.iv_pic_edit_close};
    /**
     * Bottom bar icon and label ids restyled by setBarStyle according to its second flag.
     */
    private static int[] bottomBarIds = {R.id.iv_pic_edit_tiezhi, R.id.iv_pic_edit_filter, R.id.iv_pic_edit_share
            , R.id.iv_pic_edit_paint, R.id.tv_pic_edit_tiezhi, R.id.tv_pic_edit_filter, R.id.tv_pic_edit_share
            , R.id.tv_pic_edit_paint};
    private static int[] stickerBarIds = {R.id.iv_pic_edit_tiezhi, R.id.iv_pic_edit_filter, R.id.iv_pic_edit_share
            , R.id.iv_pic_edit_sticker, R.id.tv_pic_edit_tiezhi, R.id.tv_pic_edit_filter, R.id.tv_pic_edit_share
            , R.id.tv_pic_edit_sticker};

    /**
     * Codes handled by EditHandler: 5 shows the swap hint stub and schedules 6, which hides it
     * 1500 ms later; onDestroy removes both so queued ones are dropped.
     */
    private static final int MSG_LOAD_FAILED = 5;
    private static final int MSG_LOAD_FAILED_TOAST_HIDE = 6;
    /**
     * Handler created on the thread running onCreateView that holds the fragment only weakly, so
     * queued and delayed messages do not keep it reachable; every message is dropped once the
     * fragment has been collected.
     */
    static class EditHandler extends Handler {
        WeakReference<EditorHostFragment> activityRef;

        EditHandler(EditorHostFragment h) {
            activityRef = new WeakReference<>(h);
        }

        @Override
        public void handleMessage(Message msg) {
            EditorHostFragment editor = activityRef.get();
            if (editor == null) {
                return;
            }

            switch (msg.what) {
                // FACE_SWAP_DONE carries the result Bitmap from onFrame, or no object from
                // onFailed; both hide the spinner, a non-bitmap becomes MSG_LOAD_FAILED, and
                // auto-save is started in either case when it is enabled.
                case FACE_SWAP_DONE:
                    editor.hideLoading();
                    if (msg.obj instanceof Bitmap) {
                        editor.applyFaceSwapResult((Bitmap) msg.obj);
                    } else {
                        sendEmptyMessage(MSG_LOAD_FAILED);
                    }
                    if (ConfigStore.isAutoSaveEnabled()) {
                        editor.startAutoSaveOnce();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    if (editor.swapHintStub != null) {
                        // Making a ViewStub visible inflates its layout the first time; the hint
                        // is hidden again 1500 ms later.
                        editor.swapHintStub.setVisibility(View.VISIBLE);
                        sendEmptyMessageDelayed(MSG_LOAD_FAILED_TOAST_HIDE, 1500);
                    }
                    break;
                case MSG_LOAD_FAILED_TOAST_HIDE:
                    if (editor.swapHintStub != null) {
                        editor.swapHintStub.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Sent by FaceSwapTask's swapper callbacks on both success and failure.
     */
    private static final int FACE_SWAP_DONE = 4;

    /**
     * Chooses what saveBitmap does after a successful write: NORMAL_SAVE may show the guide
     * dialog, SHARE_SAVE hands the file to a share target or the system chooser, CROP_SAVE keeps a
     * copy as editBitmap and reopens crop.
     */
    public enum SaveMode {
        NORMAL_SAVE, SHARE_SAVE, CROP_SAVE
    }

    /**
     * Created first in onCreateView; every later post, delay and face-swap result goes through it.
     */
    private EditHandler handler;

    /**
     * Chooses the load path in loadPicture and gates face swap: startFaceSwap and a() act only
     * when it is 3, and it defaults to 1 when the bundle lacks it.
     */
    private int fromType;
    private String picturePath;
    /**
     * Parcelable from the arguments carrying picture and preview sizes, the stored filter index
     * and zoom, sticker info, watermark and black-corner settings and the statistics object; saved
     * in onSaveInstanceState.
     */
    private PictureInfo pictureInfo;

    private int screenWidth;
    private int screenHeight;
    private FrameLayout filterFragmentLayout;
    private RelativeLayout topBarLayout;

    private TextView topTipText;
    private ImageView topSaveTipIcon;
    private LinearLayout topSavingLayout;
    private WatermarkView watermarkView;

    private AlphaBtn paintBtn;
    private TextView paintText;
    private LinearLayout paintLayout;

    private AlphaBtn closeBtn;
    private PicEditSaveButton saveButton;

    private AlphaBtn shareBtn;
    private AlphaBtn textBtn;
    private TextView textLabel;
    private LinearLayout textLayout;

    private AlphaBtn stickerBtn;
    private TextView stickerText;
    private LinearLayout stickerLayout;

    private AlphaBtn filterBtn;
    private TextView filterText;
    private LinearLayout filterLayout;

    private AlphaBtn cropBtn;
    private TextView cropText;
    private LinearLayout cropLayout;

    private SimpleTouchView touchView;
    private jp.co.cyberagent.android.gpuimage.GPUImageRenderer gpuImage;
    private GPUImageView gpuImageView;
    private WatermarkFragment watermarkFragment;
    private RelativeLayout watermarkController;
    private MarketScoreDialog guideHelper;

    private FilterFragment filterFragment;
    private int screenTop = 0;
    private RelativeLayout filterNameParent;
    private FilterNameText filterNameText;
    private TextView filterGroupText;
    /**
     * Bitmap currently being edited; replaced by crop, paint and face-swap results and recycled in
     * onDestroy.
     */
    private Bitmap editBitmap;
    /**
     * Set while openPaint waits for its captured frame, so repeated taps do not start a second
     * capture.
     */
    private boolean paintBusy = false;

    private View rootView;

    private CameraRenderer renderer;

    /**
     * Filters created for the current filter position; onPositionSelected removes exactly this set
     * from the renderer before adding the next one.
     */
    private List<GPUImageFilter> filterBitmaps = new ArrayList<>();
    /**
     * Position last chosen in the filter panel; reportSaveStats turns it into a filter name.
     */
    private int filterIndex = 0;
    /**
     * Non-null while the black-corner filter is in the renderer; toggleBlackCorner,
     * restoreBlackCorner and resetEdits keep the field and the renderer in step.
     */
    private BlackCornerFilter blackCornerFilter;
    private ObjectAnimator blackCornerAnimator;
    private TextView blackCornerToast;

    /**
     * Set only by a() when fromType is 3 and polled by waitForFaceReady from the auto-save thread.
     */
    private boolean faceReady = false;
    /**
     * Counts auto-save wait retries; it is never reset, so at most three retries happen over the
     * fragment's life.
     */
    private int retryCount = 0;
    private ImageView loadingImage;
    /**
     * Small preview of the loaded picture made in loadPicture and handed to the filter panel once
     * its layout is ready.
     */
    private Bitmap thumbnail;

    private ShareDialog shareDialog;
    /**
     * Lets startAutoSaveOnce start at most one auto-save thread from face-swap completions.
     */
    private boolean firstRun = true;
    private int mode = 0;
    private boolean pending = false;
    private boolean saving = false;
    private String pendingTip = "";
    private String pendingTitle = "";
    private boolean layoutReady = false;
    private boolean restored = false;

    /**
     * Restores saved fields here, but readArguments in onViewCreated runs afterwards and
     * overwrites them whenever an arguments bundle exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new EditHandler(this);
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString("extra_picture_path");
            tmpWidth = savedInstanceState.getInt("extra_tmp_picture_width");
            tmpHeight = savedInstanceState.getInt("extra_tmp_picture_height");
            deletePicture = savedInstanceState.getBoolean("extra_delete_picture", false);
            fromType = savedInstanceState.getInt("extra_from_type", 1);
            pictureInfo = (PictureInfo) savedInstanceState.getParcelable("extra_picture_info");
        }
        rootView = inflater.inflate(R.layout.fragment_picture_editor, null);
        BeautyProcessor.release();
        return rootView;
    }

    public Bitmap getEditBitmap() {
        return editBitmap;
    }

    /**
     * Compares the display's usable bottom edge with the real screen height; when they differ, for
     * example 2214 against 2340 pixels with a system bar taking space, the bottom button group's
     * margin shrinks by 10dp and its padding is cleared.
     */
    private void adjustBottomMargin() {
        Rect r = new Rect();
        getActivity().getWindowManager().getDefaultDisplay().getRectSize(r);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int mNavigationBarHeight = dm.heightPixels;
        if(r.bottom != mNavigationBarHeight){
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomBtnGroup.getLayoutParams();
            param.bottomMargin -= DensityUtil2.dipToPx(getActivity(),10);
            bottomBtnGroup.setPadding(0,0,0,0);
        }
    }

    /**
     * Creates and adds the filter panel only once; commitAllowingStateLoss lets the add go through
     * even after state may have been saved. The panel reports back through this fragment's
     * FilterListener methods and through FilterCallback.
     */
    private void ensureFilterFragment() {
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
            filterFragment.setListener(this);
            filterFragment.setLayoutCallback(new FilterCallback());

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.editpage_filter_fragment_layout, filterFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Runs the setup that needs the filter panel's views: seeds its items with the thumbnail,
     * reapplies the stored zoom and filter, restores the black corner and restyles the bars.
     * Skipped once the fragment is released, since each step touches the renderer or views.
     */
    class FilterCallback implements FilterFragment.LayoutCallback {
        @Override
        public void onLayoutReady() {
            if(!isReleased()) {
                if (filterFragment != null) {
                    filterFragment.setupFilterItems(thumbnail);
                }
                applyPictureFilter();
                restoreBlackCorner();
                setBarStyle(PaintFlags.isUndoEnabled(), PaintFlags.isRedoEnabled());
            }
        }

        @Override
        public void onHidden() {

        }
    }

    /**
     * Slides the filter panel up from below by its measured height over 100 ms. Bottom buttons are
     * hidden as the slide starts, and the selected filter is centred 100 ms later so the list
     * scrolls while the panel moves in.
     */
    private void showFilterPanel() {
        ensureFilterFragment();
        filterFragmentLayout.setVisibility(View.VISIBLE);
        // Measured with unconstrained specs so the panel starts exactly one panel-height below its
        // final place.
        int height = measureView(filterFragmentLayout)[1];
        AnimationUtil.animateProperty(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                hideBottomButtons();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterFragment.centerItem(filterFragment.getSelectedPosition(), true);
                    }
                },100);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterFragmentLayout.clearAnimation();
            }
        }, 100, filterFragmentLayout, "translationY", height, 0);
    }


    private LinearLayout bottomBtnGroup;
    private LinearLayout rightButtonContainer;

    /**
     * Slides the panel down by its current height; at the end it hides the panel, brings back the
     * bottom buttons, shows the watermark 100 ms later when enabled, reports the filter choice and
     * tells the panel it is hidden.
     */
    private void hideFilterPanel() {
        if (filterFragmentLayout == null || filterFragmentLayout.getVisibility() == View.VISIBLE) {
            AnimationUtil.animateProperty(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterFragmentLayout.clearAnimation();
                    filterFragmentLayout.setVisibility(View.GONE);
                    showBottomButtons();
                    if (isWatermarkEnabled()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                watermarkView.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                    reportFilterClick();
                    filterFragment.hide();
                }
            }, 100, filterFragmentLayout, "translationY", filterFragmentLayout.getHeight());

        }
    }

    /**
     * Fills the shared FilterClickReport fields before report(): switchValue is 1 when a filter is
     * applied and 2 otherwise, and switch1Value is 1 when the filter changed and 2 otherwise.
     */
    private void reportFilterClick() {
        FilterClickReport.source = 2;
        FilterClickReport.switchValue = (filterFragment.isFilterApplied() ? 1 : 2);
        FilterClickReport.filterName = filterFragment.getSelectedFilterName();
        FilterClickReport.tabName = filterFragment.getCurrentTag();
        FilterClickReport.switch1Value = !filterFragment.isFilterChanged() ? 2 : 1;
        FilterClickReport.report();
    }

    /**
     * Statistics object taken from pictureInfo in readArguments; crop, brush, black-corner and
     * sticker edits write into it and reportSaveStats sends it, so it must be set before any edit.
     */
    private SpecialEffectsEvent.EffectParams statsData;


    /**
     * Returns the application-wide context from AppContextHolder rather than the host activity, so
     * these calls do not depend on the fragment being attached.
     */
    @Override
    public Context getContext() {
        return jp.co.cyberagent.app.context.AppContextHolder.context;
    }

    /**
     * Receives the single frame captured by captureBitmap, delivered through the handler.
     */
    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    private View findView(int titleBar) {
        return rootView.findViewById(titleBar);
    }

    //FaceSwap
    private ViewStub swapHintStub;
    private DecorateTextView decorateText;
    /**
     * Time of the last sticker-button tap, used for the one-second debounce in onClick.
     */
    private long lastClickTime = 0;
    private ImageView tmpImageView;
    private MatrixImageView tmpMatrixImageView;

    /**
     * Set while openCrop waits for its captured frame, so repeated taps do nothing.
     */
    private boolean cropping = false;

    /**
     * Loading overlay; while visible, onClick ignores taps and onBackPressed consumes Back.
     */
    private View loadingParent;
    private View loadingView;


    /**
     * Closes at once when there are no arguments. Otherwise the order matters: views and the GPU
     * view are bound before loadPicture, which reads tmpImageView, topBarLayout and gpuImage, and
     * initListeners needs the views bound by initViews and initPreviewViews.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!readArguments()) {
            close();
        } else {
            filterFragmentLayout = (FrameLayout) findView(R.id.editpage_filter_fragment_layout);
            ensureFilterFragment();
            initViews();
            initDecorateText();
            initPreviewViews();
            initListeners();
            initGpuImage();
            loadPicture(true);
            initGuideHelper();

            // Auto-save starts here only for fromType 1 or 3 when the sticker has no face config;
            // with a face config, startAutoSaveOnce starts it after the swap result arrives
            // instead.
            if (ConfigStore.isAutoSaveEnabled() && (fromType == 1 || fromType == 3)) {
                if (!FaceUtils.hasFaceConfig(ConfigUtils.loadSticker(pictureInfo.getStickerInfo()))) {
                    new SaveWaitThread().start();
                }
            }
            // Reports memory use one second after setup.
            ImageCacheHelper.runInBackgroundDelayed(new Runnable() {
                @Override
                public void run() {
                    RamUsageEvent.reportCurrentRam((byte) 4);
                }
            }, 1000L);
            adjustBottomMargin();
        }
    }

    /**
     * Created lazily by startFaceSwap or loadFaceImages and then reused, so its running flag and
     * base bitmap carry across calls.
     */
    private FaceSwapTask faceSwapTask;

    /**
     * Runs only for fromType 3 with sticker info. The base bitmap is set from ImageUtil.fitBitmap
     * on editBitmap before the face config check, and only stickers with a face config go on to
     * load target images.
     */
    private void startFaceSwap() {
        if (fromType != 3) {
            return;
        }
        if (pictureInfo.getStickerInfo() == null) {
            return;
        }

        Sticker sticker = ConfigUtils.loadSticker(pictureInfo.getStickerInfo());
        if (faceSwapTask == null) {
            faceSwapTask = new FaceSwapTask();
        }
        if (editBitmap != null) {
            faceSwapTask.setBaseBitmap(ImageUtil.fitBitmap(editBitmap), false);
        }
        if (FaceUtils.hasFaceConfig(sticker)) {
            onFaceDetected(pictureInfo.getStickerInfo(), sticker);
        }
    }

    /**
     * Background job that loads the target face images and passes them with the base bitmap to a
     * SingleFaceSwapper; the swapper's callbacks send FACE_SWAP_DONE to the fragment's handler and
     * clear running.
     */
    private class FaceSwapTask implements Runnable {
        /**
         * True from the start of run until a swapper callback fires; loadFaceImages does not
         * schedule another run while it is set.
         */
        private boolean running;
        private String[] imagePaths;
        private Bitmap baseBitmap;
        /**
         * Whether releaseBase may recycle baseBitmap; both callers in this class pass false, so
         * the base stays with the fragment.
         */
        private boolean recycleBase;

        private AbstractFaceSwapper faceSwapper = new SingleFaceSwapper(jp.co.cyberagent.app.context.AppContextHolder.context, new AbstractFaceSwapper.Callback() {
            // Frees the base only when this task was given ownership of it, and nulls it so it is
            // not recycled twice.
            private void releaseBase(){
                if(recycleBase && baseBitmap != null && !baseBitmap.isRecycled()){
                    baseBitmap.recycle();
                    baseBitmap = null;
                }
            }
            @Override
            public void onFrame(Bitmap result, FaceLandmarks landmarks) {
                releaseBase();
                // The result travels as the message object; a null result fails EditHandler's
                // instanceof check and takes the failure branch.
                EditorHostFragment.this.handler.obtainMessage(FACE_SWAP_DONE, result).sendToTarget();
                running = false;
                Logger.log("onFinish: result is null=" + (result == null));
            }

            @Override
            public void onFailed(int type) {
                releaseBase();
                // No object is attached, so EditHandler takes its failure branch.
                EditorHostFragment.this.handler.sendEmptyMessage(FACE_SWAP_DONE);
                running = false;
                Logger.log("onDetectFaild: " + type);
            }
        }, 5);

        public FaceSwapTask() {
        }

        public void setBaseBitmap(Bitmap bmp, boolean recycle) {
            this.baseBitmap = bmp;
            this.recycleBase = recycle;
        }

        public Bitmap getBaseBitmap() {
            return baseBitmap;
        }

        void setImagePaths(String... imagePaths) {
            this.imagePaths = imagePaths;
        }

        /**
         * Returns without setting running when no paths are set. Images load one by one on the
         * calling thread, and the swapper receives the base plus the first two, so the targets
         * list needs at least two entries.
         */
        @Override
        public void run() {
            if (imagePaths == null || imagePaths.length == 0) {
                return;
            }

            running = true;
            Bitmap[] bitmaps = new Bitmap[imagePaths.length];
            for (int i = 0; i < imagePaths.length; i++) {
                bitmaps[i] = ImageUtil.loadFixedBitmap(imagePaths[i]);
            }
            faceSwapper.setImages(baseBitmap, bitmaps[0], bitmaps[1]);
        }
    }

    /**
     * Turns each target name into a path under the sticker's local folder, for example folder /s
     * and name a.png give /s/a.png, then schedules the task in the background unless a run is in
     * progress. The base is filled from editBitmap only when startFaceSwap has not set one.
     */
    private void loadFaceImages(MixFaceConfig config, String dir) {
        String[] paths = config.getTargets();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            paths[i] = dir + File.separator + path;
        }

        if (faceSwapTask == null) {
            faceSwapTask = new FaceSwapTask();
        }
        if (faceSwapTask.getBaseBitmap() == null) {
            faceSwapTask.setBaseBitmap(editBitmap, false);
        }
        faceSwapTask.setImagePaths(paths);
        if (!faceSwapTask.running) {
            ImageCacheHelper.runInBackground(faceSwapTask);
        }
    }

    /**
     * Shows the loading overlay and attaches a 1500 ms linear spin around the view's centre that
     * repeats until hideLoading clears it.
     */
    private void showLoading() {
        if (loadingParent != null) {
            loadingParent.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f
                    , Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin = new LinearInterpolator();
            anim.setInterpolator(lin);
            anim.setDuration(1500);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setFillAfter(false);
            loadingView.setAnimation(anim);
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
     * Shows the spinner first; EditHandler hides it when FACE_SWAP_DONE arrives.
     */
    private void onFaceDetected(StickerInfo stickerInfo, Sticker sticker) {
        showLoading();

        loadFaceImages(sticker.getMixFace(), stickerInfo.getLocalPath());
    }

    /**
     * Rejects pictures whose long side exceeds 16/4.5, about 3.56, times the short side: 3000x1000
     * gives 3.0 and passes, 4000x1000 gives 4.0 and fails. A square picture takes the second
     * branch with ratio 1.
     */
    private boolean isRatioSupported(float width, float height) {
        if (width > height) {
            //宽图
            return !(width / height > 16.0f / 4.5f);
        } else {
            //长图
            return !(height / width > 16.0f / 4.5f);
        }
    }

    /**
     * Creates the guide dialog helper once; showGuideIfNeeded and dismissGuide use it without a
     * null check.
     */
    private void initGuideHelper() {
        if (guideHelper == null) {
            guideHelper = new MarketScoreDialog();
        }
    }


    /**
     * Builds the CameraRenderer that holds the filter chain, installs it on the GPUImageView and
     * passes this fragment, which implements GPUImageRenderer.b, to the renderer. filterIndex
     * starts from the picture's stored index.
     */
    private void initGpuImage() {
        filterIndex = pictureInfo.getFilterIndex();

        renderer = new CameraRenderer(RenderMode.DEFAULT);
        gpuImageView = (GPUImageView) findView(R.id.gpuimage);
        gpuImageView.setFilter(renderer);
        gpuImage = gpuImageView.getGPUImage().d();
        gpuImage.b(255, 255, 255);
        gpuImage.a(this);
    }

    /**
     * Replaces editBitmap with a copy of the cropped bitmap and recycles the input, so callers
     * must not use it afterwards. resetEdits then drops text, stickers, black corner, filter and
     * zoom before the new bitmap is shown.
     */
    public void onCropResult(Bitmap bitmap) {
        int scaledWidth = 640;
        // Marks the crop statistic when width and height, joined as digit strings, differ from the
        // current bitmap's.
        if (!("" + bitmap.getWidth() + bitmap.getHeight()).equalsIgnoreCase("" + editBitmap.getWidth() + editBitmap.getHeight())) {
            statsData.cut = 1;
        }
        editBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        if (editBitmap != null && !editBitmap.isRecycled() && !isFinished()) {
            dirty = true;
            resetSaveButton();
            resetEdits();
            int bitmapWidth = editBitmap.getWidth();
            int bitmapHeight = editBitmap.getHeight();
            boolean supported = isRatioSupported((float) editBitmap.getWidth(), (float) editBitmap.getHeight());
            gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            ScreenUtils.FitSize fitSize;
            // Ratio-supported pictures smaller than 640 on either side are scaled so the short
            // side becomes 640: 480x800 becomes 640x1066 and 800x480 becomes 1066x640. Pictures
            // too long for isRatioSupported keep their size.
            if (supported) {
                if (bitmapWidth >= 640 && bitmapHeight >= 640) {
                    gpuImage.a(Math.min(bitmapWidth, ScreenUtils.getScreenWidth(getContext())));
                    fitSize = ScreenUtils.fitSizeInside(getContext(), bitmapWidth, bitmapHeight);
                } else {
                    int scaledHeight;
                    if (bitmapWidth < bitmapHeight) {
                        scaledHeight = (int) (bitmapHeight * (640 * 1.0f) / bitmapWidth);
                    } else {
                        scaledWidth = (int) (bitmapWidth * (640 * 1.0f) / bitmapHeight);
                        scaledHeight = 640;
                    }
                    editBitmap = Bitmap.createScaledBitmap(editBitmap, scaledWidth, scaledHeight, false);
                    gpuImage.a(Math.min(scaledWidth, ScreenUtils.getScreenWidth(getContext())));
                    fitSize = ScreenUtils.fitSizeInside(getContext(), scaledWidth, scaledHeight);
                }
            } else {
                gpuImage.a(Math.min(bitmapWidth, ScreenUtils.getScreenWidth(getContext())));
                fitSize = ScreenUtils.fitSizeInside(getContext(), bitmapWidth, bitmapHeight);
            }
            gpuImageView.a(fitSize.width, fitSize.height);
            gpuImage.a();
            gpuImageView.a(editBitmap, false);
            // Centred and filling the parent here; adjustPreviewLayout may replace these params on
            // a later posted run for square and roughly 3:4 pictures.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuImageView.setLayoutParams(params);
            adjustPreviewLayout(editBitmap.getWidth(), editBitmap.getHeight());
        }
    }

    /**
     * Takes the painted bitmap from PaintEditActivity, copies it and recycles the input, then
     * resets other edits and redisplays at the new size without the 640 scaling used for crops.
     * Marks dirty and the brush statistic.
     */
    public void onPaintResult(Bitmap bitmap) {
        statsData.brush = 1;
        dirty = true;
        editBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        resetSaveButton();
        resetEdits();
        int bitmapWidth = editBitmap.getWidth();
        int bitmapHeight = editBitmap.getHeight();
        gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
        gpuImage.a(Math.min(bitmapWidth, ScreenUtils.getScreenWidth(getContext())));
        ScreenUtils.FitSize fitSize = ScreenUtils.fitSizeInside(getContext(), bitmapWidth, bitmapHeight);
        gpuImageView.a(fitSize.width, fitSize.height);
        gpuImage.a();
        gpuImageView.a(editBitmap, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        gpuImageView.setLayoutParams(params);
        adjustPreviewLayout(editBitmap.getWidth(), editBitmap.getHeight());
    }

    /**
     * Copies the fitted swap result and recycles the original, then resets the filter to position
     * 0 and clears text and stickers before showing it. For small ratio-supported pictures only
     * the value passed to gpuImage changes, based on a 640 short side, so 800x480 gives 1066
     * before capping at the screen width; the bitmap itself is not rescaled.
     */
    private void applyFaceSwapResult(Bitmap result) {
        Bitmap clone = ImageUtil.fitBitmap(result);
        editBitmap = clone.copy(Bitmap.Config.ARGB_8888, false);
        result.recycle();
        onPositionSelected(0);
        decorateText.clear();

        if (editBitmap != null && !editBitmap.isRecycled()) {
            if (isFinished()) {
                return;
            }
            int bitmapWidth = editBitmap.getWidth();
            int bitmapHeight = editBitmap.getHeight();
            gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            if (isRatioSupported((float) bitmapWidth, (float) bitmapHeight)) {
                if (bitmapWidth >= 640 && bitmapHeight >= 640) {
                    gpuImage.a(Math.min(bitmapWidth, ScreenUtils.getScreenWidth(getContext())));
                } else if (bitmapWidth < bitmapHeight) {
                    int height = (int) (640 * 1.0f * bitmapHeight / bitmapWidth);
                    gpuImage.a(Math.min(640, ScreenUtils.getScreenWidth(getContext())));
                } else {
                    int width = (int) (640 * 1.0f * bitmapWidth / bitmapHeight);
                    gpuImage.a(Math.min(width, ScreenUtils.getScreenWidth(getContext())));
                }
            } else {
                gpuImage.a(Math.min(bitmapWidth, ScreenUtils.getScreenWidth(getContext())));
            }
            ScreenUtils.FitSize fitSize = ScreenUtils.fitSize(getContext(), bitmapWidth, bitmapHeight);
            gpuImageView.a(fitSize.width, fitSize.height);
            gpuImageView.a(editBitmap, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuImageView.setLayoutParams(params);
        }
    }

    /**
     * For fromType 1, shows the pending bitmap as a placeholder and waits for WatermarkCache to
     * deliver the working bitmap through its callback. For any other type both the shared and the
     * pending bitmap must be present: the pending one becomes the placeholder and the shared one
     * is rendered and edited. A missing bitmap closes the editor.
     */
    private void loadPicture(boolean needMakeThumbnail) {
        if (fromType == 1) {
            Bitmap base = WatermarkCache.takePendingBitmap();
            if (base == null) {
                close();
            } else {
                showTmpImage(base);
                setupPreview();
                // Progress marker: 3 here, 4 once a() runs.
                stage = 3;
                startLoadingAnimation();

                WatermarkCache.registerCallback(new WatermarkCache.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bmp) {
                        editBitmap = bmp;
                        // With fromType 1, startFaceSwap returns at its first check.
                        startFaceSwap();
                    }
                });
                if (needMakeThumbnail) {
                    makeThumbnail(base);
                }
            }
            setBarStyle(PaintFlags.isUndoEnabled(), PaintFlags.isRedoEnabled());
        } else {
            Bitmap show = WatermarkCache.takeSharedBitmap();
            Bitmap original = WatermarkCache.takePendingBitmap();

            if (show != null && original != null) {
                showTmpImage(original);
                showFaceSwapBitmap(show);

                if (needMakeThumbnail) {
                    makeThumbnail(show);
                }
                editBitmap = show;

                setBarStyle(PaintFlags.isUndoEnabled(), PaintFlags.isRedoEnabled());
            } else {
                close();
            }
        }
    }

    /**
     * Saves the path, delete flag, type and picture info under the keys onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString("extra_picture_path", picturePath);
        out.putBoolean("extra_delete_picture", deletePicture);
        out.putInt("extra_from_type", fromType);
        out.putParcelable("extra_picture_info", pictureInfo);
        super.onSaveInstanceState(out);
    }

    /**
     * Re-adds the black-corner filter when the picture info asks for it and marks it selected in
     * the panel; filterFragment must exist, which holds when called from onLayoutReady.
     */
    private void restoreBlackCorner() {
        if (pictureInfo != null && pictureInfo.isBlackCornerEnabled()) {
            blackCornerFilter = new BlackCornerFilter();
            renderer.addFilter(blackCornerFilter);
            filterFragment.setBlackCornerSelected(true);
        }
    }

    /**
     * FIT_START pins the placeholder to the top; square bitmaps get a top margin equal to the top
     * bar's unconstrained measured height so they sit below it, matching layoutPreview.
     */
    private void showTmpImage(Bitmap bitmap) {
        if (bitmap == null) {
            tmpImageView.setVisibility(View.GONE);
        } else {
            tmpImageView.setVisibility(View.VISIBLE);
            tmpImageView.setScaleType(ImageView.ScaleType.FIT_START);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            //方图需要下移
            if (bitmap.getWidth() == bitmap.getHeight()) {
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                topBarLayout.measure(w, h);
                params.setMargins(0, topBarLayout.getMeasuredHeight(), 0, 0);
            }
            tmpImageView.setLayoutParams(params);
            tmpImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds the filter-panel thumbnail using a 70dp target for both sides; nothing is made for a
     * null bitmap.
     */
    private void makeThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            int size = DensityUtil.dipToPx(getContext(), 70);
            this.thumbnail = jp.co.cyberagent.android.gpuimage.util.BitmapCompressor.a(bitmap, size, size);
        }
    }

    private void setupPreview() {
        layoutPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (decorateText != null) {
            decorateText.resume();
        }

        showGuideIfNeeded();
        resumeRenderer();
    }

    /**
     * Hands renderer.resume to gpuImage as a Runnable instead of calling it here; pauseRenderer
     * does the same for pause.
     */
    private void resumeRenderer() {
        if (renderer != null) {
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    renderer.resume();
                }
            });
            gpuImageView.a();
        }
    }

    /**
     * Shows the guide 200 ms later, only when none is showing and the helper says it should;
     * called on resume and after a normal save.
     */
    private void showGuideIfNeeded() {
        if (!guideHelper.isDialogShowing() && guideHelper.shouldShowDialog()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guideHelper.showDialog((ViewGroup) rootView);
                }
            }, 200);
        }
    }

    /**
     * Pauses rendering and the text layer before the base class, and stops any running filter-name
     * animation.
     */
    @Override
    public void onPause() {
        pauseRenderer();
        if (decorateText != null) {
            decorateText.pause();
        }
        if (filterNameText != null) {
            filterNameText.clearAnimation();
        }
        super.onPause();
    }

    private void pauseRenderer() {
        if (renderer != null) {
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    renderer.pause();
                }
            });
            gpuImageView.a();
        }
    }

    /**
     * One-shot layout listener: after the first global layout it posts onEditDone to the listener,
     * then removes itself so later layouts do not repeat the call.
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
                            listener.onEditDone();
                        }
                    }
                });
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Sizes the preview from pictureInfo: calcRefWidth derives a width from the preview and
     * picture sizes, and fitSize gives the on-screen box. A square box is moved down by the top
     * bar's height, as in showTmpImage.
     */
    private void layoutPreview() {
        gpuImage.a(Rotation.NORMAL, false, false);
        int previewWidth = ScreenUtils.calcRefWidth(pictureInfo.getPreviewWidth(), pictureInfo.getPreviewHeight(),
                pictureInfo.getWidth(), pictureInfo.getHeight(), Rotation.NORMAL);
        gpuImage.a(previewWidth);
        ScreenUtils.FitSize result = ScreenUtils.fitSize(getContext(), pictureInfo.getWidth(), pictureInfo.getHeight());
        int fixWidth = result.width;
        int fixHeight = result.height;
        gpuImageView.a(fixWidth, fixHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        if (fixWidth == fixHeight) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            topBarLayout.measure(w, h);
            int marginTop = topBarLayout.getMeasuredHeight();
            params.setMargins(0, marginTop, 0, 0);
        }
        gpuImageView.setLayoutParams(params);
    }

    /**
     * Same layout as layoutPreview but takes the width from the bitmap itself; the bitmap then
     * becomes editBitmap and face swap may start, as this path serves fromType values other than
     * 1.
     */
    private void showFaceSwapBitmap(Bitmap bmp) {
        gpuImage.a(Rotation.NORMAL, false, false);
        int bitmapWidth = bmp.getWidth();
        gpuImage.a(bitmapWidth);
        ScreenUtils.FitSize result = ScreenUtils.fitSize(getContext(), pictureInfo.getWidth(), pictureInfo.getHeight());
        int fixWidth = result.width;
        int fixHeight = result.height;
        gpuImageView.a(fixWidth, fixHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        if (fixWidth == fixHeight) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            topBarLayout.measure(w, h);
            int marginTop = topBarLayout.getMeasuredHeight();
            params.setMargins(0, marginTop, 0, 0);
        }
        gpuImageView.setLayoutParams(params);
        gpuImageView.a(bmp, false);
        editBitmap = bmp;
        startFaceSwap();
    }

    /**
     * Picks bar styles and, for some shapes, replacement params. Square: top margin of the top-bar
     * height, both flags true. Landscape: both flags true, params untouched. Portrait:
     * width*100/height within 10 of 75 counts as about 3:4 and is top-aligned with flags false and
     * true; 3:4 gives 75, while 9:16 gives 56.25 and gets false and false.
     */
    private void adjustPreviewLayout(int bitmapWidth, int bitmapHeight) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        boolean needSetParam = false;
        if (bitmapWidth == bitmapHeight) {
            int marginTop = getTopBarHeight();
            params.setMargins(0, marginTop, 0, 0);
            setBarStyle(true, true);
            needSetParam = true;
        } else if (bitmapWidth > bitmapHeight) {
            setBarStyle(true, true);
        } else {
            if (Math.abs(bitmapWidth * 100.0f / bitmapHeight - 75.0f) < 10) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                setBarStyle(false, true);
                needSetParam = true;
            } else {
                setBarStyle(false, false);
            }
        }

        // Posted so it runs after the caller's own setLayoutParams call and overrides it.
        if (needSetParam) {
            final RelativeLayout.LayoutParams finalParams = params;
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    gpuImageView.setLayoutParams(finalParams);
                }
            });

        }
    }

    /**
     * Measures the top bar with unconstrained specs; used for margins and passed to the paint
     * screen.
     */
    private int getTopBarHeight() {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        topBarLayout.measure(w, h);
        return topBarLayout.getMeasuredHeight();
    }

    /**
     * Reapplies the picture's stored zoom and filter index once the filter panel is ready.
     */
    private void applyPictureFilter() {
        renderer.setZoom(pictureInfo.getZoom());
        filterFragment.selectFilter(pictureInfo.getFilterIndex(), true, false, false);
        gpuImageView.a();
    }

    /**
     * Measures with UNSPECIFIED specs so the view reports its natural size even before it is laid
     * out; returns width, then height.
     */
    private int[] measureView(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Binds the preview-area views; the watermark view is hidden at once when the watermark is
     * disabled.
     */
    private void initPreviewViews() {
        touchView = (SimpleTouchView) findView(R.id.touch_view);
        touchView.setTouchDownCallback(touchCallback);
        filterNameText = (FilterNameText) findView(R.id.filter_name);
        filterGroupText = (TextView) findView(R.id.filter_group);
        filterNameParent = (RelativeLayout) findView(R.id.filter_name_parent_layout);

        tmpImageView = (ImageView) findView(R.id.tmpImageView);
        tmpMatrixImageView = (MatrixImageView) findView(R.id.tmpMatrixImageView);

        loadingImage = (ImageView) findView(R.id.loadingImageView);
        loadedImage = (ImageView) findView(R.id.loadedImageView);
        watermarkView = (WatermarkView) findView(R.id.wmv_decorate_mark);
        if (!isWatermarkEnabled()) {
            watermarkView.setVisibility(View.GONE);
        }
        watermarkController = (RelativeLayout) findView(R.id.rl_watermark_controller);
    }

    /**
     * True only when WatermarkUtil does not report the watermark hidden and this picture allows
     * it.
     */
    private boolean isWatermarkEnabled() {
        return !WatermarkUtil.isWatermarkHidden(getContext()) && pictureInfo.isShowWatermark();
    }

    /**
     * While the filter or watermark panel is open, every touch on the preview is consumed and
     * ACTION_UP closes the panel, the filter panel first; otherwise touches pass through.
     */
    private SimpleTouchView.TouchDownCallback touchCallback = new SimpleTouchView.TouchDownCallback() {
        @Override
        public boolean onTouchDown(MotionEvent event) {
            boolean handled = false;
            if (isFilterPanelShowing() || isWatermarkPanelShowing()) {
                handled = true;
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    if (isFilterPanelShowing()) {
                        hideFilterPanel();
                    } else if (isWatermarkPanelShowing()) {
                        hideWatermarkPanel();
                    }
                }
            }
            return handled;
        }
    };

    /**
     * Text editing hides all bars and restores them when done; both content callbacks mark the
     * picture dirty so the next save renders again.
     */
    private void initDecorateText() {
        decorateText = (DecorateTextView) findView(R.id.rl_decorate_text);
        decorateText.setOnStateChangListener(new DecorateTextView.OnStateChangListener() {
            @Override
            public void onEditStart() {
                hideBars();
            }

            @Override
            public void onEditEnd() {
                showBars();
            }

            @Override
            public void onContentChanged() {
                dirty = true;
                resetSaveButton();
            }
        });
        decorateText.setCallback(new DecorateTextView.Callback() {
            @Override
            public void onContentChanged() {
                dirty = true;
                resetSaveButton();
            }
        });
    }

    /**
     * Binds the bar views and caches the display size. The loading overlay and spinner get this as
     * click listener, so taps on them reach onClick and are swallowed there while loading.
     */
    private void initViews() {

        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        topBarLayout = (RelativeLayout) findView(R.id.topBarLayout);

        //顶部信息
        topTipText = (TextView) findView(R.id.top_tip_tv);
        topSaveTipIcon = (ImageView) findView(R.id.top_save_tip_icon);
        topSavingLayout = (LinearLayout) findView(R.id.top_saving_layout);

        //关闭和保存
        saveButton = (PicEditSaveButton) findView(R.id.iv_pic_edit_save);
        closeBtn = (AlphaBtn) findView(R.id.iv_pic_edit_close);

        //底部下方按钮
        shareBtn = (AlphaBtn) findView(R.id.iv_pic_edit_share);

        textBtn = (AlphaBtn) findView(R.id.iv_pic_edit_text);
        textLabel = (TextView) findView(R.id.tv_pic_edit_text);
        textLayout = (LinearLayout) findView(R.id.pic_edit_text_layout);

        stickerBtn = (AlphaBtn) findView(R.id.iv_pic_edit_tiezhi);
        stickerText = (TextView) findView(R.id.tv_pic_edit_tiezhi);
        stickerLayout = (LinearLayout) findView(R.id.pic_edit_tiezhi_layout);

        filterBtn = (AlphaBtn) findView(R.id.iv_pic_edit_filter);
        filterText = (TextView) findView(R.id.tv_pic_edit_filter);
        filterLayout = (LinearLayout) findView(R.id.pic_edit_filter_layout);

        cropBtn = (AlphaBtn) findView(R.id.iv_pic_edit_crop);
        cropText = (TextView) findView(R.id.tv_pic_edit_crop);
        cropLayout = (LinearLayout) findView(R.id.pic_edit_crop_layout);

        paintBtn = (AlphaBtn) findView(R.id.iv_pic_edit_paint);
        paintText = (TextView) findView(R.id.tv_pic_edit_paint);
        paintLayout = (LinearLayout) findView(R.id.pic_edit_paint_edit_layout);

        loadingParent = rootView.findViewById(R.id.img_loading_parent);
        loadingView = rootView.findViewById(R.id.img_loading);
        swapHintStub = (ViewStub) rootView.findViewById(R.id.mapping_swapface_hint);

        bottomBtnGroup = (LinearLayout) findView(R.id.rl_pic_edit_bottom_btn_group);
        rightButtonContainer = (LinearLayout) findView(R.id.right_button_container);
        if (loadingParent != null) {
            loadingParent.setOnClickListener(this);
        }
        if (loadingView != null) {
            loadingView.setOnClickListener(this);
        }
    }

    /**
     * Icons and labels route to onClick. The watermark touch listener consumes touches above the
     * watermark panel's top edge while it is open and closes it on ACTION_UP.
     */
    private void initListeners() {
        closeBtn.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        paintBtn.setOnClickListener(this);
        paintText.setOnClickListener(this);
        paintLayout.setOnClickListener(this);

        //裁剪
        cropLayout.setOnClickListener(this);
        cropBtn.setOnClickListener(this);
        cropText.setOnClickListener(this);

        shareBtn.setOnClickListener(this);
        textBtn.setOnClickListener(this);
        textLabel.setOnClickListener(this);
        stickerBtn.setOnClickListener(this);
        stickerText.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        filterText.setOnClickListener(this);
        watermarkView.setOnClickListener(this);
        watermarkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (watermarkController.getVisibility() == View.VISIBLE && event.getY() < watermarkController.getTop()) {
                    handled = true;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideWatermarkPanel();
                    }
                }
                return handled;
            }
        });
    }


    /**
     * Host callback: onEditDone after the first layout, onEditCancel from close.
     */
    private EditListener listener;




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Progress marker set to 3 in loadPicture and 4 in a().
     */
    private int stage = 1;
    /**
     * Renderer callback. For fromType 3 it applies the picture's orientation to the watermark
     * through the handler, fades out the placeholder and sets faceReady, which ends the auto-save
     * wait; other types only record stage 4.
     */
    @Override
    public void a() {
        stage = 4;
        if (fromType == 3) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    watermarkView.applyOrientation(pictureInfo);
                }
            });
            fadeOutTmpImage();
            faceReady = true;
        }
    }

    /**
     * Waits 200 ms, then fades the placeholder out over 300 ms; at the end its drawable is dropped
     * and the view hidden.
     */
    private void fadeOutTmpImage() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tmpImageView != null) {
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tmpImageView.setImageDrawable(null);
                            tmpImageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tmpImageView.startAnimation(anim);
                }
            }
        }, 200);
    }


    /**
     * Polls faceReady every 10 ms and gives up after 101 sleeps, about one second, returning
     * false; returns true as soon as the flag is set. It blocks the calling thread and is reached
     * only from the auto-save thread.
     */
    private boolean waitForFaceReady() throws InterruptedException {
        boolean check = false;
        int i = 0;
        while (!faceReady) {
            if (i > 100) {
                return check;
            }
            Thread.sleep(10);
            i++;
        }
        check = true;
        return check;
    }

    /**
     * Disables the edit buttons through the handler after 10 ms, then runs autoSave on this thread
     * so its waits do not block the UI.
     */
    class SaveWaitThread extends Thread {
        @Override
        public void run() {
            super.run();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disableButtons();
                }
            }, 10);

            autoSave();
        }
    }

    /**
     * Waits for faceReady; on timeout it retries by recursion while retryCount is below 3, so up
     * to four waits of about one second each. If all fail the buttons are re-enabled without
     * saving. On success a normal save is posted 500 ms later, where exceptions from save are
     * caught and printed.
     */
    private void autoSave() {
        try {
            boolean check = waitForFaceReady();
            if (!check) {
                if (retryCount < 3) {
                    retryCount++;
                    autoSave();
                    return;
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableButtons();
                        }
                    }, 100);

                    return;
                }
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        save(SaveMode.NORMAL_SAVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void dismissGuide() {
        guideHelper.dismissDialog((ViewGroup) rootView);
    }

    private boolean isGuideShowing() {
        return guideHelper != null && guideHelper.isDialogShowing();
    }

    /**
     * Handles Back in priority order: an open crop tool cancels its edit, the guide is dismissed,
     * a visible loading overlay swallows the press, the filter panel closes, an in-progress save
     * swallows it, text editing is cancelled, the watermark panel closes. Only when none applies
     * is the exit reported and false returned so the host handles Back.
     */
    public boolean onBackPressed() {
        CropToolFragment cropToolFragment = (CropToolFragment) getChildFragmentManager().findFragmentById(R.id.img_crop_fragment);
        boolean handled;
        if (cropToolFragment != null) {
            cropToolFragment.cancelEdit();
            handled = true;
        } else if (isGuideShowing()) {
            dismissGuide();
            handled = true;
        } else if (loadingParent != null && loadingParent.getVisibility() == View.VISIBLE) {
            handled = true;
        } else if (isFilterPanelShowing()) {
            handled = true;
            hideFilterPanel();
        } else if (saving) {
            handled = true;
        } else if (decorateText != null && !decorateText.isNormalState()) {
            handled = true;
            decorateText.cancelEditing();
        } else if (watermarkController != null && watermarkController.getVisibility() == View.VISIBLE) {
            handled = true;
            hideWatermarkPanel();
        } else {
            new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 4);
            handled = false;
        }
        return handled;
    }

    private boolean isWatermarkPanelShowing() {
        return watermarkController != null && watermarkController.getVisibility() == View.VISIBLE;
    }

    private boolean isFilterPanelShowing() {
        return filterFragmentLayout != null && filterFragmentLayout.getVisibility() == View.VISIBLE;
    }
    /**
     * Tears down in order: base close, renderer release handed to gpuImage.b as a Runnable,
     * removal of the filter panel and this fragment in one transaction, then onEditCancel and
     * BeautyProcessor.release. filterFragment is nulled so ensureFilterFragment would add a fresh
     * one.
     */
    @Override
    public void close() {
        super.close();
        if (gpuImage != null) {
            gpuImage.b(new Runnable() {
                @Override
                public void run() {
                    renderer.release();
                }
            });
        }
        if (gpuImageView != null) {
            gpuImageView.a();
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (ft != null) {
            if (filterFragment != null) {
                ft.remove(filterFragment);
                filterFragment = null;
            }
            ft.remove(this);
            ft.commitAllowingStateLoss();
        }
        if (listener != null) {
            listener.onEditCancel();
        }
        BeautyProcessor.release();
    }

    /**
     * Recycles the working bitmap, clears the save-share flag in ConfigStore, drops queued hint
     * messages and asks for a garbage collection one second later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (editBitmap != null && !editBitmap.isRecycled()) {
            editBitmap.recycle();
        }
        resetSavedFlag();
        handler.removeMessages(MSG_LOAD_FAILED);
        handler.removeMessages(MSG_LOAD_FAILED_TOAST_HIDE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.gc();
                } catch (Exception e1){
                    //ignore
                }
            }
        }, 1000);
    }

    private void resetSavedFlag() {
        ConfigStore.setHasSaveShare(false);
    }

    /**
     * Commits a pending text edit only when the text layer has content.
     */
    private void finishTextEditing() {
        if (decorateText != null && !decorateText.isEmpty()) {
            decorateText.finishEditing();
        }
    }

    /**
     * Taps are ignored while the loading overlay shows, and any text edit is committed before the
     * tap is handled.
     */
    @Override
    public void onClick(View v) {
        if (loadingParent != null && loadingParent.getVisibility() == View.VISIBLE) {
            return;
        }

        finishTextEditing();
        switch (v.getId()) {
            case R.id.iv_pic_edit_close:
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 9);
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 4);
                // Deletes the source file only when the arguments asked for it.
                deleteSourcePicture(picturePath);

                closeWatermarkFragment();
                close();
                break;
            case R.id.iv_pic_edit_paint:
            case R.id.tv_pic_edit_paint:
                openPaint();
                break;
            case R.id.iv_pic_edit_save:
                // In state 3 a tap closes the editor; resetSaveButton moves the button back to 0
                // after any edit so the next tap saves.
                if (saveButton.getButtonState() == 3) {
                    close();
                } else {
                    save(SaveMode.NORMAL_SAVE);
                }
                break;
            case R.id.iv_pic_edit_filter:
            case R.id.tv_pic_edit_filter:
                showFilterPanel();
                break;
            case R.id.iv_pic_edit_share:
                if ((shareDialog == null || !shareDialog.isShowing())) {
                    reportShare(1);
                    new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 3);

                    // With no share targets configured, the picture is saved in share mode and the
                    // system chooser opens after the write.
                    if (ShareTargets.getAllShareTargets().size() > 0) {
                        showShareDialog(getActivity());
                    } else {
                        if (decorateText != null) {
                            decorateText.finishEditing();
                        }
                        startSave(SaveMode.SHARE_SAVE);
                    }
                }
                break;
            case R.id.iv_pic_edit_tiezhi:
            case R.id.tv_pic_edit_tiezhi:
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 6);
                // One-second debounce that also refreshes the timestamp on blocked taps: taps at
                // 0, 600 and 1300 ms open once, since 1300 is only 700 ms after the blocked tap at
                // 600.
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    lastClickTime = System.currentTimeMillis();
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // Request code 1 matches Edit_TYPE_STICKER_ADD in onActivityResult.
                startActivityForResult(new Intent(getActivity(), ActivityPaster.class), 1);
                break;
            case R.id.iv_pic_edit_crop:
            case R.id.tv_pic_edit_crop:
                openCrop();
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 17);
                break;
            case R.id.iv_pic_edit_text:
            case R.id.tv_pic_edit_text:
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 7);
                decorateText.startTextEdit();
                break;
            case R.id.iv_decorate_watermark:
            case R.id.wmv_decorate_mark:
                if (watermarkController.getVisibility() == View.VISIBLE) {
                    hideWatermarkPanel();
                } else {
                    showWatermarkPanel();
                }
                new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 12);
                break;
            default:
                break;
        }
    }

    private void hideBars() {
        bottomBtnGroup.setVisibility(View.GONE);
        rightButtonContainer.setVisibility(View.GONE);
        topBarLayout.setVisibility(View.GONE);
    }

    private void showBars() {
        bottomBtnGroup.setVisibility(View.VISIBLE);
        rightButtonContainer.setVisibility(View.VISIBLE);
        topBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * paintBusy blocks a second capture until the frame arrives. The frame is stored with
     * UndoRedoBitmapStore.setUndoBitmap for PaintEditActivity, which also receives the top bar
     * height; the painted result comes back through takeRedoBitmap in onActivityResult.
     */
    private void openPaint() {
        if (!paintBusy) {
            paintBusy = true;
            captureBitmap(new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    paintBusy = false;
                    if (isFinished()) {
                        return;
                    }
                    UndoRedoBitmapStore.setUndoBitmap(bitmap);

                    Intent intent = new Intent(getContext(), PaintEditActivity.class);
                    intent.putExtra("pic_from_type", 1);
                    intent.putExtra("top_height", getTopBarHeight());

                    startActivityForResult(intent, Edit_TYPE_PAINT);
                }
            });
            new EditPagePicReport().report((byte) 1, (byte) fromType, (byte) 18);
        }
    }


    /**
     * Shows the crop container at once, then adds CropToolFragment to it through the child
     * fragment manager with the captured frame and fromType as a byte in its arguments;
     * onBackPressed finds it there by container id. cropping stays set until the frame arrives.
     */
    private void openCrop() {
        if (!cropping) {
            cropping = true;
            ((FrameLayout) findView(R.id.img_crop_fragment)).setVisibility(View.VISIBLE);
            captureBitmap(new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    CropToolFragment cropToolFragment = new CropToolFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap", bitmap);
                    bundle.putByte("src", (byte) fromType);
                    cropToolFragment.setArguments(bundle);
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.img_crop_fragment, cropToolFragment).commit();
                    cropping = false;
                }
            });
        }
    }

    /**
     * Removes the crop tool if present; the transaction is committed either way.
     */
    public void removeCropFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.img_crop_fragment);
        if (fragment != null) {

            ft.remove(fragment);
        }
        ft.commit();
        gpuImageView.a();
    }

    private float cachedRatio = -1.0f;
    private float lastRatio = -1.0f;

    /**
     * After an edit, moves the save button from state 3 back to 0 so the next tap saves rather
     * than closes; other states are left as they are.
     */
    private void resetSaveButton() {
        if (saveButton.getButtonState() == 3) {
            if (saveButton.getButtonState() != 0) {
                saveButton.setButtonState(0);
                saveButton.invalidate();
            }
        }
    }

    /**
     * Adds one tagged TextView above the bottom bar and removes it after 2 s; while one is
     * showing, a second call shows nothing.
     */
    private void showToast(String text) {
        if (rootView.findViewWithTag("self_toast") == null) {
            TextView textView = new TextView(jp.co.cyberagent.app.context.AppContextHolder.context);
            int h = DensityUtil2.dipToPx(16);
            int v = DensityUtil2.dipToPx(6);
            textView.setPadding(h, v, h, v);
            textView.setBackground(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getDrawable(R.drawable.video_edit_corner_toast_bg));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            textView.setText(text);
            textView.setTextSize(14);
            textView.setTextColor(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getColor(R.color.white));

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = DensityUtil2.dipToPx(184.75f);
            textView.setLayoutParams(params);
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
     * saved is set as soon as the save starts rather than when the write finishes; saveBitmap sets
     * it again on completion.
     */
    private void save(SaveMode saveMode) {
        startSave(saveMode);
        saved = true;
        reportSave();
    }

    /**
     * Reports the save with fromType 1 and 3 both sent as 1 and 2 sent as 2, and 13 versus 2
     * chosen by the auto-save setting; other types report nothing.
     */
    private void reportSave() {
        if ((fromType == 1) || (fromType == 3)) {
            if (ConfigStore.isAutoSaveEnabled()) {
                new EditPagePicReport().report((byte) 1, (byte) 1, (byte) 13);
            } else {
                new EditPagePicReport().report((byte) 1, (byte) 1, (byte) 2);
            }
        } else if (fromType == 2) {
            if (ConfigStore.isAutoSaveEnabled()) {
                new EditPagePicReport().report((byte) 1, (byte) 2, (byte) 13);
            } else {
                new EditPagePicReport().report((byte) 1, (byte) 2, (byte) 2);
            }
        }
    }

    /**
     * Only tells the watermark fragment to hide its panel; the controller view itself is not
     * changed here.
     */
    private void closeWatermarkFragment() {
        if (watermarkController.getVisibility() == View.VISIBLE) {
            watermarkFragment.hidePanel();
        }
    }

    /**
     * Moves the watermark up by the panel's measured height, ensures the fragment exists, then
     * slides the panel in from that height over 100 ms; the bottom group is hidden now and again
     * when the slide ends.
     */
    private void showWatermarkPanel() {
        int height = measureView(watermarkController)[1];
        watermarkView.adjustForBottomSpace(height, true);
        ensureWatermarkFragment();
        AnimationUtil.animateProperty(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                watermarkController.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomBtnGroup.setVisibility(View.GONE);
                watermarkController.clearAnimation();
            }
        }, 100, watermarkController, "translationY", height, 0);
        hideBottomButtons();
    }

    /**
     * Reverses showWatermarkPanel using the panel's current height; the bottom buttons return only
     * after the slide ends.
     */
    private void hideWatermarkPanel() {
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                watermarkController.clearAnimation();
                watermarkController.setVisibility(View.GONE);
                showBottomButtons();
            }
        };
        watermarkView.adjustForBottomSpace(watermarkController.getHeight(), false);
        AnimationUtil.animateProperty(listener, 100, watermarkController, "translationY", watermarkController.getHeight());
        watermarkFragment.hidePanel();
    }

    /**
     * Created once with a transparent background that setBarStyle may later change; choosing a
     * watermark updates the view and marks dirty.
     */
    private void ensureWatermarkFragment() {
        if (watermarkFragment == null) {
            watermarkFragment = new WatermarkFragment();
            int watermarkTransparent = getResources().getColor(R.color.transparent);
            watermarkFragment.setBackgroundColor(watermarkTransparent);

            watermarkFragment.setListener(new WatermarkFragment.WatermarkFragmentListener() {
                @Override
                public void onClose() {
                    hideWatermarkPanel();
                }

                @Override
                public void onWatermarkSelected(View view, WatermarkItem watermarkItem, int position) {
                    watermarkView.setWatermarkInfo(watermarkItem, false);
                    dirty = true;
                    resetSaveButton();
                }
            });
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fl_watermark_controller, watermarkFragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Adds or removes the black-corner filter, shows the matching toast and records 1 for on and 2
     * for off in the statistics.
     */
    private void toggleBlackCorner() {
        if (blackCornerFilter == null) {
            blackCornerFilter = new BlackCornerFilter();
            renderer.addFilter(blackCornerFilter);
            showBlackCornerToast(getString(R.string.open_black_corner));
            statsData.darkCorner = 1;
        } else {
            showBlackCornerToast(getString(R.string.close_black_corner));
            renderer.removeFilter(blackCornerFilter);
            blackCornerFilter = null;
            statsData.darkCorner = 2;
        }
        dirty = true;
        resetSaveButton();
    }

    /**
     * Hides the filter name, then shows the toast text for one second and fades it over 500 ms.
     * The view params and animator are set up once. Cancelling first restarts the timer on
     * repeated toggles; a cancelled Animator also fires onAnimationEnd, which hides the view, so
     * the view is made visible again after cancel.
     */
    private void showBlackCornerToast(String text) {
        if (filterNameParent.getVisibility() == View.VISIBLE) {
            filterNameParent.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = DensityUtil2.dipToPx(47);
        if (blackCornerToast == null) {
            blackCornerToast = (TextView) findView(R.id.black_corner_toast_tv);
            blackCornerToast.setLayoutParams(params);
        }
        blackCornerToast.setText(text);
        if (blackCornerAnimator == null) {
            blackCornerAnimator = ObjectAnimator.ofFloat(blackCornerToast, "alpha", 1, 0);
            blackCornerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    blackCornerToast.setAlpha(1);
                    blackCornerToast.clearAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    blackCornerToast.setVisibility(View.GONE);
                    blackCornerToast.setAlpha(1);
                    blackCornerToast.clearAnimation();
                }
            });
            blackCornerAnimator.setStartDelay(1000);
            blackCornerAnimator.setDuration(500);
        }
        if (blackCornerAnimator != null) {
            blackCornerAnimator.cancel();
            blackCornerToast.setVisibility(View.VISIBLE);
        }
        blackCornerAnimator.start();
    }

    private void hideBottomButtons() {
        bottomBtnGroup.setVisibility(View.GONE);
        saveButton.clearAnimation();
        saveButton.setVisibility(View.GONE);
        shareBtn.setVisibility(View.GONE);
    }

    private void showBottomButtons() {
        bottomBtnGroup.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        shareBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the arguments bundle and returns false only when there is none. statsData comes from
     * pictureInfo, so the bundle must carry a picture info.
     */
    private boolean readArguments() {
        boolean checkResult = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            picturePath = bundle.getString("extra_picture_path");
            tmpWidth = bundle.getInt("extra_tmp_picture_width");
            tmpHeight = bundle.getInt("extra_tmp_picture_height");
            deletePicture = bundle.getBoolean("extra_delete_picture", false);
            fromType = bundle.getInt("extra_from_type", 1);
            new EditPagePicReport().report((byte) 1, (byte) 1, (byte) 1);

            pictureInfo = (PictureInfo) bundle.getParcelable("extra_picture_info");
            statsData = pictureInfo.getStatsData();
            checkResult = true;
        }
        return checkResult;
    }

    /**
     * Removes the source picture only when the arguments set deletePicture and the path is
     * non-empty.
     */
    private void deleteSourcePicture(String path) {
        if (deletePicture && !TextUtils.isEmpty(path)) {
            File f = new File(path);
            f.delete();
        }
    }

    /**
     * Snapshots the decorate layer only when it has text or stickers or the watermark should show;
     * otherwise returns null and callers add no blend filter. A watermark that is visible but
     * should not show is hidden for the snapshot and restored after, and the drawing cache is on
     * only for the capture.
     */
    private Bitmap captureDecorateLayer() {
        Bitmap bmp = null;
        if (!decorateText.isEmpty() || watermarkView.shouldShowWatermark()) {
            ViewGroup globalLayout = (ViewGroup) findView(R.id.rl_decorate_content);
            boolean isWaterMarkVisible = false;
            if (!watermarkView.shouldShowWatermark() && watermarkView.getVisibility() == View.VISIBLE) {
                isWaterMarkVisible = true;
                watermarkView.setVisibility(View.GONE);
            }

            globalLayout.setDrawingCacheEnabled(true);
            bmp = Bitmap.createBitmap(globalLayout.getDrawingCache());
            globalLayout.setDrawingCacheEnabled(false);
            if (isWaterMarkVisible) {
                watermarkView.setVisibility(View.VISIBLE);
            }
        }
        return bmp;
    }

    /**
     * Ignored while a save runs or the saving layout shows. When nothing changed since a completed
     * save and the mode is share, the file at savedPath is shared at once. Otherwise the decorate
     * layer is blended into the renderer as savedFilter and the next frame delivered to the
     * preview callback goes to saveBitmap.
     */
    private void startSave(final SaveMode mode) {
        if (!saving && topSavingLayout.getVisibility() != View.VISIBLE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mode == SaveMode.NORMAL_SAVE) {
                        // Posted 200 ms later; only normal saves spin the save button.
                        saveButton.startRotation();
                    }
                }
            },200);
            if (!dirty && saved && mode == SaveMode.SHARE_SAVE) {
                if (shareDialog != null && shareDialog.isShowing()) {
                    try {
                        shareDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (ShareTargets.getAllShareTargets().size() == 0) {
                    shareBySystem(savedPath);
                } else {
                    shareToTarget();
                }
                dirty = false;
            } else {
                // Set before the frame is requested, so further saves and Back are ignored until
                // onSaved clears it.
                saving = true;
                Bitmap dc = captureDecorateLayer();
                //处理贴纸
                if (dc != null) {
                    jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter f = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
                    f.a(dc);
                    renderer.addFilter(f);
                    savedFilter = f;
                }
                renderer.setPreviewCallback(new CameraRenderer.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        saveBitmap(bitmap, mode);
                    }
                });
                gpuImageView.a();

            }
        }
    }

    private GPUImageFilter savedFilter;

    /**
     * Returns an empty prefix, so names are master_ followed directly by the timestamp.
     */
    private String getFileNamePrefix() {
        return "";
    }

    /**
     * Names the file master_ plus a 17-digit yyyyMMddHHmmssSSS timestamp and .jpg, writes it under
     * the camera folder with SaveBitmapTask, and handles the result in onSaved.
     */
    private void saveBitmap(final Bitmap bitmap, final SaveMode saveMode) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String saveFileName = "master_" + getFileNamePrefix() + simpleDateFormat.format(new Date()) + ".jpg";
        String folderPath = StoragePaths.getCameraPath();
        new SaveBitmapTask(getContext(), bitmap, folderPath, saveFileName
                , new SaveBitmapTask.SaveCallback() {
            @Override
            public void onSaved(String path) {
                // Runs whether or not the write succeeded: the saving flag is cleared and the
                // buttons re-enabled in both cases. An empty path means failure.
                if (savedFilter != null) {
                    // The decorate layer was added only for this frame, so it is taken out of the
                    // chain again.
                    renderer.removeFilter(savedFilter);
                    savedFilter = null;
                    gpuImageView.a();
                }

                saveButton.finishRotation();
                saveButton.setClickable(true);

                enableButtons();
                saving = false;
                dirty = false;
                saved = true;
                // An empty path restores dirty and resets the button so the user can try again.
                if (TextUtils.isEmpty(path)) {
                    dirty = true;
                    resetSaveButton();
                    showToast("保存到相册失败");
                } else {
                    showToast("成功保存到相册");
                    // Crop mode keeps a copy as editBitmap before the frame is recycled.
                    if (saveMode == SaveMode.CROP_SAVE) {
                        editBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    if(bitmap!=null)
                    bitmap.recycle();
                    deleteSourcePicture(picturePath);
                    savedPath = path;
                    // Follow-up actions run only while the fragment is still active; the last
                    // branch covers SHARE_SAVE.
                    if (!isFinished()) {
                        if (saveMode == SaveMode.NORMAL_SAVE) {
                            showGuideIfNeeded();
                        } else if (saveMode == SaveMode.CROP_SAVE) {
                            openCrop();
                        } else {
                            if (shareDialog != null && shareDialog.isShowing()) {
                                try {
                                    shareDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (ShareTargets.getAllShareTargets().size() == 0) {
                                shareBySystem(savedPath);
                            } else {
                                shareToTarget();
                            }
                        }
                    }
                    // Marks in ConfigStore that a save happened; onDestroy clears it.
                    ConfigStore.setHasSaveShare(true);
                    reportSaveStats(saveMode);
                }
            }
        }, true).execute();
    }

    /**
     * shareType is 3 for share saves and 2 otherwise; sticker and text flags are 2 when present
     * and 1 when absent; signId is empty when the watermark is hidden.
     */
    private void reportSaveStats(SaveMode saveMode) {
        int shareType = (saveMode == SaveMode.SHARE_SAVE) ? 3 : 2;
        statsData.filter = FilterRegistry.getFilterName(filterIndex);
        statsData.staticSticker = decorateText.hasSticker() ? 2 : 1;
        statsData.text = !decorateText.hasText() ? 1 : 2;
        statsData.signId = WatermarkUtil.isWatermarkHidden(getContext()) ? "" : watermarkView.getWatermarkName();

        SpecialEffectsEvent.reportSpecialEffects(1,
                shareType, statsData);
    }

    /**
     * Restores full alpha and clickability on the eleven edit views that disableButtons dims to
     * 0.6.
     */
    private void enableButtons() {
        shareBtn.setAlpha(1.0f);
        shareBtn.setEnabled(true);
        shareBtn.setClickable(true);

        textBtn.setAlpha(1.0f);
        textBtn.setEnabled(true);
        textBtn.setClickable(true);

        textLabel.setAlpha(1.0f);
        textLabel.setEnabled(true);
        textLabel.setClickable(true);

        stickerBtn.setAlpha(1.0f);
        stickerBtn.setEnabled(true);
        stickerBtn.setClickable(true);

        stickerText.setAlpha(1.0f);
        stickerText.setEnabled(true);
        stickerText.setClickable(true);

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

    /**
     * Called 10 ms into SaveWaitThread; the save and close buttons are not among these views.
     */
    private void disableButtons() {
        shareBtn.setAlpha(0.6f);
        shareBtn.setEnabled(false);
        shareBtn.setClickable(false);

        textBtn.setAlpha(0.6f);
        textBtn.setEnabled(false);
        textBtn.setClickable(false);

        textLabel.setAlpha(0.6f);
        textLabel.setEnabled(false);
        textLabel.setClickable(false);

        stickerBtn.setAlpha(0.6f);
        stickerBtn.setEnabled(false);
        stickerBtn.setClickable(false);

        stickerText.setAlpha(0.6f);
        stickerText.setEnabled(false);
        stickerText.setClickable(false);

        filterBtn.setAlpha(0.6f);
        filterBtn.setEnabled(false);
        filterBtn.setClickable(false);

        filterText.setAlpha(0.6f);
        filterText.setEnabled(false);
        filterText.setClickable(false);

        cropText.setAlpha(0.6f);
        cropText.setEnabled(false);
        cropText.setClickable(false);

        cropBtn.setAlpha(0.6f);
        cropBtn.setEnabled(false);
        cropBtn.setClickable(false);

        paintText.setAlpha(0.6f);
        paintText.setEnabled(false);
        paintText.setClickable(false);

        paintBtn.setAlpha(0.6f);
        paintBtn.setEnabled(false);
        paintBtn.setClickable(false);
    }

    private int tmpWidth;
    private int tmpHeight;

    /**
     * Paint results need RESULT_OK and an intent; the bitmap itself comes from
     * UndoRedoBitmapStore, not the intent. Sticker results need RESULT_OK (-1) and both ids; a
     * missing id defaults to -1 and the result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Edit_TYPE_PAINT:
                if (getActivity() == null || resultCode != getActivity().RESULT_OK) {
                    return;
                }
                if (data != null) {
                    Bitmap bitmap = UndoRedoBitmapStore.takeRedoBitmap();
                    if (bitmap != null) {
                        onPaintResult(bitmap);
                    }
                }
                break;
            case Edit_TYPE_STICKER_ADD://贴图页面回调
                if (resultCode == -1 && data != null && data.getExtras() != null) {
                    int groupId = data.getIntExtra("groupId", -1);
                    int itemId = data.getIntExtra("id", -1);
                    if (groupId == -1 || itemId == -1) {
                        return;
                    }
                    statsData.staticStickerId = data.getStringExtra("name");
                    // The sticker bitmap is loaded from StaticMappingConfig by group and item id
                    // and added to the text layer.
                    decorateText.addSticker(StaticMappingConfig.getInstance().loadItemBitmap(getContext(), groupId, itemId));
                    dirty = true;
                    resetSaveButton();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Built once with the targets available at that time; tapping a target stores its type and
     * saves in share mode, which shares after the write.
     */
    private void showShareDialog(final Context context) {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(context);
            shareDialog.setColumnCount(3);
            shareDialog.setTargets(ShareTargets.getAllShareTargets());
            shareDialog.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTargets.ShareTarget target) {
                    if (target != null) {
                        shareTarget = target.targetType;
                        if (decorateText != null) {
                            decorateText.finishEditing();
                        }
                        startSave(SaveMode.SHARE_SAVE);
                    }
                }
            });
        }
        shareDialog.show();
    }

    /**
     * Target type chosen in the share dialog; shareToTarget acts on 1 to 5 and does nothing for
     * other values.
     */
    private int shareTarget = -1;

    /**
     * Shares savedPath as a file URI, each target reporting its own share code first. Target 5
     * only launches an app without passing the image, and may show a guide 600 ms later.
     */
    private void shareToTarget() {
        String imageUri = "file://" + savedPath;
        switch (shareTarget) {
            case 1:
                reportShare(2);
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), imageUri);
                break;
            case 2:
                reportShare(6);
                WeiboShareHelper.shareImageToWeibo(getActivity(), imageUri);
                break;
            case 3:
                reportShare(4);
                QqShareHelper.shareImageToQq(getActivity(), imageUri);
                break;
            case 4:
                reportShare(3);
                WeChatShareHelper.shareImageToWeChatTimeline(getActivity(), imageUri);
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
                    }, 600);
                }
                break;
        }
    }

    /**
     * Falls back to the system chooser with an ACTION_SEND intent carrying the file URI as its
     * stream.
     */
    private void shareBySystem(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        intent = Intent.createChooser(intent, "来自Master相机");
        startActivity(intent);
    }

    /**
     * fromType 3 is reported as 1.
     */
    private void reportShare(int shareType) {
        new ShareEvent().report(1, shareType, fromType == 3 ? 1 : fromType);
    }

    /**
     * saved and dirty together let a share after an unchanged save reuse savedPath instead of
     * rendering again.
     */
    private boolean saved = false;
    private boolean dirty = false;
    private String savedPath;

    private ImageView loadedImage;

    private void startLoadingAnimation() {
        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading);
        loadingImage.setImageDrawable(drawable);
        loadingImage.setVisibility(View.VISIBLE);
        drawable.start();
    }

    /**
     * Turns the light style on or off for the close button by upDiff and for the bottom bar by
     * lowDiff; lowDiff also gives the watermark and filter panels solid backgrounds, otherwise
     * they are transparent and half white.
     */
    private void setBarStyle(boolean upDiff, boolean lowDiff) {
        if (upDiff) {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, false);
        }

        int[] ids = EditorHostFragment.bottomBarIds;

        if (lowDiff) {
            ViewStyleUtils.setLightStyleByView(rootView, ids, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, ids, false);
        }

        int lowHighlightColor = lowDiff ? getResources().getColor(R.color.bottom_bar_background_gray) : getResources().getColor(R.color.black_translucence)  ;
        if (watermarkFragment != null) {
            int watermarkBgColor = lowDiff ? getResources().getColor(R.color.bottom_bar_background_gray) : getResources().getColor(R.color.transparent);
            watermarkFragment.setBackgroundColor(watermarkBgColor);
        }
        if (filterFragment != null) {
            int filterBgColor = lowDiff ? getResources().getColor(R.color.white) :getResources().getColor(R.color.half_alpha_white);
            filterFragment.setFilterBackgroundColor(filterBgColor);
        }
    }


    public void setEditListener(EditListener l) {
        listener = l;
    }


    private boolean deletePicture;

    public interface EditListener {
        void onEditDone();

        void onEditCancel();
    }

    /**
     * Starts auto-save only on its first call, so later FACE_SWAP_DONE messages do not start more
     * save threads.
     */
    private void startAutoSaveOnce() {
        if (firstRun) {
            Thread t = new SaveWaitThread();
            t.start();

            firstRun = false;
        }
    }

    /**
     * Captures the current render with the watermark view hidden: the decorate layer is blended in
     * as tmpFilter, and the next frame is posted to the handler, where the filter is removed, the
     * watermark restored and the callback run.
     */
    private void captureBitmap(final BitmapCallback callback) {
        boolean watermarkVisible = false;
        if (watermarkView.getVisibility() == View.VISIBLE) {
            watermarkView.setVisibility(View.GONE);
            watermarkVisible = true;
        }
        Bitmap dc = captureDecorateLayer();
        if (dc != null) {
            tmpFilter = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
            tmpFilter.a(dc);
            renderer.addFilter(tmpFilter);
        }
        final boolean restore = watermarkVisible;
        renderer.setPreviewCallback(new CameraRenderer.BitmapCallback() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tmpFilter != null) {
                            renderer.removeFilter(tmpFilter);
                            tmpFilter = null;
                        }
                        if (restore) {
                            watermarkView.setVisibility(View.VISIBLE);
                        }
                        if (callback != null) {
                            callback.onBitmap(bitmap);
                        }
                    }
                });
            }
        });
        gpuImageView.a();
    }

    private jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter tmpFilter;

    /**
     * Clears text and stickers, removes the black corner, selects filter 0 and sets zoom 0;
     * filterFragment must already exist.
     */
    private void resetEdits() {
        decorateText.clear();
        if (blackCornerFilter != null) {
            renderer.removeFilter(blackCornerFilter);
            blackCornerFilter = null;
        }
        filterFragment.setBlackCornerSelected(false);
        filterFragment.selectFilter(0, true, false, false);
        renderer.setZoom(0);

        filterIndex = 0;
    }

    /**
     * Lets the filter panel select any position.
     */
    @Override
    public boolean isPositionLocked() {
        return false;
    }

    /**
     * Rebuilds the renderer's blend filters for the chosen position: the previous set is removed
     * and the new one added, with the effect filter's params taken from FilterRegistry. An empty
     * list leaves the renderer unchanged, though the index and dirty flag are already updated.
     */
    @Override
    public void onPositionSelected(int animToPosition) {
        if (blackCornerToast != null && blackCornerToast.getVisibility() == View.VISIBLE) {
            blackCornerToast.setVisibility(View.GONE);
        }
        filterIndex = animToPosition;
        dirty = true;
        resetSaveButton();

        List<GPUImageFilter> filters = FilterRegistry.createBlendGpuFilters(getContext(), animToPosition);
        if (!filters.isEmpty()) {
            if (filterBitmaps != null && !filterBitmaps.isEmpty()) {
                renderer.removeFilters(filterBitmaps);
                filterBitmaps.clear();
            }
            if (filterBitmaps != null) {
                filterBitmaps.addAll(filters);
            }
            renderer.addFilters(filterBitmaps);
            renderer.getEffectFilter().setParams(FilterRegistry.getFilterParams(animToPosition));

            gpuImageView.a();
        }
    }

    /**
     * Updates the group and name labels shown over the preview.
     */
    @Override
    public void onFilterChanged(String filterName, String groupName, boolean showIndex) {
        if (filterGroupText != null) {
            filterGroupText.setText(groupName);
        }
        if (filterNameText != null) {
            filterNameText.showName(filterName);
        }
    }

    /**
     * Toggles the black corner from the panel and reports it.
     */
    @Override
    public void onCornerToggled() {
        toggleBlackCorner();
        gpuImageView.a();
        new EditPagePicReport().report((byte) 1, (byte) 1, (byte) 11);
    }

    /**
     * Request codes shared by the startActivityForResult calls and onActivityResult.
     */
    private static final int Edit_TYPE_PAINT = 16;
    private static final int Edit_TYPE_STICKER_ADD = 1;

}
