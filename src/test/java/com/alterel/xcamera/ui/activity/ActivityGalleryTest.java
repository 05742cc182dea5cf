/*
 * Robolectric tests that fill a media store with small image and video files, open ActivityGallery
 * as different callers do, and check the grid, the folder list, the photo viewer, delete, share,
 * the editor handoffs, rescan throttling and a simple video player. Each test first calls add so
 * the files and their rows exist, then opens the gallery; tests about changes add more files
 * afterwards. start pauses the gallery's update thread right after create, so loading work queues
 * there until run or settle drains it. run alternates that thread with the main looper without
 * moving the clock, while settle also advances the main clock.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.ui.activity.halloween.HalloweenEditorActivity;
import com.alterel.xcamera.ui.adapter.FolderAdapter;
import com.alterel.xcamera.ui.adapter.GalleryAdapter;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.photo.PhotoFragment;
import com.alterel.xcamera.ui.photo.PhotoViewFragment;
import com.alterel.xcamera.util.AppDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import host.LegacyMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ActivityGalleryTest {

    /**
     * Runs before every test, so rows written by add go into the provider the gallery reads.
     */
    @Before
    public void setUp() {
        useMediaStore();
    }

    /** The phone's media store, storage mounted and granted, and thumbnail tasks run as they are started. */
    static void useMediaStore() {
        // The provider is installed before any add call, since add inserts through the
        // application's content resolver.
        LegacyMediaProvider.install();
        // Makes Environment.getExternalStorageState report a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Grants write access up front so no permission check in the gallery stops the load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs each AsyncTask's background work inline, on the thread that executes it, instead of
        // on a pool; results still reach the UI only when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes a small file of the MIME type under the card (a video is an MP4 header only: the host
     * neither decodes nor plays it) and puts its row in the media store.
     */
    static File add(String path, String mime, long dateAdded) throws IOException {
        // The path is relative to the card, so "DCIM/Camera/a.jpg" becomes a file in the card's
        // DCIM/Camera directory.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs creates every missing level and its result is ignored, so a folder that already
        // exists is fine.
        file.getParentFile().mkdirs();
        if (mime.startsWith("video/")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A 16-byte ftyp box: the leading size field is 16, matching the array length,
                // followed by the box type and brand.
                out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            }
        } else {
            // substring(6) drops "image/", so "image/jpeg" gives "jpeg", "image/gif" gives "gif"
            // and "image/png" gives "png", the format names ImageIO.write takes; the picture is a
            // black 40x30 image.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), mime.substring(6), file);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // MediaStore's media_type values: 3 marks a video and 1 an image.
        values.put("media_type", mime.startsWith("video/") ? 3 : 1);
        values.put("mime_type", mime);
        // Tests give later files larger values, and the gallery is expected to list larger values
        // first.
        values.put("date_added", dateAdded);
        // Videos get 7500 ms, the same length the grid test gives the metadata retriever.
        values.put("duration", mime.startsWith("video/") ? 7500 : 0);
        // The external Files table holds images and videos alike, so one insert serves both kinds.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    /**
     * Tests pass 0 and 1 when acting as the camera, and 3 and 2 for the festival screen.
     */
    static Intent intent(int captureMode, int from) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityGallery.class)
                .putExtra("CAPTURE_MODE", captureMode).putExtra("from", from);
    }

    /** Starts the gallery with the caller's extras; its update thread waits for run or settle. */
    static ActivityGallery start(Intent intent) {
        // Only create runs here, because updateThread is read right after it and must be paused
        // before start and resume can post loading work onto it.
        ActivityController<ActivityGallery> controller = Robolectric.buildActivity(ActivityGallery.class, intent).create();
        // A paused looper holds its posted tasks until run idles it, so loading never races the
        // test's assertions.
        shadowOf(update(controller.get())).pause();
        // visible attaches the window so the grid lays out child cells, which tap needs.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Starts the gallery as the camera does, then lets the fast and the full load run. */
    static ActivityGallery open(Intent intent) {
        ActivityGallery gallery = start(intent);
        settle(gallery);
        return gallery;
    }

    static Looper update(ActivityGallery gallery) {
        // Reads the private field by name; renaming updateThread in the activity breaks every
        // test.
        return ReflectionHelpers.<HandlerThread>getField(gallery, "updateThread").getLooper();
    }

    /** Runs the gallery's update thread and the main looper until both are quiet, the clock standing still. */
    static void run(ActivityGallery gallery) {
        // Three rounds let work bounce between the loopers, such as a load on the update thread
        // posting its result to main, which may post again.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(update(gallery)).idle();
        }
        // A last main pass delivers whatever the final update-thread pass posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As run, letting animations and delayed posts play out. */
    static void settle(ActivityGallery gallery) {
        // Four rounds of 250 ms move the main clock 1000 ms per settle, so delayed posts and
        // animations within that time finish.
        for (int i = 0; i < 4; i++) {
            run(gallery);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    static GalleryAdapter grid(ActivityGallery gallery) {
        return (GalleryAdapter) ((GridView) gallery.findViewById(R.id.grid_gallery_content)).getAdapter();
    }

    static FolderAdapter folders(ActivityGallery gallery) {
        return (FolderAdapter) ((ListView) gallery.findViewById(R.id.lv_gallery_folder)).getAdapter();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the thumbnail of a grid cell. */
    static void tap(ActivityGallery gallery, int position) {
        GridView grid = gallery.findViewById(R.id.grid_gallery_content);
        // getChildAt counts only laid-out children, so the adapter position is offset by the first
        // visible one; the click goes to the thumbnail view inside the cell, and settle lets the
        // viewer appear.
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.iv_gallery_item).performClick();
        settle(gallery);
    }

    static PhotoViewFragment viewer(ActivityGallery gallery) {
        // Returns whatever fragment fills gallery_fl, or null once the viewer is gone.
        return (PhotoViewFragment) gallery.getFragmentManager().findFragmentById(R.id.gallery_fl);
    }

    static PhotoFragment page(PhotoViewFragment viewer) {
        ViewPager pager = viewer.getView().findViewById(R.id.fragment_photoview_vp);
        // Asks the pager's adapter for the fragment at the current item.
        return (PhotoFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static void click(PhotoViewFragment viewer, int id) {
        viewer.getView().findViewById(id).performClick();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers a bare package with the shadow package manager so share-target queries can
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static int rows(File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, "_data=?", new String[]{file.getPath()}, null)) {
            // Counts rows whose _data equals the file's path; 0 means the row was removed.
            return cursor.getCount();
        }
    }

    @Test
    public void cameraOpensTheGalleryNewestFirst() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        File gif = add("Pictures/b.gif", "image/gif", 200);
        File video = add("DCIM/Camera/c.mp4", "video/mp4", 300);
        ActivityGallery gallery = open(intent(0, 1));
        GalleryAdapter grid = grid(gallery);
        assertEquals(3, grid.getCount());
        assertEquals(video.getPath(), grid.getMediaItem(0).path);
        assertEquals(gif.getPath(), grid.getMediaItem(1).path);
        assertEquals(photo.getPath(), grid.getMediaItem(2).path);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.grid_gallery_content).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_no_pic_tv).getVisibility());
    }

    @Test
    public void leadOpensTheGalleryWithTheFaceTipAndTheEmojiEditorWithItsSticker() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        // A lead caller passes neither CAPTURE_MODE nor from, only the lead flag and a sticker
        // with id 7.
        ActivityGallery gallery = open(new Intent(RuntimeEnvironment.getApplication(), ActivityGallery.class)
                .putExtra("OPEN_FROM_LEAD", true).putExtra("MAPPING_SELECT_ITEM", new StickerInfo(7L)));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_face_tip_tv).getVisibility());
        tap(gallery, 0);
        click(viewer(gallery), R.id.item_photoview_rl_confirm);
        // The confirm button in the viewer starts the emoji editor for a result.
        Intent edit = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPicEmojiEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.getPath(), edit.getStringExtra("extra_picture_path"));
        // The sticker id 7 set in the intent comes back inside the PictureInfo extra.
        assertEquals(Long.valueOf(7), ((PictureInfo) edit.getParcelableExtra("extra_picture_info")).getStickerInfo().getId());
    }

    @Test
    public void festivalScreenPicksAPictureForTheHalloweenEditor() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        add("DCIM/Camera/b.gif", "image/gif", 200);
        add("DCIM/Camera/c.mp4", "video/mp4", 300);
        FestivalInfo festival = new FestivalInfo();
        festival.setName("halloween");
        // Mode 3 from 2 with a festival: of the jpeg, gif and video only the jpeg is listed.
        ActivityGallery gallery = open(intent(3, 2).putExtra("param_festival_bean", festival));
        assertEquals(1, grid(gallery).getCount());
        tap(gallery, 0);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(HalloweenEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.getPath(), edit.getStringExtra("extra_picture_path"));
        // Same value as the from extra passed in.
        assertEquals(2, edit.getIntExtra("extra_from_type", 0));
        assertEquals("halloween", ((FestivalInfo) edit.getParcelableExtra("param_festival_bean")).getName());
        assertEquals(3, edit.getIntExtra("CAPTURE_MODE", 0));
        // The gallery finishes after handing the picture to the editor.
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void titleOpensTheFoldersAndAFolderFiltersTheGrid() throws IOException {
        add("Pictures/zoo/a.jpg", "image/jpeg", 100);
        add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        File cover = add("DCIM/Camera/c.jpg", "image/jpeg", 300);
        ActivityGallery gallery = open(intent(0, 1));
        TextView title = gallery.findViewById(R.id.tv_gallery_title);
        title.performClick();
        settle(gallery);
        View folderLayout = gallery.findViewById(R.id.ll_pop_folder_layout);
        assertEquals(View.VISIBLE, folderLayout.getVisibility());
        ListView list = gallery.findViewById(R.id.lv_gallery_folder);
        // Row 1 of the folder list is built directly so its text and tag can be read.
        View camera = folders(gallery).getView(1, null, list);
        assertEquals("Camera", text(camera, R.id.tv_gallery_folder_name));
        // Camera holds b.jpg and c.jpg; the count text carries the Chinese measure word.
        assertEquals("2张", text(camera, R.id.tv_gallery_folder_count));
        // The folder image is tagged with a file URI of c.jpg, its newest file (300).
        assertEquals("file://" + cover.getPath(), camera.findViewById(R.id.iv_gallery_folder).getTag());
        // Position 1 and id 1 select the Camera row, which filters the grid and closes the list.
        list.performItemClick(camera, 1, 1);
        settle(gallery);
        assertEquals(2, grid(gallery).getCount());
        assertEquals(cover.getPath(), grid(gallery).getMediaItem(0).path);
        assertEquals(gallery.getString(R.string.gallery_camera_title), title.getText().toString());
        assertEquals(View.GONE, folderLayout.getVisibility());
    }

    @Test
    public void gridShowsPicturesGifsAndVideosAndMakesVideoThumbnails() throws IOException {
        File video = add("DCIM/Camera/v.mp4", "video/mp4", 100);
        add("Pictures/g.gif", "image/gif", 200);
        add("Pictures/p.png", "image/png", 300);
        // The retriever shadow answers for this path only; 3750000 microseconds is the middle of
        // the 7500 ms video.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "7500");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 3750000, Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityGallery gallery = open(intent(0, 1));
        GalleryAdapter grid = grid(gallery);
        // Cells in date order are the png (300), the gif (200) and the video (100), and each
        // position gets its own view type.
        assertEquals(0, grid.getItemViewType(0));
        assertEquals(1, grid.getItemViewType(1));
        assertEquals(2, grid.getItemViewType(2));
        GridView view = gallery.findViewById(R.id.grid_gallery_content);
        // 7500 ms shows as 00:07, whole seconds with the half second dropped.
        assertEquals("00:07", text(view.getChildAt(2), R.id.video_duration));
        // The video thumbnail is saved as the file name plus ".png" in the thumbnail directory.
        assertTrue(new File(AppDirs.getThumbnailDir(), "v.mp4.png").exists());
    }

    @Test
    public void tapOpensTheViewerAtTheItemAndBackShrinksItAway() throws IOException {
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        File b = add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        add("DCIM/Camera/c.jpg", "image/jpeg", 300);
        add("DCIM/Camera/d.jpg", "image/jpeg", 400);
        ActivityGallery gallery = open(intent(0, 1));
        // Newest first the grid is d, c, b, a, so position 2 is b and the viewer shows the 1-based
        // index "3/4".
        tap(gallery, 2);
        PhotoViewFragment viewer = viewer(gallery);
        assertEquals("3/4", text(viewer.getView(), R.id.item_photoview_tv_index));
        assertEquals(b.getPath(), ReflectionHelpers.<MediaItem>getField(page(viewer), "mediaItem").path);
        ((ViewPager) viewer.getView().findViewById(R.id.fragment_photoview_vp)).setCurrentItem(3);
        settle(gallery);
        assertEquals("4/4", text(viewer.getView(), R.id.item_photoview_tv_index));
        View controls = viewer.getView().findViewById(R.id.fragment_photoview_rl_controller);
        // Tapping the photo hides the controls and a second tap shows them again.
        page(viewer).getView().findViewById(R.id.item_photoview_pv).performClick();
        settle(gallery);
        assertEquals(View.GONE, controls.getVisibility());
        page(viewer).getView().findViewById(R.id.item_photoview_pv).performClick();
        settle(gallery);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Back removes the viewer and hides its container but leaves the gallery running.
        gallery.onBackPressed();
        settle(gallery);
        assertNull(viewer(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_fl).getVisibility());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void aNewPictureWhileTheViewerIsOpenLeavesEveryPageOnItsItem() throws IOException {
        // The camera screen of an earlier test may have left the process-wide flag set.
        PaintFlags.reset();
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        File c = add("DCIM/Camera/c.jpg", "image/jpeg", 300);
        add("DCIM/Camera/d.jpg", "image/jpeg", 400);
        ActivityGallery gallery = open(intent(0, 1));
        // Position 2 opens b, as in the test before.
        tap(gallery, 2);
        PhotoViewFragment viewer = viewer(gallery);
        // The new picture arrives while the viewer is open; the settle that follows gives the
        // gallery time to reload.
        add("DCIM/Camera/e.jpg", "image/jpeg", 500);
        settle(gallery);
        // e now leads the list, so b moves from index 2 to 3 and shows "4/5".
        assertEquals("4/5", text(viewer.getView(), R.id.item_photoview_tv_index));
        ViewPager pager = viewer.getView().findViewById(R.id.fragment_photoview_vp);
        // The page at index 2 must now hold c, not the b that was there before the reload.
        PhotoFragment previous = (PhotoFragment) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals(c.getPath(), ReflectionHelpers.<MediaItem>getField(previous, "mediaItem").path);
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndShowsTheNextItem() throws IOException {
        File older = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        File newer = add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        ActivityGallery gallery = open(intent(0, 1));
        // Position 0 is b.jpg, the newer file (200).
        tap(gallery, 0);
        PhotoViewFragment viewer = viewer(gallery);
        click(viewer, R.id.item_photoview_ib_delete);
        // The delete dialog's confirm button performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm).performClick();
        settle(gallery);
        // With only a.jpg left, both folder entries count one item.
        assertEquals(1, ((ActivityGallery.FolderInfo) folders(gallery).getItem(0)).itemCount);
        assertEquals(1, ((ActivityGallery.FolderInfo) folders(gallery).getItem(1)).itemCount);
        assertFalse(newer.exists());
        assertEquals(0, rows(newer));
        // The first broadcast asks the media scanner to rescan the deleted file's URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(newer), scan.getData());
        // The viewer moves on to the remaining picture and shows "1/1".
        assertEquals("1/1", text(viewer.getView(), R.id.item_photoview_tv_index));
        assertEquals(older.getPath(), ReflectionHelpers.<MediaItem>getField(page(viewer), "mediaItem").path);
        assertEquals(older.getPath(), grid(gallery).getMediaItem(0).path);
    }

    @Test
    public void shareListsTheInstalledTargets() throws IOException {
        // With this package installed the share dialog lists two targets.
        install("com.tencent.mm");
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        ActivityGallery gallery = open(intent(0, 1));
        tap(gallery, 0);
        click(viewer(gallery), R.id.item_photoview_tv_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The share grid is the first child of the dialog's content frame.
        GridView targets = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, targets.getAdapter().getCount());
        // Position 0 picks the installed package, whose share component receives the picture.
        targets.performItemClick(null, 0, 0);
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertEquals(Uri.parse("file://" + photo.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void confirmOpensThePhotoEditorAndItsResultClosesTheViewer() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        ActivityGallery gallery = open(intent(0, 1));
        tap(gallery, 0);
        PhotoViewFragment viewer = viewer(gallery);
        // The page's display size is read before confirm so it can be compared with the editor
        // extras.
        int[] size = page(viewer).getDisplaySize();
        click(viewer, R.id.item_photoview_rl_confirm);
        ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(PictureEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is started with request code 1.
        assertEquals(1, edit.requestCode);
        assertEquals(photo.getPath(), edit.intent.getStringExtra("extra_picture_path"));
        assertTrue(size[0] > 0);
        // Width times 3 equals height times 4, a 4:3 shape; for the 40x30 file, 40*3 = 120 = 30*4.
        assertEquals(size[0] * 3, size[1] * 4);
        assertEquals(size[0], edit.intent.getIntExtra("extra_tmp_picture_width", 0));
        assertEquals(size[1], edit.intent.getIntExtra("extra_tmp_picture_height", 0));
        // The default of true makes the check fail if the extra is missing, not only when it is
        // true.
        assertFalse(edit.intent.getBooleanExtra("extra_delete_picture", true));
        assertEquals(2, edit.intent.getIntExtra("extra_from_type", 0));
        assertNotNull(edit.intent.getParcelableExtra("extra_picture_info"));
        // Delivering RESULT_OK for that request closes the viewer.
        shadowOf(gallery).receiveResult(edit.intent, Activity.RESULT_OK, null);
        settle(gallery);
        assertNull(viewer(gallery));
    }

    @Test
    public void mediaChangesRescanAtMostOnceASecond() throws Exception {
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        ActivityGallery gallery = open(intent(0, 1));
        add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        run(gallery);
        assertEquals(2, grid(gallery).getCount());
        add("DCIM/Camera/c.jpg", "image/jpeg", 300);
        run(gallery);
        assertEquals(2, grid(gallery).getCount());
        // run leaves the looper clock still, so the test waits 1001 ms of real time to pass the
        // one-second window; the next scan then picks up both c.jpg and d.jpg, giving 4.
        Thread.sleep(1001);
        add("DCIM/Camera/d.jpg", "image/jpeg", 400);
        run(gallery);
        assertEquals(4, grid(gallery).getCount());
    }

    @Test
    public void videoPlayerLoopsTheVideoAndBackReturnsTwo() throws IOException {
        File video = add("DCIM/Camera/v.mp4", "video/mp4", 100);
        host.MediaLengths.install();
        SimpleVideoPlayActivity player = Robolectric.buildActivity(SimpleVideoPlayActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        ShadowVideoView videoView = Shadow.extract(player.findViewById(R.id.simple_video_play_video));
        assertEquals(video.getPath(), videoView.getVideoPath());
        // A player prepared on the same path is handed to the view's prepared listener, standing
        // in for the VideoView's own callback.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video.getPath());
        media.prepare();
        videoView.getOnPreparedListener().onPrepared(media);
        assertTrue(media.isPlaying());
        assertTrue(media.isLooping());
        player.onBackPressed();
        // Back sets result code 2 and finishes the player.
        assertEquals(2, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }
}
