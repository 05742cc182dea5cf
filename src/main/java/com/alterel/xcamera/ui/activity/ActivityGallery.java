/*
 * Shows the device's photos and videos in a grid, with a folder picker, a full-screen preview and
 * hand-off to an editor or a video player. onResume checks storage permission and registers media
 * observers. Once the window is attached, loadFastData reads at most 200 of the newest entries so
 * the grid fills quickly. It then queues loadAllData, which rebuilds the grid and the folder list
 * from the whole store. Both loads run on one background HandlerThread, so they never overlap, and
 * each posts its results to the UI thread. The fields mediaItems, currentFolder and
 * previewFragment tie the grid, the folder panel and the preview together; taps go to the preview,
 * the editors or the video player depending on fromSource, captureMode and openFromLead.
 */
package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AlbumReport;
import com.alterel.xcamera.analytics.event.AlbumScanReport;
import com.alterel.xcamera.analytics.event.StaticStickerOperationEvent;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.ui.adapter.FolderAdapter;
import com.alterel.xcamera.ui.adapter.GalleryAdapter;
import com.alterel.xcamera.ui.photo.PhotoViewFragment;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.permission.FlymeUtils;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.util2.AnimationUtil;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.ui.activity.halloween.HalloweenEditorActivity;
import com.alterel.xcamera.ui.GridScrollHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 相册类
 */
public class ActivityGallery extends BaseCameraActivity implements GalleryAdapter.OnItemActionListener {
    /**
     * Set in onCreate: Flyme devices use the DCIM root, others use DCIM/Camera. Being static, the
     * value is shared by every instance and holds whatever the latest onCreate wrote.
     */
    public static String dcimPath;
    public static String selfiePath;
    /**
     * Set only when a "相机" folder exists under the external storage path. Otherwise it keeps its
     * earlier static value, which is null until some instance assigns it.
     */
    public static String cameraPath;
    public static String allPicTitle;
    public static String emptyText;

    /**
     * Projection for the video thumbnails table; both loaders read the thumbnail file path through
     * it, one query per video.
     */
    public static String[] thumbnailProjection = {
            MediaStore.Video.Media.DATA
    };
    public static String[] idProjection = {
            MediaStore.Video.Media._ID
    };
    private RelativeLayout contentView;
    /**
     * Read from the CAPTURE_MODE extra. Value 3 hides videos from both loads, blocks video taps
     * and routes photo taps to the Halloween editor; 0 and 2 open the picture editor; 1 opens the
     * emoji editor.
     */
    private int captureMode;
    private com.alterel.xcamera.dao.FestivalInfo festivalBean;

    /**
     * Handler bound to updateThread's looper. All loads reach it as posted Runnables, which the
     * platform runs directly, so handleMessage is not on their path.
     */
    class UpdateHandler extends Handler {

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        /**
         * Only logs; no code shown here sends it a Message.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("ccx", "start update");
        }
    }

    /**
     * Main-thread helper, bound to the thread that constructs the activity. It keeps only a weak
     * reference to the activity and is used through postDelayed for the tip fade-out, the preview
     * retry task and the custom toast removal.
     */
    static class GalleryHandler extends Handler {
        WeakReference<ActivityGallery> activityRef;

        GalleryHandler(ActivityGallery activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityGallery activity = activityRef.get();
            if (activity != null) {
                int what = msg.what;
            }
        }
    }
    /**
     * One entry in the folder panel. The "all pictures" entry is marked by an empty folderPath and
     * by folderName equal to allPicTitle; coverPath is the newest item's path, and itemCount is
     * the number of items the scan kept.
     */
    public class FolderInfo {
        public String folderName;
        public String folderPath;
        public String coverPath;
        public int itemCount;
    }

    /**
     * Single background thread that runs loadFastData and loadAllData in the order they are
     * posted. It is started in onCreate and quit in onDestroy.
     */
    private HandlerThread updateThread;
    private Handler updateHandler;

    private GridScrollHelper gridScrollHelper;

    private ImageView closeButton;
    private TextView titleView;
    private GridView gridView;
    private LinearLayout folderLayout;
    private ListView folderList;
    private RefreshTask refreshTask;
    private FrameLayout fragmentContainer;
    private TextView noPicView;
    private PhotoViewFragment previewFragment;

    private int fromSource = 0;
    /**
     * Analytics source code sent with every AlbumReport. readIntentExtras derives it from
     * captureMode; it stays 0 when captureMode is 3 or any unmapped value.
     */
    private int sourceType;
    private int screenHeight;
    private int screenWidth;

    /**
     * -1 means not measured yet; enterPreview fills both values from the first grid child the
     * first time the preview closes with an animation.
     */
    private int itemHeight = -1;//单元格高度
    private int itemWidth = -1;//单元格宽度

    /**
     * Created in the field initializer, so it runs callbacks on the UI thread; onDestroy removes
     * the tip and refresh callbacks from it.
     */
    private Handler handler = new GalleryHandler(this);
    /**
     * Folder the grid is showing. loadFastData sets it to an "all pictures" entry, showFolder sets
     * it to the chosen entry, and loadAllData uses it to decide which items to show after a
     * rescan.
     */
    private FolderInfo currentFolder = null;
    private FolderAdapter folderAdapter;
    private GalleryAdapter gridAdapter;

    /**
     * Latest scan result for all pictures. It is only replaced on the UI thread, and only with a
     * non-empty list. showFolder hands this same list object to the grid when "all pictures" is
     * chosen.
     */
    private final List<MediaItem> mediaItems = new ArrayList<>();
    private boolean openFromLead = false;
    private int firstVisiblePosition = 0;
    private int firstVisibleOffset = 0;
    /**
     * True only until the first onResume, which leaves loading to onAttachedToWindow. Later
     * resumes reload if the list is still empty.
     */
    private boolean firstLaunch = true;
    private TextView faceTipView;
    /**
     * Fades the face tip out over 500 ms. It hides the view when the animation ends or is
     * cancelled, so the tip never stays visible at zero alpha.
     */
    private Runnable hideTipRunnable = new Runnable() {

        @Override
        public void run() {
            ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(faceTipView, "alpha", 1, 0);
            disappearAnim.setDuration(500);
            disappearAnim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    faceTipView.setVisibility(View.GONE);
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    faceTipView.setVisibility(View.GONE);
                }
            });

            disappearAnim.start();
        }
    };
    /**
     * Result of the latest storage-permission check in onResume; onAttachedToWindow reads it to
     * decide whether to start loading.
     */
    private boolean hasPermission = false;
    private PermissionChecker permissionChecker;

    /**
     * Order matters: intent extras and screen size are read first, and the update thread must be
     * running before any load is posted, which happens from onAttachedToWindow or onResume after
     * this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        readIntentExtras();

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenHeight = manager.getDefaultDisplay().getHeight();
        screenWidth = manager.getDefaultDisplay().getWidth();

        // Flyme gets the DCIM root plus a Selfie path; other systems get DCIM/Camera and leave
        // selfiePath unchanged.
        if (FlymeUtils.isFlymeSupported()) {
            dcimPath = Environment.getExternalStorageDirectory() + "/DCIM";
            selfiePath = Environment.getExternalStorageDirectory() + "/DCIM/Selfie";
        } else {
            dcimPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        }


        String extSDPath = StoragePaths.getExternalStoragePath() + "/相机";
        if(new File(extSDPath).exists()){
            cameraPath = extSDPath;
        }

        allPicTitle = getResources().getString(R.string.gallery_all_pic_title);
        emptyText = getResources().getString(R.string.gallery_empty_text);

        // Loads are queued on this thread, never on the UI thread; the handler needs the looper,
        // which exists only after start().
        updateThread = new HandlerThread("galleryUpdate");
        updateThread.start();

        updateHandler = new UpdateHandler(updateThread.getLooper());

        permissionChecker = new PermissionChecker(this);

        findViews();

        setListeners();
    }

    /**
     * Reads the entry extras. A missing intent leaves every field at its default: captureMode 0,
     * sourceType 0 and fromSource 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            openFromLead = intent.getBooleanExtra("OPEN_FROM_LEAD", false);
            captureMode = intent.getIntExtra("CAPTURE_MODE", 0);
            // Maps captureMode to the analytics sourceType: 0 gives 1, 1 gives 2, 2 gives 3. Mode
            // 3 instead reads the festival bean that openEditor later forwards.
            if (captureMode == 0) {
                sourceType = 1;
            } else if (captureMode == 1) {
                sourceType = 2;
            } else if (captureMode == 3) {
                festivalBean = intent.getParcelableExtra("param_festival_bean");
            } else if (captureMode == 2) {
                sourceType = 3;
            }
            fromSource = intent.getIntExtra("from", 0);
        }
    }

    /**
     * Fades the tip in over 500 ms; the view becomes visible when the fade starts, and when it
     * ends the fade-out is scheduled.
     */
    private void showFaceTip() {
        ObjectAnimator appearAnim = ObjectAnimator.ofFloat(faceTipView, "alpha", 0, 1);
        appearAnim.setDuration(500);
        appearAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                faceTipView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The tip stays fully visible for 2000 ms before hideTipRunnable fades it out;
                // onDestroy removes this pending callback.
                handler.postDelayed(hideTipRunnable, 2000);
            }
        });

        appearAnim.start();
    }

    /**
     * First load trigger. hasPermission comes from onResume; when it is false, nothing loads here
     * and the permission message set in onResume stays on screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hasPermission) {
            loadFastDataAsync();
        }
    }

    /**
     * Stops media-change callbacks once the window is gone, so no new full reload is queued for a
     * detached view.
     */
    @Override
    public void onDetachedFromWindow() {
        unregisterObservers();
        super.onDetachedFromWindow();
    }

    /**
     * Rechecks permission on every resume so a grant made in system settings takes effect on
     * return. Observers are registered only while permission is held.
     */
    @Override
    protected void onResume() {
        super.onResume();

        hasPermission = permissionChecker.hasStoragePermission(this);
        if (!hasPermission) {
            gridView.setVisibility(View.GONE);
            noPicView.setVisibility(View.VISIBLE);
            noPicView.setText("由于您没有开启读取相册权限，无法显示相册图片");
        } else {
            // Covers a resume after a launch whose load found nothing or had no permission: the
            // empty text is shown at once and a fresh fast load is queued.
            if (!firstLaunch && mediaItems.isEmpty()) {
                gridView.setVisibility(View.GONE);
                noPicView.setVisibility(View.VISIBLE);
                noPicView.setText(emptyText);
                loadFastDataAsync();
            }
            registerObservers();
        }
        // Cleared after every resume, including one without permission, so later resumes follow
        // the reload path above.
        firstLaunch = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gridAdapter != null) {
            gridAdapter.cancelLoading();
        }

    }

    /**
     * Clears the image loader's memory cache only when it was set up, and drops the pending tip
     * and preview-animation callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }

        handler.removeCallbacks(hideTipRunnable);
        handler.removeCallbacks(refreshTask);

        // quit() discards loads still queued on the update thread; a load that is already running
        // is not interrupted.
        updateThread.quit();
    }

    private void findViews() {
        contentView = (RelativeLayout) findViewById(R.id.gallery_content_view);
        faceTipView = (TextView) findViewById(R.id.gallery_face_tip_tv);
        if (faceTipView.getVisibility() == View.VISIBLE) {
            faceTipView.setVisibility(View.GONE);
        }
        noPicView = (TextView) findViewById(R.id.gallery_no_pic_tv);
        closeButton = (ImageView) findViewById(R.id.iv_gallery_close);
        titleView = (TextView) findViewById(R.id.tv_gallery_title);
        gridView = (GridView) findViewById(R.id.grid_gallery_content);
        folderLayout = (LinearLayout) findViewById(R.id.ll_pop_folder_layout);
        folderList = (ListView) findViewById(R.id.lv_gallery_folder);
        fragmentContainer = (FrameLayout) findViewById(R.id.gallery_fl);
    }

    /**
     * Queues the quick first load on the update thread; loadFastData ends by queuing the full
     * load, so the two always run in that order.
     */
    private void loadFastDataAsync() {

        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ccx", "[fastLoad] start");
                loadFastData();
                Log.d("ccx", "[fastLoad] finish");
            }
        });
    }

    /**
     * Passing true also reports changes to URIs under each base. The same observer instance serves
     * all three URIs, so one unregister call removes all of them.
     */
    private void registerObservers() {
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        resolver.registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver);
    }

    private void unregisterObservers() {
        getContentResolver().unregisterContentObserver(mediaObserver);
    }

    /**
     * Shows one folder in the grid. The grid or the empty text is toggled from the folder's
     * itemCount before the items are filtered.
     */
    private void showFolder(FolderInfo itemDir) {
        gridView.setVisibility(itemDir.itemCount == 0 ? View.GONE : View.VISIBLE);
        noPicView.setVisibility(itemDir.itemCount == 0 ? View.VISIBLE : View.GONE);

        List<MediaItem> itemList = new ArrayList<MediaItem>();
        // "All pictures" is recognised by comparing the folder name with the resource title. The
        // master list is shown as is; any other folder gets a new list of items whose parentPath
        // equals the folder's path, and items with a null parentPath are skipped.
        if (this.getResources().getString(R.string.gallery_all_pic_title).equals(itemDir.folderName)) {
            itemList = mediaItems;
            setItemIndexes(itemList);
        } else //不是全部照片
        {
            for (MediaItem item : mediaItems) {
                if(item.parentPath!= null){
                    if (item.parentPath.equals(itemDir.folderPath)) {
                        itemList.add(item);
                    }
                }
            }
            setItemIndexes(itemList);
        }

        // Indexes are renumbered first, so each item's index matches its grid position. For
        // example, the third photo of a filtered folder gets index 2 even if it is 40th in
        // mediaItems.
        updateGrid(itemList);

        //itemList is not null
        gridView.smoothScrollToPositionFromTop(0, 0, 300);
        // Folders named "DCIM" on Flyme, or "Camera" elsewhere, get the camera title; the entry
        // with an empty path gets the all-pictures title; any other folder shows its own name.
        if(com.alterel.xcamera.rom.FlymeUtils.isFlyme()) {
            if ("DCIM".equals(itemDir.folderName)) {
                titleView.setText(this.getResources().getString(R.string.gallery_camera_title));
            } else if("".equals(itemDir.folderPath)){
                titleView.setText(this.getResources().getString(R.string.gallery_all_pic_title));
            } else {
                titleView.setText(itemDir.folderName);
            }
        }else {
            if ("Camera".equals(itemDir.folderName)) {
                titleView.setText(this.getResources().getString(R.string.gallery_camera_title));
            } else if("".equals(itemDir.folderPath)){
                titleView.setText(this.getResources().getString(R.string.gallery_all_pic_title));
            } else {
                titleView.setText(itemDir.folderName);
            }
        }
        // Remembered so loadAllData can reapply the same filter after a rescan; the
        // collapsed-panel arrow icon is also restored.
        this.currentFolder = itemDir;
        Drawable rightDrawable2 = getApplication().getResources().getDrawable(R.drawable.ic_gallery_pack_up_folder);
        rightDrawable2.setBounds(0, 0, rightDrawable2.getMinimumWidth(), rightDrawable2.getMinimumHeight());
        titleView.setCompoundDrawables(null, null, rightDrawable2, null);

    }

    /**
     * Wires the close button, the title toggle, folder selection and grid scroll tracking. Each
     * user action also sends an AlbumReport with a numeric action code and sourceType.
     */
    private void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumReport albumReport = new AlbumReport();
                albumReport.reportAlbumAction(2, sourceType);
                finish();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumReport albumReport = new AlbumReport();
                albumReport.reportAlbumAction(3, sourceType);
                // The folder panel can only be toggled after a load has produced items; with an
                // empty list, a tap only sends the report.
                if (!mediaItems.isEmpty()) {
                    if (folderLayout.getVisibility() != View.VISIBLE)
                        showFolderList();
                    else
                        hideFolderList();
                }
            }
        });

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Shows the chosen folder, then slides the panel away.
                FolderInfo item = (FolderInfo) folderAdapter.getItem(position);
                showFolder(item);
                hideFolderList();

            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Select mode is turned on only while the grid is flinging and off in every other
                // scroll state.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (gridAdapter != null)
                        gridAdapter.setSelectMode(true);
                } else {
                    if (gridAdapter != null)
                        gridAdapter.setSelectMode(false);
                }

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    AlbumReport albumReport = new AlbumReport();
                    albumReport.reportAlbumAction(5, sourceType);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisiblePosition = firstVisibleItem;
                firstVisibleOffset = visibleItemCount;
            }
        });
    }

    /**
     * Writes each item's list position into its index field: 0, 1, 2 and so on.
     */
    private void setItemIndexes(List<MediaItem> itemList) {
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).index = i;
        }
    }

    /**
     * Builds the panel order: "all pictures" first, then the pinned folders in fixed order, then
     * every other folder sorted by name ignoring case.
     */
    private List<FolderInfo> buildFolders(Map<String, FolderInfo> folderMap, String allPicCoverPath, int allPiccount) {
        List<FolderInfo> folders = new ArrayList<FolderInfo>();

        //DCIM、Screenshots、Selfie
        FolderInfo[] prefixedFolders = new FolderInfo[5];

        // On Flyme, DCIM, Screenshots and Selfie take slots 0 to 2; elsewhere Camera and
        // Screenshots take slots 0 and 1. A name match ignores case, and a later folder with the
        // same name replaces the earlier one in its slot.
        boolean isFlyme = FlymeUtils.isFlymeSupported();
        for (String key : folderMap.keySet()) {
            FolderInfo folderValue = folderMap.get(key);
            if(isFlyme) {
                if ("DCIM".equalsIgnoreCase(folderValue.folderName)) {
                    prefixedFolders[0] = folderValue;
                } else if ("Screenshots".equalsIgnoreCase(folderValue.folderName)) {
                    prefixedFolders[1] = folderValue;
                } else if ("Selfie".equalsIgnoreCase(folderValue.folderName)) {
                    prefixedFolders[2] = folderValue;
                } else {
                    folders.add(folderValue);
                }
            }else{
                if ("Camera".equalsIgnoreCase(folderValue.folderName)) {
                    prefixedFolders[0] = folderValue;
                } else if ("Screenshots".equalsIgnoreCase(folderValue.folderName)) {
                    prefixedFolders[1] = folderValue;
                } else {
                    folders.add(folderValue);
                }

            }
        }

        // Only the non-pinned folders are sorted, e.g. "beta", "Alpha" becomes "Alpha", "beta".
        Collections.sort(folders, new Comparator<FolderInfo>() {
            @Override
            public int compare(FolderInfo lhs, FolderInfo rhs) {
                return lhs.folderName.compareToIgnoreCase(rhs.folderName);
            }
        });

        //倒序遍历前缀文件夹，按照顺序一次插入到首部，可以得到正序结果
        for (int i = prefixedFolders.length - 1; i >= 0; i--) {
            //这里需要考虑到文件夹可能不存在的情况
            if (prefixedFolders[i] != null) {
                // Walking the slots backwards and inserting each at the front keeps slot order.
                // With Camera and Screenshots present and "Alpha" left over, the list becomes
                // [Camera, Screenshots, Alpha]; the "all pictures" entry then goes in front of it.
                folders.add(0, prefixedFolders[i]);
            }
        }

        //全部照片
        //不需要记录目录
        FolderInfo allPicDir = new FolderInfo();
        // An empty path marks this entry as "all pictures" for showFolder's title logic; its count
        // and cover come from the full scan.
        allPicDir.folderPath = "";
        allPicDir.coverPath = allPicCoverPath;
        allPicDir.itemCount = allPiccount;
        allPicDir.folderName = allPicTitle;
        folders.add(0, allPicDir);
        return folders;
    }

    /**
     * Looks up a video's duration in the video table by exact file path. It returns 0 when the
     * query returns no cursor, no rows or no first row.
     */
    private long getVideoDuration(String filePath) {

        String[] videoThumbnailProjection = {

                MediaStore.Video.Media.DATA,

                MediaStore.Video.Media._ID,

                MediaStore.Video.Media.DURATION,

        };
        Cursor cur = this.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoThumbnailProjection,
                MediaStore.Video.Media.DATA + "=? ", new String[]{filePath}, null);


        // Stays 0 for an unknown path; the cursor is closed on every path, and the second check
        // covers the empty-result case.
        long durationTime = 0l;
        if (null != cur && 0 != cur.getCount()) {
            if (cur.moveToFirst()) {
                durationTime = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            }
            cur.close();
            cur = null;
        }
        if (null != cur) {
            cur.close();
        }
        return durationTime;
    }


    /**
     * Quick first pass, run on the update thread: it reads the 200 newest images and videos,
     * builds MediaItems and hands them to the UI thread, then starts the full load.
     */
    private void loadFastData() {
        String[] imageColumns = new String[]{
                "_id",
                "_data",
                "date_added",
                "mime_type"
        };

        String selection = null;
        String[] selectionArgs = null;

        // The normal gallery shows images and videos. When fromSource is 2 it shows images only
        // and excludes the "image/gif" MIME type through a bound argument.
        if (fromSource != 2) {
            //相册文件，取图片视频
            selection = " ( " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";

        } else {
            //照相界面分享列表选择照片
            selection = " ( " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " ) AND " + MediaStore.Images.Media.MIME_TYPE +
                    " != ?";
            selectionArgs = new String[]{
                    "image/gif"
            };
        }

        // The row cap is appended to the sort clause, so the provider returns at most 200 rows,
        // newest first by date_added.
        final String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT " + 200;
        final CursorLoader loader = new CursorLoader(getApplicationContext(), MediaStore.Files.getContentUri("external"),
                imageColumns, selection, selectionArgs, orderBy);
        Cursor cursor = loader.loadInBackground();

        final List<MediaItem> allPicDirItems = new ArrayList<MediaItem>();
        if (cursor != null && cursor.moveToFirst()) {

            int mimetype_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int data_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int date_added_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int id_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int index = 0;
            do {
                String filePath = cursor.getString(data_column_index);
                File checkFile = new File(filePath);
                // Rows whose file no longer exists on disk are dropped; index only advances for
                // kept items, so kept items are numbered without gaps.
                if (checkFile.exists()) {
                    MediaItem item = new MediaItem();
                    item.index = index;

                    item.mimeType = cursor.getString(mimetype_column_index);
                    item.path = filePath;
                    item.parentPath = new File(item.path).getParent();
                    item.dateAdded = cursor.getLong(date_added_column_index);
                    if (item.path != null && item.parentPath != null
                            && item.mimeType != null) {
                        if (item.mimeType.startsWith("video/")) {
                            // In captureMode 3 videos are skipped: continue in a do-while jumps to
                            // moveToNext, so the loop goes on with the next row.
                            if(captureMode == 3) {
                                continue;
                            }
                            String videoId = cursor.getInt(id_column_index) + "";
                            String selectionArgument = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                            String[] selectionArgs1 = {
                                    videoId
                            };
                            // Each video costs two extra queries: one for its thumbnail path by
                            // video id and one for its duration by file path. A video with no
                            // thumbnail row keeps a null thumbnailPath.
                            Cursor thumbnailCursor = this.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailProjection, selectionArgument, selectionArgs1, null);
                            if (null != thumbnailCursor) {
                                if (thumbnailCursor.moveToFirst()) {
                                    item.thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                }
                                thumbnailCursor.close();
                            }

                            item.duration = getVideoDuration(item.path);
                        }

                        allPicDirItems.add(item);

                        // Ends the loop once the kept count passes 200.
                        if (index > 200) {
                            //先加载200张图片
                            break;
                        }

                        index++;
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();

            // Sorts newest first: the comparator returns -1 when lhs was added later, e.g. dates
            // 300, 100, 200 become 300, 200, 100.
            Collections.sort(allPicDirItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    return compareByDate(lhs, rhs);
                }

                public int compareByDate(MediaItem lhs, MediaItem rhs) {
                    return rhs.dateAdded < lhs.dateAdded ? -1 : (rhs.dateAdded > lhs.dateAdded ? 1 : 0);
                }

            });

            // Marks "all pictures" as the current folder. With an empty result, the cover is null
            // and the count is 0; otherwise the newest item is the cover.
            if (allPicDirItems.size() == 0) {
                FolderInfo allPicDirsInfo = new FolderInfo();
                allPicDirsInfo.folderPath = "";
                allPicDirsInfo.coverPath = null;
                allPicDirsInfo.itemCount = 0;
                allPicDirsInfo.folderName = allPicTitle;
                currentFolder = allPicDirsInfo;
            } else {

                FolderInfo allPicDirsInfo = new FolderInfo();
                allPicDirsInfo.folderPath = "";
                allPicDirsInfo.coverPath = allPicDirItems.get(0).path;
                allPicDirsInfo.itemCount = allPicDirItems.size();
                allPicDirsInfo.folderName = allPicTitle;
                currentFolder = allPicDirsInfo;
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Views and mediaItems are only touched on the UI thread. An empty result shows the empty
        // text and leaves mediaItems as it was.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(allPicDirItems.isEmpty()){
                    gridView.setVisibility(View.GONE);
                    noPicView.setVisibility(View.VISIBLE);
                    noPicView.setText(emptyText);
                }else {
                    mediaItems.clear();
                    mediaItems.addAll(allPicDirItems);
                }
                // The grid always receives this scan's own list, even when it is empty, which
                // clears items left from an earlier load.
                updateGrid(allPicDirItems);

                // Queues loadAllData behind this load on the same thread, so the full scan
                // replaces the quick one afterwards.
                enableOrientationListener();

                if (openFromLead) {
                    showFaceTip();
                }
            }
        });

    }

    /**
     * Queues a full rescan on the update thread. It is called after the fast load, by the media
     * observer and after a tap on a file that no longer exists.
     */
    public void enableOrientationListener() {

        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("ccx", "[loadAllData] start");
                loadAllData();
                Log.d("ccx", "[loadAllData] finish");
            }
        });
    }

    /**
     * Full scan with no row cap: it builds every MediaItem, counts items per parent directory and
     * rebuilds both the grid and the folder panel on the UI thread.
     */
    public void loadAllData() {

        String[] imageColumns = new String[]{
                "_id",
                "_data",
                "date_added",
                "mime_type"
        };

        String selection = null;
        String[] selectionArgs = null;

        if (fromSource != 2) {
            //相册文件，取图片视频
            selection = " ( " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";

        } else {
            //照相界面分享列表选择照片
            selection = " ( " + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " ) AND " + MediaStore.Images.Media.MIME_TYPE +
                    " != ?";
            selectionArgs = new String[]{
                    "image/gif"
            };
        }

        // Same filter as the fast load but without the row limit, so the loop and the per-video
        // queries cover the whole store.
        final String orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        final CursorLoader loader = new CursorLoader(getApplicationContext(), MediaStore.Files.getContentUri("external"),
                imageColumns, selection, selectionArgs, orderBy);
        Cursor cursor = loader.loadInBackground();

        final List<MediaItem> allPicDirItems = new ArrayList<MediaItem>();
        final List<FolderInfo> itemDirList = new ArrayList<FolderInfo>();
        if (cursor != null && cursor.moveToFirst()) {

            Map<String, FolderInfo> itemDirMap = new HashMap<String, FolderInfo>();

            int mimetype_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int data_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int date_added_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int id_column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int index = 0;
            do {
                String filePath = cursor.getString(data_column_index);
                File checkFile = new File(filePath);
                if (checkFile.exists()) {
                    MediaItem item = new MediaItem();
                    item.index = index;
                    item.path = filePath;
                    item.parentPath = checkFile.getParent();
                    item.dateAdded = cursor.getLong(date_added_column_index);
                    item.mimeType = cursor.getString(mimetype_column_index);
                    if (item.path != null && item.parentPath != null
                            && item.mimeType != null) {
                        if (item.mimeType.startsWith("video/")) {
                            if(captureMode == 3) {
                                continue;
                            }

                            String videoId = cursor.getInt(id_column_index) + "";
                            String selectionArgument = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                            String[] selectionArgs1 = {
                                    videoId
                            };
                            Cursor thumbnailCursor = this.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbnailProjection, selectionArgument, selectionArgs1, null);
                            if (null != thumbnailCursor) {
                                if (thumbnailCursor.moveToFirst()) {
                                    item.thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                }
                                thumbnailCursor.close();
                            }

                            item.duration = getVideoDuration(item.path);
                        }

                        allPicDirItems.add(item);

                        index++;

                        // Folders are keyed by parent directory path, so two directories with the
                        // same name stay separate entries.
                        FolderInfo itemDir = itemDirMap.get(item.parentPath);
                        if (itemDir == null) {
                            itemDir = new FolderInfo();
                            itemDir.folderName = new File(item.parentPath).getName();
                            itemDir.folderPath = item.parentPath;
                            itemDir.itemCount = 1;
                            // Rows arrive newest first, so a folder's first item is its newest and
                            // becomes the cover.
                            itemDir.coverPath = item.path;
                            itemDirMap.put(item.parentPath, itemDir);
                        } else {
                            itemDir.itemCount++;
                        }
                    }

                }

            } while (cursor.moveToNext());

            if (!allPicDirItems.isEmpty()) {
                // Runs only when something was kept; with an empty scan, itemDirList stays empty
                // and the panel is cleared.
                List<FolderInfo> folders = buildFolders(itemDirMap, allPicDirItems.get(0).path, allPicDirItems.size());
                // Falls back to "all pictures", which buildFolders always puts at index 0, when no
                // folder has been chosen yet.
                if (this.currentFolder == null) {
                    this.currentFolder = folders.get(0);
                }
                itemDirList.addAll(folders);
            }

            Collections.sort(allPicDirItems, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    return compareByDate(lhs, rhs);
                }

                public int compareByDate(MediaItem lhs, MediaItem rhs) {
                    return rhs.dateAdded < lhs.dateAdded ? -1 : (rhs.dateAdded > lhs.dateAdded ? 1 : 0);
                }

            });

        }

        if (cursor != null) {
            cursor.close();
        }

        // Applies the rescan on the UI thread. An empty scan hides the grid but still clears the
        // grid and the folder panel with empty lists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isEmpty = allPicDirItems.isEmpty();
                gridView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                noPicView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

                if (isEmpty) {
                    noPicView.setText(emptyText);
                }

                List<MediaItem> newItemList = new ArrayList<MediaItem>();
                if (!isEmpty) {

                    mediaItems.clear();
                    mediaItems.addAll(allPicDirItems);

                    // Keeps the user's folder across rescans by matching on the current folder's
                    // name and path. If that folder is now empty, the filtered list is empty and
                    // the grid shows nothing.
                    if (currentFolder.folderName.equals(allPicTitle)) {
                        newItemList = allPicDirItems;
                        setItemIndexes(newItemList);
                    } else {
                        for (MediaItem item : allPicDirItems) {
                            if (item.parentPath.equals(currentFolder.folderPath)) {
                                newItemList.add(item);
                            }
                        }
                        setItemIndexes(newItemList);
                    }
                }

                updateGrid(newItemList);

                // The panel is rebuilt from new FolderInfo objects, so currentFolder still points
                // to an object from the previous scan.
                updateFolderList(itemDirList);
                // An open preview is kept on the same item when the new list has entries, and
                // closed when the list is empty.
                if (previewFragment != null) {
                    if (newItemList != null && !newItemList.isEmpty()) {
                        previewFragment.updateItemsKeepPosition(newItemList);
                    } else {
                        previewFragment.close();
                        previewFragment = null;
                    }
                }

            }
        });
    }

    /**
     * Reacts to media store changes by queuing a full rescan; its Handler is created with the
     * activity, on the UI thread.
     */
    private ContentObserver mediaObserver = new ContentObserver(new Handler()) {

        private long lastChange = 0;

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Throttled to one rescan per 1000 ms: a change at 0 ms triggers one, a change at 500
            // ms is dropped without being retried, and a change at 1200 ms triggers again.
            if (System.currentTimeMillis() - lastChange > 1000) {
                lastChange = System.currentTimeMillis();
                enableOrientationListener();
            }
        }
    };

    /**
     * Opens the full-screen preview at the tapped grid position. The fragment is created and
     * attached only once, and later calls just swap its items and position.
     */
    private void showPreview(int selectedPosition) {

        if (previewFragment == null) {

            previewFragment = new PhotoViewFragment();
            previewFragment.setMode(fromSource);
            // On close, a preview that still has items collapses back into its grid cell with an
            // animation; an empty one is removed at once.
            previewFragment.setListener(new PhotoViewFragment.PhotoViewListener() {
                @Override
                public void onClose() {
                    if (previewFragment.getItems().size() != 0) {
                        enterPreview();
                    } else {
                        exitPreview();
                    }
                }
            });
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.gallery_fl, previewFragment);
            ft.commitAllowingStateLoss();
        }

        // The preview gets the grid adapter's current items, so selectedPosition must be an index
        // in that list.
        previewFragment.setItems(gridAdapter.getItems());
        previewFragment.setCurrentPosition(selectedPosition);

        fragmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * True while the collapse animation runs; it blocks back presses and a second enterPreview
     * until the animation ends.
     */
    private boolean animating;

    /**
     * Starts the collapse from preview to grid cell. The grid is scrolled so the preview's current
     * item has a view, and the animation is started a moment later by RefreshTask.
     */
    private void enterPreview() {

        if (!animating) {
            // The cell size is taken once from the first visible grid child, so the grid must have
            // at least one child laid out at this point.
            if (itemHeight == -1 || itemWidth == -1) {
                View item = gridView.getChildAt(0);
                itemWidth = item.getWidth();
                itemHeight = item.getHeight();
            }

            int position = previewFragment.getCurrentPosition();
            previewFragment.hideAndPauseCurrent();

            if (gridScrollHelper == null) {
                gridScrollHelper = new GridScrollHelper(this, gridView);
            }

            // The scroll is not immediate, so the target cell's view may not exist until a later
            // layout pass.
            gridScrollHelper.scrollToPosition(position, 0);

            if (refreshTask == null) {
                refreshTask = new RefreshTask();
            }
            // The 10 ms delay gives the grid time to lay out after the scroll; onDestroy removes
            // this pending task.
            handler.postDelayed(refreshTask, 10);
        }
    }

    /**
     * Reads the preview page bounds and runs the thumbnail animation; does nothing once the
     * preview is gone.
     */
    class RefreshTask implements Runnable {

        @Override
        public void run() {
            if (previewFragment != null) {
                int[] pageBounds = previewFragment.getPageBounds();
                animateThumbnail(pageBounds);
            }
        }
    }

    /**
     * Shrinks and moves the preview container onto the grid cell of the current item over 200 ms,
     * then removes the preview.
     */
    private void animateThumbnail(int[] pageSize) {

        int position = previewFragment.getCurrentPosition();

        // Grid children exist only for visible rows, so the adapter position is turned into a
        // child index: position 7 with first visible 3 gives child 4.
        View cell = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        int[] location = new int[2];
        if (cell == null) {
            // the grid has not laid out the target cell yet, retry shortly
            handler.postDelayed(refreshTask, 10);
        } else {

            cell.getLocationInWindow(location);
            // Scales about the container's centre from full size to cell size: with itemWidth 360
            // and page width 1080, the x scale ends at 0.333.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1f * itemWidth / pageSize[0],
                    1, 1f * itemHeight / pageSize[1],
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            // Moves the centre from the screen centre to the cell's centre: with screenWidth 1080,
            // itemWidth 360 and the cell at x 720, dx is 720 minus 360, which is 360.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, location[0] - (screenWidth / 2 - itemWidth / 2), 0, location[1] - (screenHeight / 2 - itemHeight / 2));

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setInterpolator(new LinearInterpolator());
            animationSet.setDuration(200);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                // The preview is removed only after the animation ends, then input is unblocked.
                @Override
                public void onAnimationEnd(Animation animation) {
                    exitPreview();
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Set before the animation starts so back presses are ignored right away.
            animating = true;
            fragmentContainer.setVisibility(View.VISIBLE);
            fragmentContainer.startAnimation(animationSet);
        }
    }

    /**
     * Removes the preview fragment if there is one and always hides the container, which makes it
     * safe to call when no preview is open.
     */
    private void exitPreview() {

        if (previewFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (ft != null) {
                ft.remove(previewFragment);
                ft.commitAllowingStateLoss();
            }
            previewFragment = null;
        }
        fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Video taps in the normal gallery open the preview. When fromSource is 2, they open the
     * player instead, unless captureMode is 3. A missing file shows a toast and queues a full
     * rescan to drop it.
     */
    @Override
    public void onVideoClick(String path, int index) {
        if (path != null && new File(path).exists()) {

            if (fromSource != 2) {

                AlbumReport albumReport = new AlbumReport();
                albumReport.reportAlbumAction(8, sourceType);

                showPreview(index);

            } else {

                // Festival mode accepts photos only, so the tap is refused with the in-layout
                // toast.
                if(captureMode == 3) {
                    showToast("请选择照片");
                    return;
                }

                AlbumReport albumReport = new AlbumReport();
                albumReport.reportAlbumAction(8, sourceType);

                Intent intent = new Intent(this, SimpleVideoPlayActivity.class);
                intent.putExtra("path", path);

                // Request code 2 makes onActivityResult send the "returned" report.
                startActivityForResult(intent, 2);
            }

        } else {
            // A stale entry means the media store is behind the disk; the rescan keeps only files
            // that exist.
            Toast.makeText(getApplicationContext(), "视频不存在", Toast.LENGTH_SHORT).show();
            enableOrientationListener();
        }

    }

    /**
     * Photo taps open the preview in the normal gallery; when fromSource is 2, they go straight to
     * openEditor with no size hint.
     */
    @Override
    public void onPhotoClick(String path, int index) {
        if (path != null && new File(path).exists()) {

            if (fromSource != 2) {

                AlbumReport albumReport = new AlbumReport();
                albumReport.reportAlbumAction(4, sourceType);

                showPreview(index);

            } else {
                openEditor(path, null);
            }

        } else {
            Toast.makeText(getApplicationContext(), "照片不存在", Toast.LENGTH_SHORT).show();
            enableOrientationListener();
        }

    }

    /**
     * Chooses the editor. openFromLead wins over captureMode; after that, 0 and 2 open the picture
     * editor, 1 the emoji editor, and 3 the Halloween editor. Any other value does nothing.
     */
    public void openEditor(String path, ImageSize imageSize) {

        // Entry from the lead screen: the sticker chosen there, read from the intent, is passed to
        // the emoji editor inside the PictureInfo.
        if (openFromLead) {
            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(4, sourceType);
            PictureInfo pictureInfo = new PictureInfo();
            StickerInfo info;
            info = getIntent().getParcelableExtra("MAPPING_SELECT_ITEM");
            pictureInfo.setStickerInfo(info);

            startEmojiEditor(path, imageSize, false,
                    2, pictureInfo);
        } else if(captureMode == 0 || captureMode == 2) {

            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(4, sourceType);

            startPictureEditor(path, imageSize, false,
                    2, new PictureInfo());

            StaticStickerOperationEvent stickerOperationEvent = new StaticStickerOperationEvent();
            stickerOperationEvent.reportStaticStickerOperation(1);
        } else if(captureMode == 1) {

            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(4, sourceType);

            startEmojiEditor(path, imageSize, false,
                    2, new PictureInfo());

        }  else if(captureMode == 3) {

            // The Halloween editor is started without a result request, and the gallery finishes,
            // so the user does not come back here.
            Intent intent = new Intent(this, HalloweenEditorActivity.class);
            intent.putExtra("extra_picture_path", path);
            intent.putExtra("extra_from_type",
                    2);
            intent.putExtra("extra_picture_info", new PictureInfo());
            intent.putExtra("param_festival_bean", festivalBean);
            // Every extra from the launching intent is copied in after the explicit ones, so a
            // launch extra with the same key replaces the value put above.
            intent.putExtras(getIntent().getExtras());

            startActivity(intent);

            finish();
        }
    }

    /**
     * Starts the picture editor with request code 1. Width and height extras are added only when a
     * size is given.
     */
    private void startPictureEditor(String path, ImageSize imageSize, boolean isTmpPicture, int fromType
            , PictureInfo pictureInfo) {
        Intent intent = new Intent(
                this,
                PictureEditorActivity.class);
        //设置要编辑图片的路径
        intent.putExtra("extra_picture_path", path);

        if (imageSize != null) {
            intent.putExtra("extra_tmp_picture_width", imageSize.getWidth());
            intent.putExtra("extra_tmp_picture_height", imageSize.getHeight());
        }
        intent.putExtra("extra_delete_picture", isTmpPicture);
        intent.putExtra("extra_from_type", fromType);
        intent.putExtra("extra_picture_info", pictureInfo);

        startActivityForResult(intent, 1);
    }

    /**
     * Every known request code sends the same "returned" report (action 6). Code 1, used by both
     * editors, also closes an open preview first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16) {
            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(6, sourceType);
        } else if (requestCode == 2) {
            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(6, sourceType);
        } else if (requestCode == 1) {

            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                if (previewFragment != null) {
                    previewFragment.close();
                }
            }

            AlbumReport albumReport = new AlbumReport();
            albumReport.reportAlbumAction(6, sourceType);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same extras and request code as startPictureEditor, but targets the emoji editor.
     */
    private void startEmojiEditor(String path, ImageSize imageSize, boolean isForInstagram, int fromType, PictureInfo pictureInfo) {
        Intent intent = new Intent(this, ActivityPicEmojiEdit.class);
        //设置要编辑图片的路径
        intent.putExtra("extra_picture_path", path);

        if (imageSize != null) {
            intent.putExtra("extra_tmp_picture_width", imageSize.getWidth());
            intent.putExtra("extra_tmp_picture_height", imageSize.getHeight());
        }
        intent.putExtra("extra_delete_picture", isForInstagram);
        intent.putExtra("extra_from_type", fromType);
        intent.putExtra("extra_picture_info", pictureInfo);

        startActivityForResult(intent, 1);
    }

    /**
     * Ignored while the collapse animation runs. It slides the folder panel away if it is shown,
     * then either closes an open preview or leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (!animating) {

            if (this.folderLayout.getVisibility() == View.VISIBLE) {
                hideFolderList();
            }

            if (fragmentContainer.getVisibility() == View.VISIBLE) {
                if (previewFragment != null) {
                    previewFragment.close();
                }
                AlbumScanReport albumScanReport = new AlbumScanReport();
                albumScanReport.reportAlbumScan(fromSource, (byte) 9);
            } else {
                super.onBackPressed();
                finish();
            }
        }
    }

    /**
     * Slides the folder panel up from below the screen over 200 ms. It becomes visible and swaps
     * to the expanded arrow as soon as the animation starts.
     */
    private void showFolderList() {
        //获得总的高度
        WindowManager manager = getWindowManager();
        Point outPoint = new Point();
        // The real size includes system bars, so the panel's start offset puts it fully off
        // screen.
        manager.getDefaultDisplay().getRealSize(outPoint);
        int realHeight = outPoint.y;

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                folderLayout.setVisibility(View.VISIBLE);
                Drawable rightDrawable1 = getApplication().getResources().getDrawable(R.drawable.ic_gallery_carry_out_folder);
                rightDrawable1.setBounds(0, 0, rightDrawable1.getMinimumWidth(), rightDrawable1.getMinimumHeight());
                titleView.setCompoundDrawables(null, null, rightDrawable1, null);
            }
        };

        AnimationUtil.animateFloat(listenerAdapter, 200, folderLayout, "translationY", realHeight, 0);
    }

    /**
     * Slides the panel down off screen over 200 ms. The collapsed arrow is set at the start and
     * the panel is hidden at the end.
     */
    private void hideFolderList() {
        //获得总的高度
        WindowManager manager = getWindowManager();
        Point outPoint = new Point();
        manager.getDefaultDisplay().getRealSize(outPoint);
        int realHeight = outPoint.y;

        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                Drawable rightDrawable2 = getApplication().getResources().getDrawable(R.drawable.ic_gallery_pack_up_folder);
                rightDrawable2.setBounds(0, 0, rightDrawable2.getMinimumWidth(), rightDrawable2.getMinimumHeight());
                titleView.setCompoundDrawables(null, null, rightDrawable2, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                folderLayout.setVisibility(View.GONE);
                // The offset is reset after hiding so the view rests at its normal position until
                // the next slide-in.
                folderLayout.setTranslationY(0);
            }

        };
        AnimationUtil.animateFloat(listenerAdapter, 200, folderLayout, "translationY", 0, realHeight);
    }

    /**
     * In-layout toast above the bottom edge. The "self_toast" tag allows only one at a time, so a
     * call while one is showing does nothing.
     */
    private void showToast(String msg) {
        if(contentView.findViewWithTag("self_toast") == null) {
            final TextView textView = new TextView(jp.co.cyberagent.app.context.AppContextHolder.context);
            textView.setPadding(DensityUtil2.dpToPx(16), DensityUtil2.dpToPx(6), DensityUtil2.dpToPx(16), DensityUtil2.dpToPx(6));
            textView.setBackground(getResources().getDrawable(R.drawable.video_edit_corner_toast_bg));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setText(msg);
            textView.setTextSize(14);
            textView.setTextColor(getResources().getColor(R.color.white));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = DensityUtil2.dpToPx(80);
            textView.setLayoutParams(layoutParams);
            textView.setTag("self_toast");

            contentView.addView(textView);

            // Removed after 2000 ms through the main handler; after that, a new toast can be
            // shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentView.removeView(textView);
                }
            }, 2000);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
    }

    /**
     * Removes one grid item after deletion. It updates the adapter, the folder counts and the
     * master list, and falls back to "all pictures" when a folder becomes empty. Positions at or
     * beyond the adapter count are ignored.
     */
    public void removeItem(int position) {
        if (position < gridAdapter.getCount()) {

            MediaItem item = gridAdapter.getMediaItem(position);
            firstVisiblePosition = 0;
            firstVisibleOffset = 0;
            gridAdapter.removeItem(position);
            gridAdapter.notifyDataSetChanged();

            // Index 0 is the "all pictures" entry, as buildFolders always inserts it first; its
            // count drops along with the current folder's count when they are different objects.
            FolderInfo allPhotoFolder = (FolderInfo) folderAdapter.getItem(0);
            if (allPhotoFolder != null && allPhotoFolder.itemCount > 0) {
                allPhotoFolder.itemCount--;
            }
            if (currentFolder != null && currentFolder != allPhotoFolder && currentFolder.itemCount > 0) {
                currentFolder.itemCount--;
            }
            if (folderAdapter != null) {
                folderAdapter.notifyDataSetChanged();
            }

            // An empty "all pictures" shows the empty text. An empty normal folder is removed from
            // the panel by its path and the grid switches to "all pictures".
            if (currentFolder.itemCount == 0) {

                if (currentFolder.folderName.equals(allPicTitle)) {
                    gridView.setVisibility(View.GONE);
                    noPicView.setVisibility(View.VISIBLE);
                    noPicView.setText(emptyText);
                } else {
                    folderAdapter.removeFolder(item.parentPath);
                    folderAdapter.notifyDataSetChanged();
                    showFolder(allPhotoFolder);
                }

            }

            // Removes the first master-list entry with the same path; the break stops after one
            // match.
            for (Iterator<MediaItem> iterator = mediaItems.iterator(); iterator.hasNext(); ) {
                MediaItem i = iterator.next();
                if (i.path.equals(item.path)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Creates the grid adapter on first use, with this activity as its click listener; later calls
     * swap the items in. Both paths reset the stored scroll position.
     */
    private void updateGrid(List<MediaItem> itemList) {
        firstVisiblePosition = 0;
        firstVisibleOffset = 0;
        if (gridAdapter == null) {
            gridAdapter = new GalleryAdapter(getBaseContext(), itemList);
            gridAdapter.setItemListener(this);
            gridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.setItems(itemList);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the folder adapter on first use and swaps the list in later, so folderAdapter stays
     * null until the first full scan reaches the UI thread.
     */
    private void updateFolderList(List<FolderInfo> folders) {
        if (folderAdapter == null) {
            folderAdapter = new FolderAdapter(folders, getBaseContext());
            folderList.setAdapter(folderAdapter);
        } else {
            folderAdapter.setFolders(folders);
            folderAdapter.notifyDataSetChanged();
        }
    }
}
