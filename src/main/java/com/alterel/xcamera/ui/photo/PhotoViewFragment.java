/*
 * Shows a swipeable full-screen viewer over a list of media items, with controls to go back,
 * share, delete and open the current still image in the editor. The host fills the list with
 * setItems, picks a page with setCurrentPosition and sets setMode; onViewCreated then builds the
 * image settings, the shared loader and the pager, whose adapter makes one PhotoFragment per item.
 * Page changes update currentPosition and mediaType, and refreshControls enables the confirm
 * button from them. Deleting removes the item from the list, the disk, the host activity and the
 * media store. Sharing picks targets by media type and remembers the chosen target in
 * pendingShareType for delayed guide screens.
 */
package com.alterel.xcamera.ui.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AlbumScanReport;
import com.alterel.xcamera.analytics.event.ShareEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.ShareTargets.ShareTarget;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.activity.ActivityGallery;
import com.alterel.xcamera.ui.activity.GuideShareActivity;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.StatefulFragmentPagerAdapter;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.FileUtils;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.ScreenUtils;
import com.alterel.xcamera.util2.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewFragment extends BaseFragment implements View.OnClickListener, PhotoFragment.TapListener {
    /**
     * Backing list for the pager; the adapter's count and pages come straight from it, so every
     * change must be followed by notifyDataSetChanged.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    private int                  currentPosition;
    private PhotoPagerAdapter    pagerAdapter;
    private int                  maxWidth, maxHeight;
    private ShareDialog          sharePopup;
    private ViewPager            pager;
    private TextView             tvIndex;
    private TextView             tvShare, tvConfirm;
    private AlphaBtn             btnBack, btnDelete;
    private ImageSize imageSize;
    private DisplayImageOptions displayOptions;
    /**
     * Target type of the last item picked in the share dialog; stays -1 until the first pick and
     * is read again when a delayed guide message arrives.
     */
    private int                  pendingShareType = -1;
    private ThumbnailLoader      photoLoader;
    private RelativeLayout       controllerLayout, confirmLayout;
    private ObjectAnimator       hideAnimator, showAnimator;
    private List<ShareTarget> shareItems;
    private int screenWidth, screenHeight;
    private PhotoViewListener listener;
    /**
     * Passed to every analytics report; the value 3 switches the confirm label and 1 picks a
     * different report code on confirm.
     */
    private int mode;
    /**
     * 0 for JPEG or PNG, 2 for GIF and 1 for anything else, as derived in setCurrentPosition;
     * drives the confirm state and the share targets.
     */
    private int mediaType;

    /**
     * Returns the live list, not a copy, so callers that change it bypass the adapter refresh.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    /**
     * Created on first use in showDeleteDialog and reused afterwards; its two buttons report to
     * onClick on this fragment.
     */
    private Dialog deleteDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photoview, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Screen size is read from the default display and handed to each page by the adapter.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        screenWidth = wm.getDefaultDisplay().getWidth();
        // Image settings and the loader must exist before findViews, because creating the adapter
        // can build pages that read displayOptions, imageSize and photoLoader.
        initImageConfig();
        initPhotoLoader();
        findViews(view);
        // Listeners are bound last because they need the views that findViews looks up.
        bindListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending loads on the shared loader so no work continues for pages that are off
        // screen.
        if (photoLoader != null)
            photoLoader.cancelAll();
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        btnBack.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        // On each page change the old page is paused first, using currentPosition before it is
        // overwritten, and then the new page is resumed and the controls refreshed.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // After a delete the old index can be past the end of the list, so pausing the old
                // page is skipped in that case.
                if(currentPosition<items.size()){
                    PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
                    fragment.pauseMedia();
                    fragment.onPause();
                }
                // currentPosition and mediaType are updated here, so later clicks act on the page
                // now on screen.
                currentPosition = position;
                tvIndex.setText((position + 1) + "/" + pagerAdapter.getCount());
                PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
                fragment.onResume();
                mediaType = fragment.getMediaType();
                refreshControls();
                Logger.debug("onPageSelected postion = "+position + ", mCurrentPosition = "+currentPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
    }

    /**
     * Sets the confirm label from mode, then the confirm state from mediaType, and last sends an
     * analytics code chosen by media type: 1 for a still image, 3 for GIF and 2 otherwise. Each
     * call therefore also produces one report.
     */
    private void refreshControls() {
        //图片编辑个表情
        if(mode == 3) tvConfirm.setText(R.string.photoview_goto_emoji);
        else tvConfirm.setText(R.string.photoview_goto_pic);
        //图片是jpg 这两个图片才能进行编辑.
        if(mediaType == 0){
            // Only still images in JPEG or PNG form can be opened in the editor; other types leave
            // the confirm area dimmed to half opacity and not clickable.
            confirmLayout.setEnabled(true);
            confirmLayout.setAlpha(1.0f);
        }else {
            confirmLayout.setAlpha(0.5f);
            confirmLayout.setEnabled(false);
        }
        //report action
        if(mediaType == 0) reportAction((byte) 1);
        else if(mediaType == 2) reportAction((byte) 3);
        else reportAction((byte) 2);
    }

    /**
     * 初始化控件
     *  @param view 当前view
     */
    private void findViews(View view) {
        pager = (ViewPager) view.findViewById(R.id.fragment_photoview_vp);
        btnBack = (AlphaBtn) view.findViewById(R.id.item_photoview_btn_back);
        tvIndex = (TextView) view.findViewById(R.id.item_photoview_tv_index);
        tvShare = (TextView) view.findViewById(R.id.item_photoview_tv_share);
        btnDelete = (AlphaBtn) view.findViewById(R.id.item_photoview_ib_delete);
        tvConfirm = (TextView) view.findViewById(R.id.item_photoview_tv_confirm);
        controllerLayout = (RelativeLayout) view.findViewById(R.id.fragment_photoview_rl_controller);
        confirmLayout = (RelativeLayout) view.findViewById(R.id.item_photoview_rl_confirm);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        // The adapter reads items at creation, so setItems should be called before the view is
        // created or followed by a refresh.
        pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Applies a position stored by setCurrentPosition before the view existed; the index text
        // is built from it, e.g. position 2 in 10 items shows "3/10".
        pager.setCurrentItem(currentPosition);
        tvIndex.setText((currentPosition + 1) + "/" + pagerAdapter.getCount());

        // mediaType here is the value set earlier by setCurrentPosition, or 0 if it was never
        // called.
        refreshControls();
        reportAction((byte) 4);
    }

    /**
     * 更新图片
     * @param newList 新的图片列表
     */
    public void updateItemsKeepPosition(List<MediaItem> newList){
        // Runs only while isDisplayFixed() returns false; otherwise the new list is ignored.
        // Requires a non-empty items list, since the current item is read first.
        if(!isDisplayFixed()) {
            //更新内部的数据.
            MediaItem curMediaItem = items.get(currentPosition);
            // Looks for the current item's path in the new list so the same photo stays on screen;
            // if it sat at index 3 of the new list, the pager moves to 3.
            boolean preExisted = false;
            for(int i=0, count = newList.size(); i< count; ++i){
                if (curMediaItem.path.equals(newList.get(i).path)) {
                    preExisted = true;
                    currentPosition = i;
                    break;
                }
            }
            // When the current photo is gone from the new list the viewer falls back to the first
            // page, including when the new list is empty.
            if(!preExisted) currentPosition = 0;
            tvIndex.setText((currentPosition + 1) + "/" + newList.size()); // title
            // The list is replaced in place rather than reassigned, so the adapter and getItems
            // keep pointing at the same object.
            items.clear();
            items.addAll(newList);
            // Because the adapter answers POSITION_NONE, this rebuilds every page from the new
            // list.
            pagerAdapter.notifyDataSetChanged();
            // Jumps without animation so the user does not see a scroll to the kept photo.
            pager.setCurrentItem(currentPosition, false);
        }
    }

    public void setItems(List<MediaItem> items) {
        // A null or empty list is ignored and the old items stay.
        if(items == null || items.size() == 0) return;
        this.items.clear();
        this.items.addAll(items);
        if(pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        // Before the view exists only the index is stored; findViews applies it later.
        if(pager != null) {
            pager.setCurrentItem(position);
            tvIndex.setText((position + 1) + "/" + pagerAdapter.getCount());
        }
        // The position must be valid in items, so setItems has to run first. The MIME check sets
        // mediaType: e.g. "image/png" gives 0, "image/gif" gives 2 and a video type gives 1.
        String mimeType = items.get(currentPosition).mimeType;
        if("image/jpeg".equalsIgnoreCase(mimeType)
                || "image/png".equalsIgnoreCase(mimeType)
                || "image/jpg".equalsIgnoreCase(mimeType))
            mediaType = 0;
        else if("image/gif".equalsIgnoreCase(mimeType))
            mediaType = 2;
        else
            mediaType = 1;

        // confirmLayout is null before the view is created; refreshControls is then run from
        // findViews instead.
        if(confirmLayout != null) refreshControls();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onClick(View v) {
        // One handler serves both the main controls and the delete dialog buttons, which
        // showDeleteDialog wires to this fragment.
        switch (v.getId()) {
            case R.id.dialog_delete_cancel:
                //取消
                deleteDialog.dismiss();
                break;
            case R.id.dialog_delete_confirm:
                //确认
                deleteDialog.dismiss();
                deleteCurrentItem();
                reportAction((byte) 6);
                break;
            case R.id.item_photoview_btn_back:
                close();
                reportAction((byte) 9);
                break;
            case R.id.item_photoview_tv_share:
                shareCurrentItem();
                reportAction((byte) 8);
                break;
            case R.id.item_photoview_ib_delete:
                showDeleteDialog();
                reportAction((byte) 5);
                break;
            // The report code differs by mode even when the confirm does nothing, because
            // confirmSelection checks its own conditions.
            case R.id.item_photoview_rl_confirm:
                confirmSelection();
                if(mode == 1)
                    reportAction((byte) 7);
                else
                    reportAction((byte) 10);
                break;
            default:
                break;
        }
    }

    private void reportAction(byte action){
        // A new report object is built per call and tagged with the current mode.
        AlbumScanReport report = new AlbumScanReport();
        report.reportAlbumScan(mode, action);
    }

    /**
     * hide controller
     */
    public void hideController() {
        // The animator is built once and reused; at the end of the fade the controller is set to
        // GONE so it no longer takes touches.
        if(hideAnimator == null){
            hideAnimator = ObjectAnimator.ofFloat(controllerLayout, "alpha", 1f, 0f);
            hideAnimator.setDuration(200);
            hideAnimator.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    controllerLayout.clearAnimation();
                    controllerLayout.setVisibility(View.GONE);
                }
            });
        }
        // Cancelling a running fade-in keeps the two animators from writing alpha at the same
        // time.
        if(showAnimator != null) showAnimator.cancel();
        // Target is set again so the reused animator always drives the current controller view.
        hideAnimator.setTarget(controllerLayout);
        hideAnimator.start();
    }

    /**
     * show controller
     */
    public void showController() {
        // Built once and reused; visibility is set at the start so the fade-in is seen, and one
        // analytics report is sent when it ends.
        if(showAnimator == null){
            showAnimator = ObjectAnimator.ofFloat(controllerLayout, "alpha", 0f, 1f);
            showAnimator.setDuration(200);
            showAnimator.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    controllerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    controllerLayout.clearAnimation();
                    reportAction((byte) 4);
                }
            });
        }
        // Cancelling the fade-out ends it, so its end listener hides the controller just before
        // this fade-in's start listener shows it again.
        if(hideAnimator != null) hideAnimator.cancel();
        showAnimator.setTarget(controllerLayout);
        showAnimator.start();
    }

    private void confirmSelection(){
        ActivityGallery activity = (ActivityGallery) getActivity();
        // Opens the editor only when the host is present, the page is a JPEG or PNG image and the
        // index is in range.
        if(activity != null && mediaType == 0 && currentPosition < items.size()){
            PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
            // The editor gets the size the page actually drew the photo at, as width then height.
            int[] displaySize = fragment.getDisplaySize();
            activity.openEditor(items.get(currentPosition).path, new ImageSize(displaySize[0], displaySize[1]));
            controllerLayout.setVisibility(View.GONE);
        }
    }

    private void deleteCurrentItem() {
        // The index is saved before the pager moves so the host and the file delete act on the
        // right item.
        int removedPos = currentPosition;
        MediaItem removedItem = items.remove(currentPosition);
        pagerAdapter.notifyDataSetChanged();
        // When the last item is deleted the cleanup runs first and then the viewer closes.
        if (items.size() == 0) {
            onItemRemoved(removedPos, removedItem);
            close();
        } else {
            // Deleting the last page: moving to the new last page fires onPageSelected, which
            // updates the index text, mediaType and controls.
            if (currentPosition >= items.size()) {
                pager.setCurrentItem(items.size() - 1);
            } else {
                // The index stays the same here, so the pager does not report a page change; the
                // text, mediaType and controls are refreshed by hand.
                pager.setCurrentItem(currentPosition);
                tvIndex.setText((currentPosition + 1) + "/" + pagerAdapter.getCount());
                PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
                mediaType = fragment.getMediaType();
                refreshControls();
            }
            // Cleanup runs after the pager has moved, with the saved index and removed item.
            onItemRemoved(removedPos, removedItem);
        }

    }

    private void onItemRemoved(int removePos, MediaItem item) {
        // delete the file
        FileUtils.deleteFile(new File(item.path));
        // The host activity drops the same index from its own list; it is skipped when the
        // fragment is detached.
        ActivityGallery activity = (ActivityGallery) getActivity();
        if (activity != null) {
            activity.removeItem(removePos);
        }
        // JPEG, PNG and GIF are removed from the image table; every other type is treated as
        // video.
        if ("image/jpeg".equalsIgnoreCase(item.mimeType)
                || "image/png".equalsIgnoreCase(item.mimeType)
                || "image/jpg".equalsIgnoreCase(item.mimeType)
                || "image/gif".equalsIgnoreCase(item.mimeType)) {
            deleteImageFromStore(item.path);
        } else {
            deleteVideoFromStore(item.path);
        }
    }

    // delete confirmation
    private void showDeleteDialog() {
        // The dialog and its view are built only once.
        if (deleteDialog == null) {
            deleteDialog = new Dialog(getActivity(), R.style.dialog_trans_style);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_photoview_delete, null);
            view.findViewById(R.id.dialog_delete_cancel).setOnClickListener(this);
            view.findViewById(R.id.dialog_delete_confirm).setOnClickListener(this);
            deleteDialog.setContentView(view);
        }
        deleteDialog.show();
        // Size and centering are applied to the window on every show: 294 by 140 dp, converted to
        // pixels.
        WindowManager.LayoutParams params = deleteDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = DensityUtil2.dp2px(294.0f);
        params.height = DensityUtil2.dp2px(140.0f);
        deleteDialog.getWindow().setAttributes(params);
    }

    private void deleteImageFromStore(String path) {
        if (getActivity() != null) {
            // Finds the media store row whose file path matches exactly, reading only its _ID
            // column.
            Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                            MediaStore.Images.Media._ID
                    }, MediaStore.Images.Media.DATA + "=?", new String[]{
                            path
                    }, null);
            // With no matching row nothing is deleted; the cursor is closed on both branches.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // The row is deleted by its content URI, and the scan broadcast then tells the
                // media scanner to look at the file path again.
                getActivity().getContentResolver().delete(deleteUri, null, null);

                // 通知媒体库同步删除
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                getActivity().sendBroadcast(intent);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deleteVideoFromStore(String path) {
        if (getActivity() != null) {
            // remove video from mediaStore
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.VideoColumns._ID},
                    MediaStore.Video.VideoColumns.DATA + " = ? ",
                    new String[]{path}, null);
            // No cursor or no matching row means there is nothing to remove.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
            } else {
                // The _ID column is found by name, then the row is deleted by its content URI and
                // a scan of the path is broadcast.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                getActivity().getContentResolver().delete(contentUri, null, null);

                // 通知媒体库同步删除
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                getActivity().sendBroadcast(intent);
                cursor.close();
            }
        }
    }

    /**
     * 获得要分享的项目会有弹出一个分享的菜单.
     * 点击不同的项目会有进行不同项目的操作.
     */
    private void shareCurrentItem() {
        // Target list by media type: all targets for a still image, the friend list for GIF and
        // the timeline list for everything else; each branch sends its own share report first.
        if(mediaType == 0) {
            shareItems = ShareTargets.getAllShareTargets();
            reportShareStat(1, 1);
        }
        else if(mediaType == 2) {
            shareItems = ShareTargets.getFriendShareTargets();
            reportShareStat(5, 1);
        }
        else {
            shareItems = ShareTargets.getTimelineShareTargets();
            reportShareStat(2, 1);
        }

        // With no targets in the chosen list the system chooser is used instead of the dialog.
        if(shareItems.size() > 0) {
            showSharePopup(getActivity());
        }else {
            shareFileViaIntent(items.get(currentPosition).path);
        }
    }

    /**
     * 通过默认的方式去打开.
     * @param path 图片path
     */
    private void shareFileViaIntent(String path){
        // Sends the file through the system share chooser; the new-task flag is set on the send
        // intent.
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        startActivity(Intent.createChooser(intent, "来自Master相机"));
    }

    // 微信 微博 QQ share.
    private void shareImageToChannel() {
        String imagePath = "file://" + items.get(currentPosition).path;
        // Target types 1 to 4 share the image directly; 5 only opens the app, and each case sends
        // its own share report.
        switch (pendingShareType) {
            case 1:
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), imagePath);
                reportShareStat(1,2);
                break;
            case 2:
                WeiboShareHelper.shareImageToWeibo(getActivity(), imagePath);
                reportShareStat(1,6);
                break;
            case 3:
                QqShareHelper.shareImageToQq(getActivity(), imagePath);
                reportShareStat(1,4);
                break;
            case 4:
                WeChatShareHelper.shareImageToWeChatTimeline(getActivity(), imagePath);
                reportShareStat(1,3);
                break;
            case 5:
                QqShareHelper.launchQq(getActivity());
                // 延时启动
                if (ConfigStore.isShowGuidePictureQqZone()) {
                    // Posting on the pager runs the guide on the UI thread 600 ms after the app is
                    // launched, if the config flag for this guide is on.
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuideShareActivity.startGuide(getActivity(), 3, false);
                        }
                    }, 600);
                }
                reportShareStat(1,5);
                break;
            default:
                break;
        }
    }

    private void shareOtherChannel(){
        // Video branch: no file is shared; types 2, 4 and 5 only open the app and may show a guide
        // 600 ms later, while any other type does nothing.
        switch (pendingShareType) {
            case 2:
                WeiboShareHelper.launchWeibo(getActivity());// 打开微博，不是分享图片
                // Each channel has its own config flag that decides whether the guide is shown.
                if (ConfigStore.isShowGuideVideoSinaWeibo()) {
                    handler.sendEmptyMessageDelayed(WHAT_SHOW_GUIDE, 600);
                }
                reportShareStat(2,6);
                break;
            case 4:
                WeChatShareHelper.launchWeChat(getActivity());// 打开微信，不是分享图片
                if (ConfigStore.isShowGuideVideoWeixinTimeline()) {
                    handler.sendEmptyMessageDelayed(WHAT_SHOW_GUIDE, 600);
                }
                reportShareStat(2,2);
                break;
            case 5:
                QqShareHelper.launchQq(getActivity());// 打开QQ, 不是分享图片
                if (ConfigStore.isShowGuideVideoQqZone()) {
                    handler.sendEmptyMessageDelayed(WHAT_SHOW_GUIDE, 600);
                }
                reportShareStat(2,5);
                break;
            default:
                break;
        }
    }

    private void shareGifToChannel(){
        // GIF branch: types 1 and 3 share the file, while 2 and 5 only open the app and may queue
        // a guide; type 4 does nothing.
        String imagePath = "file://" + items.get(currentPosition).path;
        switch (pendingShareType){
            case 1:
                reportShareStat(5,2);
                WeChatShareHelper.shareImageToWeChatFriend(getActivity(), imagePath);
                break;
            case 2:
                reportShareStat(5,6);
                WeiboShareHelper.launchWeibo(getActivity());// 打开微博，不是分享图片
                if (ConfigStore.isShowGuideVideoSinaWeibo()) {
                    handler.sendEmptyMessageDelayed(WHAT_SHOW_GUIDE, 600);
                }
                break;
            case 3:
                reportShareStat(5,4);
                QqShareHelper.shareImageToQq(getActivity(), imagePath);
                break;
            case 5:
                reportShareStat(5,5);
                QqShareHelper.launchQq(getActivity());// 打开QQ, 不是分享图片
                if (ConfigStore.isShowGuideVideoQqZone()) {
                    handler.sendEmptyMessageDelayed(WHAT_SHOW_GUIDE, 600);
                }
                break;
            default:
                break;
        }
    }

    private void reportShareStat(int outer, int channel){
        ShareEvent event = new ShareEvent();
        // The third argument is always 3 for reports from this viewer.
        event.reportShare(outer, channel, 3);
    }

    /**
     * Message code for the delayed guide screen.
     */
    private static final int WHAT_SHOW_GUIDE = 2101;
    /**
     * Runs on the main looper, so the guide starts on the UI thread. pendingShareType is read when
     * the message arrives, so a newer pick within the 600 ms changes which guide is shown.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_SHOW_GUIDE:
                    showGuideForChannel(pendingShareType);
                    break;
                default:
                    break;
            }
        }
    };

    private void showSharePopup(Context context) {
        // The dialog is built once with the context of the first call; later calls only swap the
        // target list.
        if (sharePopup == null) {
            sharePopup = new ShareDialog(context);
            sharePopup.setEnterType(3);
            sharePopup.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTarget item) {
                    // mediaType is read at click time, so the branch matches the page on screen
                    // when the target is picked.
                    if (item != null) {
                        pendingShareType = item.targetType;
                        if(mediaType == 0){
                            shareImageToChannel();
                        }else if(mediaType == 2)
                            shareGifToChannel();
                        else
                            shareOtherChannel();
                    }
                }
            });
        }
        // Targets are set on every show because shareCurrentItem chooses a new list by media type
        // each time.
        sharePopup.setShareTargets(shareItems);
        sharePopup.show();
    }

    private void showGuideForChannel(int channel) {
        // Maps the chosen channel to a guide: 2 gives guide 4, 4 gives guide 1 and 5 gives guide
        // 2; other channels show nothing.
        switch (channel) {
            case 2:
                GuideShareActivity.startGuide(getActivity(), 4, false);
                break;
            case 4:
                GuideShareActivity.startGuide(getActivity(), 1, false);
                break;
            case 5:
                GuideShareActivity.startGuide(getActivity(), 2, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void close() {
        // The current page gets prepareExit only while the index is valid; after deleting the last
        // item the list is empty and this step is skipped.
        if(currentPosition < items.size()) {
            PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
            fragment.prepareExit();
        }
        // The host is told to close through the listener; without one, nothing more happens here.
        if(listener != null) listener.onClose();
    }

    /**
     * 当单击的时候去进行,是或否的显示.
     */
    @Override
    public void onTap() {
        // A tap toggles the controller by its visibility: fade out if shown, fade in if gone.
        if (controllerLayout.getVisibility() == View.VISIBLE) {
            hideController();
        } else {
            showController();
        }
    }

    public int[] getPageBounds() {
        // Width and height of the current page as the page reports them; the view must exist.
        return ((PhotoFragment)pagerAdapter.instantiateItem(pager, currentPosition)).getDisplaySize();
    }

    public void hideAndPauseCurrent() {
        // Hides the controls at once, without a fade, then stops and frees the current page's
        // media.
        controllerLayout.setVisibility(View.GONE);
        PhotoFragment fragment = (PhotoFragment) pagerAdapter.instantiateItem(pager, currentPosition);
        fragment.hidePlayButton();
        fragment.pauseMedia();
        fragment.releaseResources();
    }

    /**
     * Builds each page from the list and always returns POSITION_NONE, so list changes recreate
     * all pages.
     */
    class PhotoPagerAdapter extends StatefulFragmentPagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Logger.debug("getItem  position = " + position);
            // Each page gets the screen size, image options, target size and the one loader shared
            // by all pages, plus its item and index.
            PhotoFragment fragment = new PhotoFragment();
            fragment.setTapListener(PhotoViewFragment.this);
            fragment.setViewWidth(screenWidth);
            fragment.setViewHeight(screenHeight);
            fragment.setPosition(position);
            fragment.setDisplayOptions(displayOptions);
            fragment.setTargetSize(imageSize);
            // The loader is shared, so cancelAll in onPause reaches every page's loads.
            fragment.setLoader(photoLoader);
            fragment.setMediaItem(items.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            // Count follows the live list, so removing an item changes it right away.
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            Logger.debug("getItemPosition  object = " + object);
            PhotoFragment fragment = (PhotoFragment) object;
            // Every page answers POSITION_NONE, so after a delete or an update all pages are
            // rebuilt from the current items.
            return POSITION_NONE;
        }
    }

    public void setMode(int mode) {
        // Stores the mode; controls are refreshed only once the views exist, and a refresh also
        // sends a report.
        this.mode = mode;
        if(tvConfirm != null) refreshControls();
    }

    private void initImageConfig() {
        // Target size: width is the screen width capped at 1440 and height is 4/3 of it, e.g. 1080
        // gives 1080 by 1440 and 1600 gives 1440 by 1920.
        imageSize = new ImageSize(getMaxWidth(), getMaxHeight());
        // Caches in memory and on disk, follows EXIF orientation and uses RGB_565, which takes 2
        // bytes per pixel.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    private void initPhotoLoader() {
        // Must run after initImageConfig, since it reads imageSize.
        photoLoader = new ThumbnailLoader();
        photoLoader.setTargetSize(imageSize);
    }

    private int getMaxHeight() {
        // Zero means not yet computed; it is then worked out once from the width.
        if (maxHeight == 0) {
            maxHeight = getMaxWidth() * 4 / 3;
        }
        return maxHeight;
    }

    private int getMaxWidth() {
        if (maxWidth == 0) {
            // Capped at 1440 pixels so very wide screens do not load larger images.
            maxWidth = Math.min(ScreenUtils.getScreenWidth(getActivity()), 1440);
        }
        return maxWidth;
    }

    /**
     * Callback for closing; close only notifies it when one is set.
     */
    public void setListener(PhotoViewListener listener){
        this.listener = listener;
    }

    /**
     * Implemented by the host to remove or hide the viewer when it closes.
     */
    public interface PhotoViewListener{
        void onClose();
    }
}
