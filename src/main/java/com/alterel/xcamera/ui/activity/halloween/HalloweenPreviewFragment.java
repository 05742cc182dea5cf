/*
 * Shows a picture in a preview, runs a festival-template face swap on it in the background, and
 * lets the user save or share what is displayed. onCreateView registers a download receiver,
 * creates the PreviewHandler and reads the arguments. onViewCreated then validates them, sizes the
 * preview and loads the picture. It decodes the picture from a file on a worker thread when
 * fromType is 2, and otherwise takes a shared cached bitmap. startProcessing hands sourceBitmap to
 * a HalloweenFaceSwapper. Its callbacks, like the decode result, go through PreviewHandler, so the
 * main thread updates views and clears the shared processing and clickLocked flags. Picking
 * another template in the embedded template fragment reruns startProcessing on the same source.
 */
package com.alterel.xcamera.ui.activity.halloween;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.HotspotModelChooseReport;
import com.alterel.xcamera.analytics.event.HotspotModelClickReport;
import com.alterel.xcamera.analytics.event.PassportEditEvent;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.mapping.MappingDatabase;
import com.alterel.xcamera.halloween.HalloweenFaceSwapper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.activity.GuideShareActivity;
import com.alterel.xcamera.ui.activity.PaintFlags;
import com.alterel.xcamera.ui.activity.SaveBitmapTask;
import com.alterel.xcamera.ui.activity.WatermarkCache;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.util2.BitmapLoader;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.ImageCacheHelper;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.ToastUtils;
import com.alterel.xcamera.util2.ViewStyleUtils;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.util.BitmapCompressor;
import jp.co.cyberagent.common.app.AppContextHolder;

/**
 * Acts as the single click listener for the preview, close, save, share and loading views, and
 * routes them by view id in onClick.
 */
public class HalloweenPreviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Ids styled light or dark together by setViewsVisible according to the redo flag.
     */
    private static int[] editIds = {R.id.iv_pic_edit_text, R.id.iv_pic_edit_tiezhi, R.id.iv_pic_edit_filter,
                                    R.id.iv_pic_edit_share, R.id.iv_pic_edit_sticker,
                                    R.id.tv_pic_edit_text, R.id.tv_pic_edit_tiezhi, R.id.tv_pic_edit_filter,
                                    R.id.tv_pic_edit_sticker, R.id.iv_pic_edit_crop, R.id.tv_pic_edit_crop};
    /**
     * Ids styled by setViewsVisible according to the undo flag.
     */
    private static int[] closeIds = {R.id.iv_pic_edit_close};

    /**
     * Input to the face swap. It is replaced only through setSourceBitmap, which recycles the
     * previous bitmap, or set directly from the cached shared bitmap.
     */
    private Bitmap sourceBitmap;
    /**
     * Written from the swapper's success callback, possibly off the main thread, and recycled in
     * onDestroy.
     */
    private Bitmap resultBitmap;
    /**
     * Read from the arguments with a default of 1. The value 2 selects decoding picturePath from
     * disk instead of using the cached bitmap.
     */
    private int fromType;
    private String picturePath;
    private PictureInfo pictureInfo;

    private View rootView;
    private View loadingParent;
    private View loadingView;

    private TextView saveText;
    private TextView shareText;
    private ViewStub hintStub;


    private ImageView loadingImage;
    private ImageView loadedImage;

    private ImageView previewImage;
    private AlphaBtn closeButton;

    /**
     * File path reported by the last completed save, used by shareByType and shareFile.
     */
    private String savedPath;

    private PreviewCallback callback;
    private PreviewHandler handler;

    private ShareDialog optionDialog;

    private HalloweenTemplateFragment templateFragment;
    /**
     * Target type chosen in the share dialog. The initial -1 matches no case in shareByType, so
     * nothing is shared until a target is picked.
     */
    private int shareTarget = -1;
    /**
     * Guards saveCurrentImage so a second tap cannot start a second save before onSaved clears it.
     */
    private boolean saving = false;
    private boolean usingCachedBitmap = false;
    /**
     * True from startProcessing until the handler receives a success or failure message. While it
     * is set, startProcessing returns false without doing anything.
     */
    private boolean processing = false;
    /**
     * When set, onClick ignores every click. Processing and saving set it; handler results, save
     * completion and dialog dismissal clear it.
     */
    private boolean clickLocked = false;
    private FestivalInfo festivalBean;
    private FestivalDownloadReceiver downloadReceiver;

    /**
     * The receiver is registered here and unregistered in onDestroy, so the two must stay paired.
     * readArguments may call close() before any view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloadReceiver = new FestivalDownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alterel.mastercamera.service.festivalDownload.finish");
        filter.addAction("com.alterel.mastercamera.festvail.upgrade.finish");
        getActivity().registerReceiver(downloadReceiver, filter);
        handler = new PreviewHandler(this);
        readArguments();
        // The root must be a RelativeLayout, because showToast casts it to one to add its toast
        // view.
        rootView = inflater.inflate(R.layout.halloween_preview_fragment, null);
        return rootView;
    }

    private boolean isFromType2() {
        return fromType == 2;
    }

    /**
     * Returns the application context rather than the host activity, so toasts and screen
     * measurements keep working while the fragment is detaching.
     */
    @Override
    public Context getContext() {
        return AppContextHolder.context;
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing festival bean with arguments present means readArguments already showed a
        // toast and called close, so view setup is skipped.
        if (festivalBean == null && getArguments() != null) {
            return;
        }
        // Setup runs only on a fresh start with a valid pictureInfo. On recreation from saved
        // state the fragment closes instead of restoring.
        if (validateArguments() && savedInstanceState == null) {
            hintStub = (ViewStub) rootView.findViewById(R.id.mapping_swapface_hint);
            previewImage = (ImageView) rootView.findViewById(R.id.halloween_preview_img);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.width = ScreenUtils.getScreenWidth(getContext());
            // Gives the preview a 4:3 portrait box; a 1080 px screen width yields a height of 1440
            // px.
            lp.height = (int)(4.0f * lp.width / 3.0f);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            previewImage.setLayoutParams(lp);
            initViews();
            initLoadingViews();
            bindClickListeners();
            loadPreview();
            initTemplate();
        } else {
            close();
        }
    }

    /**
     * Creates the template fragment only once. Its click listener swaps in the chosen festival
     * bean and reruns the face swap on the existing source bitmap. It returns false when
     * processing is already running, or when startProcessing throws because the source is missing
     * or recycled.
     */
    private void setupTemplateFragment() {
        if (templateFragment == null) {
            templateFragment = new HalloweenTemplateFragment();
            templateFragment.setTemplateName(festivalBean.getName());
            int backgroundColor = getResources().getColor(R.color.transparent);
            templateFragment.setBackgroundColor(backgroundColor);
            templateFragment.setOnTemplateActionListener(new HalloweenTemplateFragment.OnTemplateActionListener() {
                @Override
                public boolean onTemplateClicked(View v, final FestivalInfo bean, final int position) {
                    new HotspotModelClickReport().reportHotspotModelClick(1, bean.getName(), 2);
                    templateFragment.setTemplateName(bean.getName());
                    festivalBean = bean;
                    boolean startSuccess = false;
                    try {
                        startSuccess = startProcessing();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (startSuccess) {
                        lockClicks();
                    }
                    return startSuccess;
                }

                @Override
                public void onHideClicked() {

                }
            });

            final FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss avoids the exception a normal commit throws after the host
            // has saved its state.
            transaction.replace(R.id.rl_tempalte_controller, templateFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void initTemplate() {
        setupTemplateFragment();
    }

    /**
     * The early return when the overlay is already visible keeps a running spinner from being
     * restarted. A repeat count of -1 is Animation.INFINITE, so the spinner turns until
     * hideLoading clears it.
     */
    private void showLoading() {
        if(loadingParent != null) {
            if(loadingParent.getVisibility() == View.VISIBLE) {
                return;
            }
            loadingParent.setVisibility(View.VISIBLE);
        }
        if(loadingView != null) {
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
            rotateAnimation.setDuration(1500);//设置动画持续时间
            rotateAnimation.setRepeatCount(-1);//设置重复次数
            rotateAnimation.setFillAfter(false);//动画执行完后是否停留在执行完的状态
            loadingView.setAnimation(rotateAnimation);
        }
    }

    private void hideLoading() {
        if(loadingParent != null) {
            loadingParent.setVisibility(View.GONE);
        }
        if(loadingView != null) {
            loadingView.clearAnimation();
        }
    }

    /**
     * Skips recycled bitmaps and does nothing once isFinished reports true, because a late swap
     * result can arrive after the fragment is closing.
     */
    private void showBitmap(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled() && !isFinished()) {
            previewImage.setImageDrawable(new BitmapDrawable(bitmap));
        }
    }

    /**
     * There are two sources. For fromType 2 with a path, the file is decoded asynchronously and
     * startProcessing runs when MSG_LOAD_PICTURE_DONE arrives. Otherwise the shared cached bitmap
     * is used at once, and the fragment closes if there is none.
     */
    private void loadPreview() {
        if(isFromType2() && !TextUtils.isEmpty(picturePath)) {
            usingCachedBitmap = false;
            showLoading();
            usingCachedBitmap = false;
            loadPictureFromPath(picturePath);
        } else {
            usingCachedBitmap = true;
            Bitmap bitmap = WatermarkCache.takeSharedBitmap();
            if(bitmap == null) {
                close();
            } else {
                previewImage.setImageDrawable(new BitmapDrawable(bitmap));
                sourceBitmap = bitmap;
                // Carries the undo and redo enable states from PaintFlags into the control
                // styling.
                setViewsVisible(PaintFlags.isUndoEnabled(), PaintFlags.isRedoEnabled());
                try {
                    startProcessing();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the decode on a new thread and posts the bitmap, possibly null, to the handler, so all
     * view changes and startProcessing happen on the main thread.
     */
    public void loadPictureFromPath(final String path) {
        new Thread() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int maxWidth = ScreenUtils.getScreenHeight(AppContextHolder.context);
                int sampleSize = BitmapCompressor.calculateSampleSize(options.outWidth,
                        options.outHeight, maxWidth);
                Log.d("ccx", "capture image, width=" + options.outWidth +
                        ", height=" + options.outHeight + ", smapleSize=" + sampleSize);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The bitmap actually used is sampled against the screen width by ImageUtil.
                Bitmap bitmap = ImageUtil.loadSampledBitmap(path,
                        ScreenUtils.getScreenWidth(AppContextHolder.context));

                handler.obtainMessage(PreviewHandler.MSG_LOAD_PICTURE_DONE, bitmap).sendToTarget();
            }
        }.start();
    }

    /**
     * Recycles the old source before replacing it, so no caller may keep drawing or processing the
     * previous bitmap.
     */
    private void setSourceBitmap(final Bitmap bitmap) {
        if(sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = bitmap;
    }

    private void setPreviewImage(Bitmap bitmap) {
        previewImage.setImageDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Returns false when a swap is already running and throws when there is no usable source.
     * Otherwise it returns true, even when template initialization fails, because that failure is
     * reported through MSG_PROCESS_FAILED. The loading overlay is shown through the handler, so it
     * appears on the main thread after the current call finishes.
     */
    private boolean startProcessing() throws Exception {
        if (!processing) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                lockClicks();
                processing = true;
                handler.sendEmptyMessage(PreviewHandler.MSG_LOADING_SHOW);
                final HalloweenFaceSwapper swapper = new HalloweenFaceSwapper(getActivity());
                // Bitmaps taken from the shared cache are marked as flipped for the swapper;
                // decoded files are not.
                swapper.setFlipped(usingCachedBitmap);

                // When the template data cannot be loaded, the bean's status is set to 0 and saved
                // to the mapping database. A toast asks the user to download the template again,
                // and the failure message clears processing and clickLocked.
                if (!swapper.initFestival(festivalBean)) {
                    festivalBean.setStatus(0);
                    MappingDatabase.getInstance().updateBean(festivalBean);
                    ToastUtils.showToast(getContext().getApplicationContext(), "数据加载错误，请重新下载模板！");
                    handler.sendEmptyMessage(PreviewHandler.MSG_PROCESS_FAILED);
                } else {
                    swapper.setCallback(new HalloweenFaceSwapper.SwapCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            resultBitmap = bitmap;
                            // The result is posted rather than shown directly, because this
                            // callback may run on the worker thread.
                            handler.obtainMessage(PreviewHandler.MSG_SUCCESS, resultBitmap).sendToTarget();

                        }

                        @Override
                        public void onError(int errorCode) {
                            handler.sendEmptyMessage(PreviewHandler.MSG_PROCESS_FAILED);
                        }
                    });
                    swapper.setSourceBitmap(sourceBitmap);

                    // The swap itself runs through ImageCacheHelper.runAsync so the main thread is
                    // not blocked.
                    ImageCacheHelper.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            swapper.start();
                        }
                    });
                }
                return true;
            } else {
                throw new Exception("important bitmap is null");
            }
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Uses a one-shot global layout listener. The callback is posted so it runs after the layout
     * pass finishes, and the listener removes itself so onLayoutReady fires only once.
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
                        if (callback != null) {
                            callback.onLayoutReady();
                        }
                    }
                });
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initLoadingViews() {
        loadingImage = (ImageView) findView(R.id.loadingImageView);
        loadedImage = (ImageView) findView(R.id.loadedImageView);
    }

    private void initViews() {
        saveText = (TextView) findView(R.id.iv_pic_edit_save);
        closeButton = (AlphaBtn) findView(R.id.simple_capture_close_btn);
        shareText = (TextView) findView(R.id.simple_capture_share_tv);
        loadingParent = rootView.findViewById(R.id.img_loading_parent);
        loadingView = rootView.findViewById(R.id.img_loading);

        if(loadingParent != null) {
            loadingParent.setOnClickListener(this);
        }

        if(loadingView != null) {
            loadingView.setOnClickListener(this);
        }

    }

    private void bindClickListeners() {
        previewImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        saveText.setOnClickListener(this);
        shareText.setOnClickListener(this);
    }

    /**
     * Reports busy while a swap runs or while the loading overlay is visible, for example during
     * the file decode before processing starts.
     */
    public boolean isBusy() {
        return processing || (loadingParent != null && loadingParent.getVisibility() == View.VISIBLE);
    }

    /**
     * Removes this fragment with a state-loss-tolerant commit and then notifies the callback, so
     * the host learns of the close even when it happens during setup.
     */
    @Override
    public void close() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
        if (callback != null) {
            callback.onClosed();
        }
    }


    /**
     * Drops pending failure and hint-hide messages so they do not touch views after destruction.
     * The result bitmap is recycled here, and a garbage collection is requested one second later
     * through the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(downloadReceiver);
        if(resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        handler.removeMessages(PreviewHandler.MSG_PROCESS_FAILED);
        handler.removeMessages(PreviewHandler.MSG_HIDE_HINT);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.gc();
                } catch (Exception e) {

                }
            }
        }, 1000);
    }

    /**
     * Every click is ignored while clickLocked is set. Save and share lock clicks first; the lock
     * is released in the save callback or when the share dialog is dismissed.
     */
    @Override
    public void onClick(View v) {
        if(clickLocked) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_pic_edit_save:
                lockClicks();
                new HotspotModelChooseReport().reportHotspotModelChoose(festivalBean.getName(), 1);
                saveImageOnly();
                PassportEditEvent.reportPassportEditAction((byte) 0x02);
                break;
            case R.id.simple_capture_share_tv: {
                lockClicks();
                reportShare(1);
                PassportEditEvent.reportPassportEditAction((byte)0x03);
                new HotspotModelChooseReport().reportHotspotModelChoose(festivalBean.getName(), 1);
                // 显示分享选项面板
                if (optionDialog == null || !optionDialog.isShowing()) {
                    if (ShareTargets.getAllShareTargets().size() > 0) {
                        showShareDialog(getActivity());
                    } else {
                        saveCurrentImage(true);
                    }
                }
                break;
            }
            case R.id.simple_capture_close_btn:
                PassportEditEvent.reportPassportEditAction((byte)0x04);
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Shows an in-layout toast above the bottom edge. The tag lookup allows only one at a time,
     * and the view is removed after 2000 ms, so a call made while one is showing is ignored.
     */
    private void showToast(String message) {

        if (rootView.findViewWithTag("self_toast") == null) {
            final TextView textView = new TextView(AppContextHolder.context);
            textView.setPadding(DensityUtil2.dpToPx(16f), DensityUtil2.dpToPx(6f), DensityUtil2.dpToPx(16f), DensityUtil2.dpToPx(6f));
            Drawable bg = getResources().getDrawable(R.drawable.video_edit_corner_toast_bg);
            textView.setBackground(bg);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textView.setText(message);
            textView.setTextSize(14);
            textView.setTextColor(getResources().getColor(R.color.white));
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Places the toast 184.75 dp above the bottom of the root layout.
            lp.bottomMargin = DensityUtil2.dpToPx(184.75f);
            textView.setLayoutParams(lp);
            textView.setTag("self_toast");
            ((RelativeLayout) rootView).addView(textView);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) rootView).removeView(textView);
                }
            }, 2000);
        }
    }

    private void saveImageOnly() {
        saveCurrentImage(false);
    }

    /**
     * Reads the picture path, the from-type (default 1), the picture info and the festival bean
     * from fixed argument keys. A missing bean shows an error toast and closes the fragment
     * immediately.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if(bundle != null) {
            picturePath = bundle.getString("extra_picture_path");
            fromType = bundle.getInt("extra_from_type", 1);
            pictureInfo = bundle.getParcelable("extra_picture_info");
            festivalBean = bundle.getParcelable("param_festival_bean");
            if(festivalBean == null) {
                ToastUtils.showToast(getContext().getApplicationContext(), "数据异常，请重试!");
                close();
            }
        }
    }

    /**
     * Returns false when pictureInfo is missing. For fromType 2 it also returns false, with a
     * toast, when the picture file no longer exists.
     */
    private boolean validateArguments() {
        boolean result = false;
        if (pictureInfo != null) {
            if (isFromType2() && !new File(picturePath).exists()) {
                ToastUtils.showToast(getContext().getApplicationContext(), "目标文件丢失，请重新选择");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Saves whatever the preview currently shows by converting its drawable back to a bitmap. That
     * is the swap result after success, and the source picture otherwise.
     */
    private void saveCurrentImage(final boolean share) {
        if (!saving) {
            saving = true;
            Bitmap bitmap = BitmapLoader.drawableToBitmap(previewImage.getDrawable());
            saveBitmap(bitmap, share);
        }
    }

    private void saveBitmap(Bitmap bitmap, final boolean share) {
        // Builds a name such as master_ plus a 17-digit timestamp down to milliseconds plus .jpg,
        // so successive saves get distinct files.
        final String name = "master_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
        final String path = StoragePaths.getCameraPath();
        new SaveBitmapTask(getContext(), bitmap, path, name, new SaveBitmapTask.SaveCallback() {
            @Override
            public void onSaved(String saveFilePath) {
                unlockClicks();
                savedPath = saveFilePath;
                if(!isFinished()) {
                    if(!share) {
                        showToast("成功保存到相册");
                    } else {
                        // Dismissing here also fires the dialog's dismiss listener, which unlocks
                        // clicks again.
                        if(optionDialog != null && optionDialog.isShowing()) {
                            try {
                                optionDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (ShareTargets.getAllShareTargets().size() == 0) {
                            shareFile(savedPath);
                        } else {
                            shareByType();
                        }
                    }
                }
                saving = false;
                ConfigStore.setHasSaveShare(true);
            }
        }, true).execute();
    }

    /**
     * The dialog is built once with three columns and reused. Picking an item stores its target
     * type and saves the image with sharing enabled; dismissal unlocks clicks.
     */
    private void showShareDialog(Context context) {
        if(optionDialog == null) {
            optionDialog = new ShareDialog(context);
            optionDialog.setColumns(3);
            optionDialog.setShareTargets(ShareTargets.getAllShareTargets());
            optionDialog.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTargets.ShareTarget shareTarget) {
                    if(shareTarget != null) {
                        HalloweenPreviewFragment.this.shareTarget = shareTarget.targetType;
                        saveCurrentImage(true);
                    }
                }
            });
            optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    unlockClicks();
                }
            });
        }
        optionDialog.show();
    }

    /**
     * Maps the chosen target type to a share helper and a report code. Case 5 sends no file path,
     * and may open a guide screen after 600 ms when the config asks for it. Any other value,
     * including the initial -1, shares nothing.
     */
    private void shareByType() {
        final String fullPath = "file://" + savedPath;
        switch (shareTarget) {
            case 1:{
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), fullPath);
                reportShare(2);
                break;
            }
            case 4:{
                WeChatShareHelper.shareImageToWeChatTimeline(getActivity(), fullPath);
                reportShare(3);
                break;
            }
            case 3:{
                QqShareHelper.shareImageToQq(getActivity(), fullPath);
                reportShare(4);
                break;
            }
            case 5:{
                QqShareHelper.shareToQzone(getActivity());
                reportShare(5);
                if(ConfigStore.isShowGuidePictureQqZone()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuideShareActivity.startGuide(getActivity(), 3, false);
                        }
                    }, 600L);
                }
                break;
            }
            case 2:{
                WeiboShareHelper.shareImageToWeibo(getActivity(), fullPath);
                reportShare(6);
                break;
            }
            default:
                break;
        }
    }

    private void reportShare(int shareTo) {
        // The last argument is 2 for pictures loaded from a file path (fromType 2) and 1
        // otherwise.
        new ShareEvent().reportShare(4, shareTo, isFromType2() ? 2 : 1);
    }



    private void shareFile(String imagePath) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        startActivity(Intent.createChooser(shareIntent, "来自Master相机"));
    }

    /**
     * The undo flag drives the light style of the close ids, and the redo flag drives that of the
     * edit ids.
     */
    private void setViewsVisible(boolean isUndoEnable, boolean isRedoEnable) {
        if (isUndoEnable) {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, closeIds, false);
        }
        if (isRedoEnable) {
            ViewStyleUtils.setLightStyleByView(rootView, editIds, true);
        } else {
            ViewStyleUtils.setLightStyleByView(rootView, editIds, false);
        }
    }


    public void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the handler calls this, once a swap has finished or failed, so a new swap can start.
     */
    private void resetProcessing() {
        processing = false;
    }

    private void handleDownloadBroadcast(final Intent intent) {
        if(templateFragment != null) {
            templateFragment.handleDownloadResult(intent);
        }
    }

    private void lockClicks() {
        clickLocked = true;
    }

    private void unlockClicks() {
        clickLocked = false;
    }

    /**
     * Only the festival download finish action is forwarded to the template fragment, compared
     * case-insensitively. The upgrade finish action is registered but not handled here.
     */
    class FestivalDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.alterel.mastercamera.service.festivalDownload.finish")) {
                handleDownloadBroadcast(intent);
            }
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. It is created in
     * onCreateView, so it runs on the main looper and all handling happens on the UI thread.
     */
    static class PreviewHandler extends Handler {
        WeakReference<HalloweenPreviewFragment> activityRef;
        public static final int MSG_LOADING_SHOW = 0x03;
        public static final int MSG_SUCCESS = 0x04;
        public static final int MSG_PROCESS_FAILED = 0x05;
        public static final int MSG_HIDE_HINT = 0x06;
        public static final int MSG_LOAD_PICTURE_DONE = 0x07;

        PreviewHandler(HalloweenPreviewFragment activity) {
            activityRef = new WeakReference<HalloweenPreviewFragment>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            HalloweenPreviewFragment activity = activityRef.get();
            // Messages arriving after the fragment has been collected are dropped.
            if (activity != null) {
                switch (msg.what) {
                    case MSG_LOADING_SHOW:
                        activity.showLoading();
                        break;
                    // Hides the overlay, shows the result when one was attached, and clears
                    // processing and clickLocked so the user can act again.
                    case MSG_SUCCESS:
                        activity.hideLoading();
                        if(msg.obj instanceof Bitmap) {
                            activity.showBitmap((Bitmap)msg.obj);
                        }
                        activity.resetProcessing();
                        activity.unlockClicks();
                        break;
                    // Shows the swap-failure hint for 1500 ms. The first VISIBLE inflates the
                    // stub's layout, and later visibility calls on the stub are forwarded to that
                    // inflated view.
                    case MSG_PROCESS_FAILED:
                    {
                        activity.hideLoading();
                        if(activity.hintStub != null) {
                            activity.hintStub.setVisibility(View.VISIBLE);
                            sendEmptyMessageDelayed(MSG_HIDE_HINT, 1500);
                        }
                        activity.resetProcessing();
                        activity.unlockClicks();
                        break;
                    }
                    case MSG_HIDE_HINT: {
                        if(activity.hintStub != null) {
                            activity.hintStub.setVisibility(View.GONE);
                        }
                        break;
                    }
                    // obj is null when decoding failed. The source then stays unset, and
                    // startProcessing throws, which is logged and the loading overlay hidden.
                    case MSG_LOAD_PICTURE_DONE: {
                        if(msg.obj instanceof Bitmap) {
                            // Recycles the previous source before it is replaced and shown in the
                            // preview.
                            activity.setSourceBitmap((Bitmap) msg.obj);
                            activity.setPreviewImage((Bitmap) msg.obj);
                        }

                        try {
                            activity.startProcessing();
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.hideLoading();
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * onLayoutReady fires once, after the first layout pass of the root view. onClosed fires each
     * time close() runs.
     */
    public interface PreviewCallback {
        void onLayoutReady();
        void onClosed();
    }

}
