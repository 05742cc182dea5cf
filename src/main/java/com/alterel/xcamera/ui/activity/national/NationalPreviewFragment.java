/*
 * Builds a poster preview from a user picture. The picture comes either from a file path (album
 * mode) or from WatermarkCache. It runs the picture and a gender-chosen template through a face
 * swapper on a background task, overlays name, pinyin, a random city and a rounded time stamp with
 * sticker filters, and shows the result in a GPUImageView. Background results reach the UI only
 * through PreviewHandler messages 4, 5 and 6. Save and share both capture the displayed image
 * through a CameraRenderer callback and write a JPEG. The saving, sharing and exitRequested flags,
 * plus savedPath, decide whether a later share recaptures or reuses the saved file.
 */
package com.alterel.xcamera.ui.activity.national;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.frame.ImageFrameProvider;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.sticker.MixFaceConfig;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.sticker.GroupFilter;
import com.alterel.xcamera.filter.sticker.StickerFilter;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.activity.GuideShareActivity;
import com.alterel.xcamera.ui.activity.PaintFlags;
import com.alterel.xcamera.ui.activity.SaveBitmapTask;
import com.alterel.xcamera.ui.activity.WatermarkCache;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ImageCacheHelper;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.ViewStyleUtils;
import com.cmcm.xcamera.faceswap.swap.AbstractFaceSwapper;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;
import com.cmcm.xcamera.faceswap.swap.ModeFaceSwapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.co.cyberagent.app.context.AppContextHolder;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * Setup is split across the lifecycle: onCreateView reads arguments and picks the template,
 * onViewCreated validates them and wires views and the renderer, and onActivityCreated animates
 * buttons and reports readiness through PreviewListener.
 */
public class NationalPreviewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * View ids restyled by the first flag of setViewsEnabled.
     */
    private static int[] closeIds = {R.id.iv_pic_edit_close};
    /**
     * View ids restyled by the second flag of setViewsEnabled.
     */
    private static int[] toolIds = {R.id.iv_pic_edit_text, R.id.iv_pic_edit_tiezhi, R.id.iv_pic_edit_filter,
            R.id.iv_pic_edit_share, R.id.iv_pic_edit_sticker, R.id.tv_pic_edit_text, R.id.tv_pic_edit_tiezhi,
            R.id.tv_pic_edit_filter, R.id.tv_pic_edit_sticker, R.id.iv_pic_edit_crop, R.id.tv_pic_edit_crop};

    /**
     * FaceSwapTask picks one entry uniformly at random for each result; the embedded line break
     * puts the Chinese and English names on separate lines of the overlay text.
     */
    private String[] cityNames = {"悉尼\nSydney", "迪拜\nDubai", "东京\nTokyo", "伦敦\nLondon", "巴黎\nParis",
            "罗马\nRome", "巴塞罗那\nBarcelona", "纽约\nNewyork", "马尔代夫\nMaldives", "巴厘岛\nBali",
            "埃及\nEgypt", "莫斯科\nMoscow", "夏威夷\nHawaii", "土耳其\nTurkey", "新加坡\nSingapore",
            "南极\nAntarctica", "伊拉克\nIraq", "百慕大\nBermuda", "索马里\nSomalia", "南非\nSouth Africa",
            "平壤\nPyongyang", "撒哈拉\nSahara", "阿富汗\nAfghanistan", "刚果\nCongo", "罗布泊\nLop Nor"};

    private PictureInfo pictureInfo;
    private String picturePath;
    private boolean deleteAfterUse = false;
    private PicEditSaveButton saveButton;
    private AlphaBtn backButton;
    private AlphaBtn shareButton;
    private TextView backText;
    private TextView shareText;
    private LinearLayout backLayout;
    private LinearLayout shareLayout;
    private String savedPath;
    /**
     * A value of 2 means album mode; readArguments falls back to 1 when the argument is missing.
     */
    private int fromType;
    /**
     * Stays -1 until a share dialog item is picked; shareByType only acts on types 1 to 5, so -1
     * shares nothing.
     */
    private int shareType = -1;
    /**
     * Set to true once a save has been requested or completed; saveOrExit(true) then reuses
     * savedPath instead of capturing again, unless sharing is true.
     */
    private boolean exitRequested = false;
    private boolean sharing = false;
    /**
     * Guards saveOrExit against overlapping captures; it is cleared in the save callback.
     */
    private boolean saving = false;

    private String name;
    private String gender;
    /**
     * List of pinyin syllables; composeResult joins them with a separator after the first one.
     */
    private ArrayList namePinyin;
    private StickerInfo stickerInfo;

    /**
     * Renders the displayed picture; its capture callback delivers the bitmap that saveBitmap
     * writes.
     */
    private CameraRenderer filter;
    private GPUImageView gpuImageView;
    private GPUImageRenderer gpuImage;
    private List<GPUImageFilter> filters = new ArrayList<>();

    private View loadingParent;
    private View loadingView;
    private ImageView loadingImage;
    private ImageView loadedImage;
    private ViewStub hintStub;

    private View rootView;
    private PreviewListener listener;
    private PreviewHandler handler;
    private ShareDialog shareDialog;

    /**
     * Current source or displayed bitmap; it is replaced by showBitmap and recycled in onDestroy.
     */
    private Bitmap picture;
    /**
     * Created lazily and reused, so applyResource can update paths on the same face swapper.
     */
    private FaceSwapTask task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before anything else because the face swap callbacks and the delayed runnables
        // all post to it.
        handler = new PreviewHandler(this);
        // Must run before the template is chosen, since gender comes from the arguments.
        readArguments();

        rootView = inflater.inflate(R.layout.national_preview_fragment, null);

        // Describes the built-in template set: its source, local directory and version are fixed
        // here, not read from arguments.
        stickerInfo = new StickerInfo();
        stickerInfo.setFrom(0);
        stickerInfo.setLocalDir("nationalDay");
        stickerInfo.setVersion(16);
        // The match ignores case: "boy" selects "man" and "girl" selects "woman"; any other or
        // null gender leaves the sticker name unset.
        if ("boy".equalsIgnoreCase(gender)) {
            stickerInfo.setName("man");
        } else if ("girl".equalsIgnoreCase(gender)) {
            stickerInfo.setName("woman");
        }
        return rootView;
    }

    /**
     * Album mode decodes picturePath; every other mode takes its bitmap from WatermarkCache.
     */
    private boolean isFromAlbum() {
        return fromType == 2;
    }

    /**
     * Returns the application-wide context held by AppContextHolder instead of the host activity,
     * so toasts and decoding do not depend on attachment.
     */
    @Override
    public Context getContext() {
        return AppContextHolder.context;
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Wiring only happens on a fresh creation with valid arguments; a restore from saved state
     * closes the fragment instead of rebuilding.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: buttons are found before bindClicks dereferences them, and
        // setupGpuImage must run before loadInitialImage uses gpuImageView and gpuImage.
        if (hasValidArguments() && savedInstanceState == null) {
            hintStub = (ViewStub) rootView.findViewById(R.id.mapping_swapface_hint);
            findButtons();
            findLoadingViews();
            bindClicks();
            setupGpuImage();
            loadInitialImage();
        } else {
            close();
        }
    }

    /**
     * Ensures a task exists, hands it a fitted copy of the picture with recycleSource false, and
     * starts the face swap only when the sticker is a mix-face one.
     */
    private void loadPicture() {
        Sticker sticker = ConfigUtils.getSticker(stickerInfo);
        if (task == null) {
            task = new FaceSwapTask();
        }

        if (picture != null) {
            task.setBitmap(ImageUtil.fitBitmap(picture), false);
        }

        // For a non-mix-face sticker nothing is started, so the preview keeps showing the
        // unprocessed picture.
        if (FaceUtils.isMixFace(sticker)) {
            startLoad(stickerInfo, sticker);
        }
    }

    /**
     * Installs a non-mirrored CameraRenderer on the view and makes the view fill its
     * RelativeLayout parent.
     */
    private void setupGpuImage() {
        filter = new CameraRenderer(RenderMode.DEFAULT);
        filter.setMirrored(false);
        gpuImageView = (GPUImageView) findView(R.id.gpuimage);
        gpuImageView.setFilter(filter);
        gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
        gpuImage = gpuImageView.getGPUImage().d();
        gpuImage.b(255, 255, 255);

        int w;
        int h;
        w = RelativeLayout.LayoutParams.MATCH_PARENT;
        h = RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        gpuImageView.setLayoutParams(params);
    }

    /**
     * Resolves the template image paths and schedules the task. Default stickers use only the
     * first target, prefixed with the sticker's local path and decoded from assets. Other stickers
     * get every target joined to resPath.
     */
    private void applyResource(MixFaceConfig config, String resPath) {
        String[] targets;
        boolean fromAssets = false;
        // In this branch task is not created, so it relies on loadPicture having created it
        // already.
        if (stickerInfo != null && stickerInfo.isFromDefault()) {
            targets = new String[]{stickerInfo.getLocalPath() + config.getTargets()[0]};
            fromAssets = true;
        } else {
            targets = config.getTargets();
            // For example, resPath "dir" and target "a.jpg" give "dir" + File.separator + "a.jpg".
            for (int i = 0; i < targets.length; i++) {
                targets[i] = resPath + File.separator + targets[i];
            }
            if (task == null) {
                task = new FaceSwapTask();
            }
        }

        task.setSource(fromAssets, targets);
        // running is set inside run and cleared by the swapper callback, so a call made while a
        // swap is in flight only replaces the paths and does not queue another run.
        if (!task.running) {
            ImageCacheHelper.execute(task);
        }
    }

    /**
     * The loading overlay also blocks taps, because onClick returns early while loadingParent is
     * visible.
     */
    private void showLoading() {
        if (loadingParent != null) {
            loadingParent.setVisibility(View.VISIBLE);
        }

        if (loadingView != null) {
            // Spins about the view's centre, one turn per 1500 ms, repeating with no end until
            // hideLoading clears it.
            RotateAnimation rotate = new RotateAnimation(0F, 360F, RotateAnimation.RELATIVE_TO_SELF,
                    0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(1500);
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
     * Shows the spinner before scheduling, so hideLoading in the message-4 handler always has
     * something to hide.
     */
    private void startLoad(StickerInfo stickerInfo, Sticker sticker) {
        showLoading();
        applyResource(sticker.getMixFace(), stickerInfo.getLocalPath());
    }

    /**
     * Runs on the main thread through message 4 with the composed poster; null, recycled bitmaps
     * or a finished fragment leave the view unchanged.
     */
    private void showBitmap(Bitmap bitmap) {
        this.picture = bitmap;
        if (picture != null && !picture.isRecycled() && !isFinished()) {
            int w = picture.getWidth();
            int h = picture.getHeight();

            gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE);
            // Math.min caps the value passed here at the screen width, so a 1080 px-wide bitmap on
            // a 720 px screen passes 720.
            gpuImage.a(Math.min(w, ScreenUtils.getScreenWidth(getContext())), null);
            // The display size is derived from the bitmap's own dimensions here, whereas
            // setupPreview uses pictureInfo's dimensions.
            ScreenUtils.FitSize size = ScreenUtils.getFitSize(getContext(), w, h);
            gpuImageView.a(size.width, size.height);

            gpuImage.a();
            gpuImageView.a(picture, false);
        }
    }

    /**
     * Adds one text sticker to the group; a null element, meaning the template has no such text
     * slot, adds nothing.
     */
    private void addInfoItem(Element element, GroupFilter groupFilter, String text, String localPath) {
        if(element != null) {
            StickerFilter stickerFilter = new StickerFilter();
            stickerFilter.setSticker(element);
            stickerFilter.setStickerDir(localPath);
            stickerFilter.setStickerName(text);
            groupFilter.addSubFilter(stickerFilter);
        }
    }

    /**
     * Renders the face-swapped bitmap plus text stickers into a fresh bitmap at a 3:4 width to
     * height ratio. It returns null when the sticker config is missing or rendering throws, and
     * the handler then shows the hint instead of a result.
     */
    private Bitmap composeResult(String name, ArrayList namePinyin, String cityName, Bitmap bitmap){
        Sticker sticker = ConfigUtils.getSticker(stickerInfo);
        if (sticker != null) {
            GroupFilter groupFilter = new GroupFilter();
            if (sticker.getText() != null) {
                // Only the first syllable is followed by "/": ["zhang", "san", "feng"] gives
                // "zhang/sanfeng".
                String pinyin = "";
                for (int i = 0; i < namePinyin.size(); i++) {
                    pinyin += namePinyin.get(i);
                    if (i == 0) {
                        pinyin += "/";
                    }
                }
                addInfoItem(sticker.getText(), groupFilter, name + "\n" + pinyin, stickerInfo.getLocalPath());
            }
            // Always attempted, since addInfoItem itself skips a null text2 slot.
            addInfoItem(sticker.getText2(), groupFilter, cityName, stickerInfo.getLocalPath());
            if (sticker.getText3() != null) {
                // Same join as above but with a full-width comma after the first syllable:
                // "zhang，sanfeng".
                String pinyin = "";
                for (int i = 0; i < namePinyin.size(); i++) {
                    pinyin += namePinyin.get(i);
                    if (i == 0) {
                        pinyin += "，";
                    }
                }
                addInfoItem(sticker.getText3(), groupFilter, name + "\n" + pinyin, stickerInfo.getLocalPath());
            }

            // Two hours ahead, rounded down to five minutes
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMM yy", Locale.ENGLISH);
            java.util.Date curDate = new java.util.Date();
            // Worked example: a current time of 10:03:20 becomes 12:03:20, and subtracting the
            // remainder modulo 300000 ms leaves 12:00:00.
            long mills = 1000*60*60*2 + System.currentTimeMillis();
            curDate.setTime(mills - mills%(1000*60*5));
            // The pattern yields a two-digit day, the English month abbreviation, a space and a
            // two-digit year, all uppercased.
            String str = sdf.format(curDate).toUpperCase();
            addInfoItem(sticker.getText4(), groupFilter, str, stickerInfo.getLocalPath());

            // Formats the same rounded instant, so 12:00:00 prints as "1200"; this formatter uses
            // the default locale.
            sdf = new SimpleDateFormat("HHmm");
            str = sdf.format(curDate);
            addInfoItem(sticker.getText5(), groupFilter, str, stickerInfo.getLocalPath());

            int width = bitmap.getWidth();
            // The integer cast truncates: width 600 gives 800, and width 601 gives 801 (from
            // 801.33).
            int height = (int)(1.0f*width*4/3);

            GPUImageRenderer renderer = new GPUImageRenderer(groupFilter);
            // An offscreen buffer of exactly the output size; the group filter and buffer are
            // released only on the success path before the result is returned.
            PixelBuffer pass = new PixelBuffer(width, height, width, height);

            renderer.a(width);
            renderer.a(Rotation.NORMAL, false, false);

            renderer.a(jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP);
            pass.a(renderer);
            renderer.b(bitmap, false);
            try {
                Bitmap result = pass.b();
                groupFilter.destroy();
                renderer.a();
                pass.a();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Gets the source picture and starts processing. Album mode decodes the file through a
     * callback; other modes take the shared bitmap synchronously. Either source closes the
     * fragment when no bitmap is obtained.
     */
    private void loadInitialImage() {
        if (isFromAlbum() && !TextUtils.isEmpty(picturePath)) {
            File imageFile = new File(picturePath);

            gpuImageView.a(imageFile, false, new GPUImageView.b() {
                @Override
                public void a(Bitmap bmp) {
                    // A decode failure closes the fragment; a result arriving after the fragment
                    // finished is dropped without starting a swap.
                    if (bmp == null) {
                        close();
                    } else if (!isFinished()) {
                        picture = bmp;
                        loadPicture();
                    }
                }
            });
        } else {
            // The cached bitmap is shown right away through setupPreview, so the user sees the raw
            // picture while the face swap runs.
            Bitmap bitmap = WatermarkCache.takeSharedBitmap();
            if (bitmap == null) {
                close();
            } else {
                setupPreview(bitmap);
                picture = bitmap;
                // Restyles both id groups from PaintFlags' undo and redo states.
                setViewsEnabled(PaintFlags.isUndoEnabled(),PaintFlags.isRedoEnabled());
                loadPicture();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeFilter();
    }

    /**
     * The filter is null when onViewCreated closed instead of wiring, so these calls are skipped
     * in that case.
     */
    private void resumeFilter() {
        if (filter != null) {
            // filter.resume is handed to gpuImage as a Runnable rather than called directly on
            // this thread.
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    filter.resume();
                }
            });
            gpuImageView.a();
        }
    }

    @Override
    public void onPause() {
        pauseFilter();
        super.onPause();
    }

    /**
     * Mirrors resumeFilter; it runs before super.onPause so the filter is paused while the
     * fragment is still resumed.
     */
    private void pauseFilter() {
        if (filter != null) {
            gpuImage.a(new Runnable() {
                @Override
                public void run() {
                    filter.pause();
                }
            });
            gpuImageView.a();
        }
    }

    /**
     * Buttons already exist here because onViewCreated runs first; animateButtons null-checks
     * backButton for the case where wiring was skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        animateButtons();
        // Waits for the first layout pass, then posts onPreviewReady so the host learns about it
        // after that pass completes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPreviewReady();
                        }
                    }
                });

                // Removed on the first callback, so the listener receives onPreviewReady at most
                // once.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shows the bitmap at a size fitted to the screen from pictureInfo's width and height;
     * pictureInfo is non-null here because hasValidArguments required it.
     */
    private void setupPreview(Bitmap bitmap) {
        gpuImage.a(Rotation.NORMAL, false, false);
        gpuImage.a(bitmap.getWidth());

        ScreenUtils.FitSize size = ScreenUtils.getFitSize(getContext(), pictureInfo.getWidth(), pictureInfo.getHeight());

        gpuImageView.a(size.width, size.height);
        gpuImageView.a(bitmap, false);
        this.picture = bitmap;
    }

    /**
     * These views are looked up but not used elsewhere in this class.
     */
    private void findLoadingViews() {
        loadingImage = (ImageView) findView(R.id.loadingImageView);
        loadedImage = (ImageView) findView(R.id.loadedImageView);
    }

    /**
     * The two loading views are optional in the layout and are null-guarded; they get this
     * listener so taps on the overlay are consumed by onClick.
     */
    private void findButtons() {
        saveButton = (PicEditSaveButton) findView(R.id.iv_pic_edit_save);
        backButton = (AlphaBtn) findView(R.id.simple_capture_back_btn);
        backText = (TextView) findView(R.id.simple_capture_back_tv);
        backLayout = (LinearLayout) findView(R.id.simple_capture_back_layout);
        shareButton = (AlphaBtn) findView(R.id.simple_capture_share_btn);
        shareText = (TextView) findView(R.id.simple_capture_share_tv);
        shareLayout = (LinearLayout) findView(R.id.simple_capture_share_layout);
        loadingParent = rootView.findViewById(R.id.img_loading_parent);
        loadingView = rootView.findViewById(R.id.img_loading);

        if (loadingParent != null) {
            loadingParent.setOnClickListener(this);
        }

        if (loadingView != null) {
            loadingView.setOnClickListener(this);
        }
    }

    /**
     * No null checks here: the layout must contain every button id that findButtons looks up.
     */
    private void bindClicks() {
        backButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        shareText.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Always returns false, so back presses are left to the caller.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Tears down the renderer and removes this fragment. It is also called from onViewCreated and
     * from the async decode callback.
     */
    @Override
    public void close() {
        // Destruction of the filter is handed to gpuImage as a Runnable; the filter is non-null
        // whenever gpuImage is, since setupGpuImage assigns both.
        if (gpuImage != null) {
            gpuImage.b(new Runnable() {
                @Override
                public void run() {
                    filter.destroy();
                }
            });
        }

        if (gpuImageView != null) {
            gpuImageView.a();
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        // Allowing state loss lets close run from async callbacks even after the activity has
        // saved its state.
        ft.commitAllowingStateLoss();
        // The listener is notified right after the removal is committed, not after the fragment is
        // actually destroyed.
        if (listener != null) {
            listener.onPreviewClosed();
        }
    }

    /**
     * Frees the displayed bitmap and cancels pending hint messages so they do not toggle hintStub
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (picture != null && !picture.isRecycled()) {
            picture.recycle();
        }
        handler.removeMessages(5);
        handler.removeMessages(6);
        if (isFromAlbum() && gpuImageView != null && gpuImageView.getGPUImage() != null) {
            gpuImageView.getGPUImage().e();
        }
        // The delayed GC request goes through the handler, which holds the fragment only weakly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.gc();
                } catch (Exception e) {
                }
            }
        }, 1 * 1000);
    }

    /**
     * Dispatches taps for save, share and back; every other id, including the loading views, does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        // Any tap is ignored while the face swap spinner is showing.
        if (loadingParent != null && loadingParent.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_pic_edit_save:
                savePicture();
                break;
            case R.id.simple_capture_share_tv:
            case R.id.simple_capture_share_layout:
            case R.id.simple_capture_share_btn:
                // Reports category 1 on every share tap, even if the dialog is already open and
                // the tap is then ignored.
                reportAction(1);
                if (shareDialog != null && shareDialog.isShowing()) {
                    return;
                }
                // In album mode, when the save button is in state 1, an ACTION_UP event at (0, 0)
                // is fed to it before sharing.
                if (isFromAlbum() && saveButton.getButtonState() == 1) {
                    saveButton.onTouchEvent(MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP, 0, 0, 0));
                }
                // With no share targets, the code saves and then shares through the system
                // chooser; otherwise the dialog lets the user pick a target first.
                if (ShareTargets.getAllShareTargets().size() > 0) {
                    showShareDialog(getActivity());
                } else {
                    saveOrExit(true);
                }
                break;
            case R.id.simple_capture_back_layout:
            case R.id.simple_capture_back_btn:
            case R.id.simple_capture_back_tv:
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Shows an in-layout toast tagged "self_toast". While one is on screen, further calls are
     * dropped, and each toast is removed after 2 s. rootView must be a RelativeLayout.
     */
    private void showToast(String text) {
        if (rootView.findViewWithTag("self_toast") == null) {
            final TextView toast = new TextView(AppContextHolder.context);
            toast.setPadding(DensityUtil2.dpToPx(16), DensityUtil2.dpToPx(6), DensityUtil2.dpToPx(16), DensityUtil2.dpToPx(6));
            toast.setBackground(getResources().getDrawable(R.drawable.video_edit_corner_toast_bg));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toast.setText(text);
            toast.setTextSize(14);
            toast.setTextColor(getResources().getColor(R.color.white));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Fixed distance from the bottom of the root layout, converted from dp to pixels.
            params.bottomMargin = DensityUtil2.dpToPx(184.75f);
            toast.setLayoutParams(params);
            toast.setTag("self_toast");
            ((RelativeLayout) rootView).addView(toast);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) rootView).removeView(toast);
                }
            }, 2000);
        }
    }

    /**
     * In album mode with the save button in state 1, the first tap only switches it to state 0 and
     * turns on overlays; a later tap saves.
     */
    private void savePicture() {
        if (isFromAlbum()) {
            if (saveButton.getButtonState() == 1) {
                saveButton.setButtonState(0);
                filter.setOverlaysEnabled(true);
            } else {
                // exitRequested is set right after the asynchronous save starts, before the file
                // exists.
                saveOrExit(false);
                exitRequested = true;
            }
        } else {
            saveOrExit(false);
            exitRequested = true;
        }
    }

    /**
     * Copies the launch arguments into fields; every field keeps its default when the bundle is
     * null.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            picturePath = bundle.getString("extra_picture_path");
            deleteAfterUse = bundle.getBoolean("extra_delete_picture", false);
            // Defaults to 1, so an argument-less launch is treated as non-album.
            fromType = bundle.getInt("extra_from_type", 1);
            pictureInfo = bundle.getParcelable("extra_picture_info");

            namePinyin = bundle.getStringArrayList("PARAM_NAME_PINYIN");
            name = bundle.getString("PARAM_NAME");
            gender = bundle.getString("PARAM_GENDER");
        }
    }

    /**
     * pictureInfo is mandatory. In album mode the file at picturePath must also exist, otherwise a
     * toast is shown and the fragment is closed by the caller.
     */
    private boolean hasValidArguments() {
        if (pictureInfo == null) {
            return false;
        } else {
            if (isFromAlbum()) {
                File picture = new File(picturePath);
                if (!picture.exists()) {
                    Toast.makeText(getContext(), "目标文件丢失，请重新选择", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Shared entry point for save (isShare false) and share (isShare true). It either captures the
     * rendered image and saves it, or shares the already saved file.
     */
    private void saveOrExit(final boolean isShare) {

        // Drops the call while a capture is pending, so repeated taps do not write duplicate
        // files.
        if (saving) {
            return;
        }

        // The rotation starts 200 ms later and only for plain saves; shares show no spinner on the
        // save button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShare) {
                    saveButton.startRotation();
                }
            }
        }, 200);

        // The capture path is taken unless isShare is true, exitRequested is true and sharing is
        // false. For example, sharing after a completed save skips capture and reuses savedPath.
        if ((sharing || !exitRequested) || !isShare) {
            saving = true;

            // The callback is installed before the gpuImageView call below, so the captured bitmap
            // reaches saveBitmap with the same isShare value.
            filter.setCaptureCallback(new CameraRenderer.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    saveBitmap(bitmap, isShare);
                }
            });
            gpuImageView.a();
        } else {
            // The dialog is dismissed before sharing so the chosen target opens on top of this
            // screen.
            if (shareDialog != null && shareDialog.isShowing()) {
                try {
                    shareDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no configured targets, the system chooser is used; otherwise shareType picks a
            // specific helper.
            if (ShareTargets.getAllShareTargets().size() == 0) {
                shareImage(savedPath);
            } else {
                shareByType();
            }
            sharing = false;
        }
    }

    /**
     * Writes the bitmap as a JPEG under the camera directory, then, unless the fragment has
     * finished, either confirms the save or shares the new file.
     */
    private void saveBitmap(final Bitmap finalBitmap, final boolean isShare) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The timestamp pattern has millisecond precision, e.g. "master_" followed by 17 digits;
        // the name gets ".jpg" appended.
        String title = "master_" + format.format(new Date());
        String name = title + ".jpg";
        String dir = StoragePaths.getCameraPath();
        new SaveBitmapTask(getContext(), finalBitmap, dir, name, new SaveBitmapTask.SaveCallback() {
            @Override
            public void onSaved(String saved) {
                // Runs for every save, so share buttons become usable again even after a failed or
                // aborted share.
                resetShareButtons();
                if (finalBitmap != null) {
                    finalBitmap.recycle();
                }

                // Stored before any branch, so a later share without recapture uses this path.
                savedPath = saved;
                if (!isFinished()) {
                    if (!isShare) {
                        // Posted to rootView so the button and toast updates happen on the UI
                        // thread.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                saveButton.finishRotation();
                                showToast("成功保存到相册");
                                saveButton.setClickable(true);
                            }
                        });
                    } else {
                        if (shareDialog != null && shareDialog.isShowing()) {
                            try {
                                shareDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (ShareTargets.getAllShareTargets().size() == 0) {
                            shareImage(savedPath);
                        } else {
                            shareByType();
                        }
                    }
                }

                // The flags are reset even if the fragment has finished; exitRequested true makes
                // the next share reuse this file.
                saving = false;
                sharing = false;
                exitRequested = true;
                ConfigStore.setHasSaveShare(true);
            }
        }, true).execute();
    }

    /**
     * Restores the share button to full opacity and makes it enabled and clickable.
     */
    private void resetShareButtons() {
        shareButton.setAlpha(1.0f);
        shareButton.setEnabled(true);
        shareButton.setClickable(true);
    }

    /**
     * Builds the dialog once with three columns; later calls reuse it, so the target list is fixed
     * at the first show.
     */
    private void showShareDialog(Context context) {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(context);
            shareDialog.setColumnCount(3);
            shareDialog.setShareTargets(ShareTargets.getAllShareTargets());
            shareDialog.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTargets.ShareTarget target) {
                    // A null target is ignored; otherwise its type is remembered for shareByType,
                    // and the share proceeds through saveOrExit.
                    if (target != null) {
                        shareType = target.targetType;
                        saveOrExit(true);
                    }
                }
            });
        }

        shareDialog.show();
    }

    /**
     * Routes savedPath to a service helper by shareType and reports a matching category: 3 goes to
     * QQ (4), 5 to Qzone (5), 1 to a WeChat friend (2), 4 to the WeChat timeline (3) and 2 to
     * Weibo (6).
     */
    private void shareByType() {
        String path = "file://" + savedPath;
        switch (shareType) {
            case 3:
                QqShareHelper.shareImageToQq(getActivity(), path);
                reportAction(4);
                break;
            case 5:
                QqShareHelper.shareToQzone(getActivity());
                reportAction(5);
                // The Qzone helper gets no path; an optional guide screen is opened 600 ms later
                // when ConfigStore enables it.
                if (ConfigStore.isShowGuidePictureQqZone()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuideShareActivity.startGuide(getActivity(), 3, false);
                        }
                    }, 600);
                }
                break;
            case 1:
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), path);
                reportAction(2);
                break;
            case 4:
                WeChatShareHelper.shareImageToWeChatTimeline(getActivity(), path);
                reportAction(3);
                break;
            case 2:
                WeiboShareHelper.shareImageToWeibo(getActivity(), path);
                reportAction(6);
                break;
        }
    }

    /**
     * Sends a share event with fixed first value 4, the given category, and source 2 for album
     * mode or 1 otherwise.
     */
    private void reportAction(int category) {
        ShareEvent event = new ShareEvent();
        event.reportShare(4, category,
                this.isFromAlbum() ? 2 : 1);
    }

    /**
     * Opens the system chooser with the saved file as EXTRA_STREAM; NEW_TASK is set on the inner
     * send intent.
     */
    private void shareImage(String savedPath) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + savedPath));
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Master相机"
        );
        startActivity(Intent.createChooser(intent,
                "来自Master相机"));
    }

    /**
     * Makes back, save and share visible; only the back button fades in, from alpha 0 to 1 over
     * 200 ms.
     */
    private void animateButtons() {
        if (backButton != null) {
            AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation out = new AlphaAnimation(0.0f, 1.0f);

            in.setDuration(200);
            out.setDuration(200);

            backButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            backButton.startAnimation(in);
        }
    }

    /**
     * Each flag independently picks the light or normal style for its group of ids.
     */
    private void setViewsEnabled(boolean enabled, boolean tool_enabled) {
        if (enabled) {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, false);
        }

        if (tool_enabled) {
            ViewStyleUtils.setLightStyleByView(rootView, toolIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, toolIds, false);
        }
    }

    /**
     * Must be set before the first layout pass for onPreviewReady to reach the listener.
     */
    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Runs result and hint messages on the thread that created it. Message 4 carries a result or
     * nothing, 5 shows the hint, and 6 hides it.
     */
    static class PreviewHandler extends Handler {
        /**
         * A weak reference, so queued or delayed messages do not keep a destroyed fragment alive;
         * they are dropped once it is collected.
         */
        WeakReference<NationalPreviewFragment> activity;

        PreviewHandler(NationalPreviewFragment act) {
            activity = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            NationalPreviewFragment act = activity.get();
            if (act != null) {
                switch (msg.what) {
                    case 4:
                        act.hideLoading();
                        if (msg.obj instanceof Bitmap) {
                            act.showBitmap((Bitmap) msg.obj);
                        } else {
                            // A missing or non-bitmap result, from failure or a null
                            // composeResult, shows the hint instead of a picture.
                            sendEmptyMessage(5);
                        }
                        break;
                    case 5:
                        if (act.hintStub != null) {
                            act.hintStub.setVisibility(View.VISIBLE);
                            // The hint hides itself 1.5 s after being shown by queuing message 6.
                            sendEmptyMessageDelayed(6, 1500);
                        }
                        break;
                    case 6:
                        if (act.hintStub != null) {
                            act.hintStub.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Background job run by ImageCacheHelper. It decodes the template images and hands the source
     * picture plus the first template to the face swapper. The swapper's callback composes the
     * poster and posts message 4.
     */
    private class FaceSwapTask implements Runnable {
        private AbstractFaceSwapper faceSwapper;
        private String[] paths;
        private Bitmap sourceBitmap;
        private boolean fromAssets;
        private boolean recycleSource;
        /**
         * Guards applyResource from scheduling a second run; it is true from the start of run
         * until the swapper calls back.
         */
        private boolean running;

        /**
         * Replaces the template paths; a run already in flight has read the old array.
         */
        public void setSource(boolean fromAssets, String... paths) {
            this.paths = paths;
            this.fromAssets = fromAssets;
        }

        public FaceSwapTask() {
            // Built once per task, with the application context and the mode value 2; both
            // callbacks clear running.
            faceSwapper = new ModeFaceSwapper(AppContextHolder.context, new AbstractFaceSwapper.Callback() {
                // Recycles the source only when setBitmap asked for it; loadPicture passes false,
                // so its fitted copy is left alone here.
                private void releaseSource() {
                    if (recycleSource && sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        sourceBitmap.recycle();
                        sourceBitmap = null;
                    }
                }

                @Override
                public void onFrame(Bitmap bitmap, FaceLandmarks faceLandmarks) {
                    releaseSource();
                    // With 25 entries, nextInt returns an index from 0 to 24.
                    int index = new Random().nextInt(cityNames.length);
                    // composeResult runs inside the callback, and its result, possibly null, is
                    // posted as message 4 for the UI thread.
                    handler.obtainMessage(4, composeResult(name, namePinyin, cityNames[index], bitmap)).sendToTarget();
                    running = false;
                    Logger.debug("onFinish: result is null=" + (bitmap == null));
                }

                @Override
                public void onFailed(int errorCode) {
                    releaseSource();
                    handler.sendEmptyMessage(4);
                    running = false;
                }
            }, 2);
        }

        public void setBitmap(Bitmap bitmap, boolean recycleSource) {
            this.sourceBitmap = bitmap;
            this.recycleSource = recycleSource;
        }

        @Override
        public void run() {

            // With no paths, run returns before setting running, and no callback or message
            // follows.
            if (paths == null || paths.length == 0) {
                return;
            }
            running = true;
            // Only results[0] is passed to the swapper, though every path is decoded.
            Bitmap[] results = new Bitmap[paths.length];
            for (int i = 0; i < paths.length; i++) {
                if (fromAssets) {
                    results[i] = ImageFrameProvider.decodeAsset(getContext(), paths[i]);
                } else {
                    results[i] = ImageUtil.loadFixedBitmap(paths[i]);
                }

            }
            // Album mode reloads the full file from picturePath instead of using sourceBitmap from
            // setBitmap.
            if (isFromAlbum()) {
                faceSwapper.setImages(ImageUtil.loadFixedBitmap(picturePath), results[0]);
            } else {
                faceSwapper.setImages(sourceBitmap, results[0]);
            }
        }
    }

    /**
     * onPreviewReady fires once after the first layout; onPreviewClosed fires from every close
     * call.
     */
    public interface PreviewListener {
        void onPreviewReady();

        void onPreviewClosed();
    }
}
