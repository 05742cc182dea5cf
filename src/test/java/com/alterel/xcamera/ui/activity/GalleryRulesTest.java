/*
 * Rules of the gallery screen, checked through static helpers shared with ActivityGalleryTest.
 * Those helpers add media files, start or open the gallery, tap grid items, press viewer buttons
 * and settle pending work. Each test adds files, opens ActivityGallery (or the video player), acts
 * on the grid, folder list or viewer, and then asserts on grid counts, folder order, visibility,
 * toasts and started intents. setUp switches to the media store source before each test. Ordering
 * assertions show that a larger third argument to add() puts the file earlier, newest first.
 */
package com.alterel.xcamera.ui.activity;

import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.add;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.click;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.folders;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.grid;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.install;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.intent;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.open;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.run;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.settle;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.start;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.tap;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.text;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.update;
import static com.alterel.xcamera.ui.activity.ActivityGalleryTest.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one reads through the media store.
        ActivityGalleryTest.useMediaStore();
    }

    /**
     * The first entry is the all-pictures folder, so the names start with its title.
     */
    private static List<String> folderNames(ActivityGallery gallery) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders(gallery).getCount(); i++) {
            names.add(((ActivityGallery.FolderInfo) folders(gallery).getItem(i)).folderName);
        }
        return names;
    }

    /**
     * Deletion needs two steps: the viewer's delete button opens a dialog, and its confirm button
     * does the delete.
     */
    private static void delete(ActivityGallery gallery) {
        click(viewer(gallery), R.id.item_photoview_ib_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm).performClick();
    }

    @Test
    public void fastLoadShowsTheNewest200ThenTheFullScanAllAndBothDropMissingFiles() throws IOException {
        // 201 real files, more than the fast load's 200.
        for (int i = 1; i <= 201; i++) {
            add("DCIM/Camera/" + i + ".jpg", "image/jpeg", i);
        }
        // The entry for gone.jpg stays registered while its file is removed. It has the largest
        // ordering value, so it is the newest.
        assertTrue(add("DCIM/Camera/gone.jpg", "image/jpeg", 500).delete());
        // start() leaves loading unfinished, so the fast and full passes can be checked one after
        // the other.
        ActivityGallery gallery = start(intent(0, 1));
        // Drains the loader's looper and then the main one, finishing only the fast pass.
        shadowOf(update(gallery)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest 200 entries are gone.jpg plus 201 down to 3. Dropping the missing file leaves
        // 199, ending at 3.jpg.
        assertEquals(199, grid(gallery).getCount());
        assertTrue(grid(gallery).getMediaItem(0).path.endsWith("/201.jpg"));
        assertTrue(grid(gallery).getMediaItem(198).path.endsWith("/3.jpg"));
        // The full scan reaches 1.jpg and 2.jpg but still skips gone.jpg, so 201 remain. The
        // Camera folder at position 1 counts all of them.
        run(gallery);
        assertEquals(201, grid(gallery).getCount());
        assertTrue(grid(gallery).getMediaItem(0).path.endsWith("/201.jpg"));
        assertEquals(201, ((ActivityGallery.FolderInfo) folders(gallery).getItem(1)).itemCount);
    }

    @Test
    public void foldersPutCameraAndScreenshotsFirstThenTheRestByNameIgnoringCase() throws IOException {
        // The names are added out of order so the assertion proves the sort: Camera and
        // Screenshots first, then apple, Banana, zoo compared without case.
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        add("Pictures/zoo/b.jpg", "image/jpeg", 200);
        add("Pictures/Screenshots/c.png", "image/png", 300);
        add("Pictures/Banana/d.jpg", "image/jpeg", 400);
        add("Pictures/apple/e.jpg", "image/jpeg", 500);
        ActivityGallery gallery = open(intent(0, 1));
        assertEquals(Arrays.asList(gallery.getString(R.string.gallery_all_pic_title), "Camera", "Screenshots", "apple",
                "Banana", "zoo"), folderNames(gallery));
    }

    @Test
    public void flymeFoldersPutDcimScreenshotsAndSelfieFirst() throws IOException {
        // This display string switches the gallery to its other folder priority.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 6.1.0A");
        add("Pictures/Camera/a.jpg", "image/jpeg", 100);
        add("DCIM/Selfie/b.jpg", "image/jpeg", 200);
        add("Pictures/Screenshots/c.png", "image/png", 300);
        add("DCIM/d.jpg", "image/jpeg", 400);
        ActivityGallery gallery = open(intent(0, 1));
        // The folder for DCIM/d.jpg is named DCIM. Pictures/Camera has no priority under this
        // rule, so it ends up last.
        assertEquals(Arrays.asList(gallery.getString(R.string.gallery_all_pic_title), "DCIM", "Screenshots", "Selfie",
                "Camera"), folderNames(gallery));
    }

    @Test
    public void emptyGalleryShowsTheEmptyText() {
        ActivityGallery gallery = open(intent(0, 1));
        TextView empty = gallery.findViewById(R.id.gallery_no_pic_tv);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(gallery.getString(R.string.gallery_empty_text), empty.getText().toString());
        // With no media the grid is hidden and only the empty text shows.
        assertEquals(View.GONE, gallery.findViewById(R.id.grid_gallery_content).getVisibility());
    }

    @Test
    public void withoutStorageNothingIsReadAndTheReasonIsShown() throws IOException {
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        // Without storage permission the grid is never created, so grid() returns null.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityGallery gallery = open(intent(0, 1));
        assertNull(grid(gallery));
        assertEquals("由于您没有开启读取相册权限，无法显示相册图片", text(gallery.getWindow().getDecorView(), R.id.gallery_no_pic_tv));
    }

    @Test
    public void deletingTheLastItemOfAFolderDropsItFallsBackToAllPicturesAndClosesTheViewer() throws IOException {
        File kept = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        add("Pictures/zoo/b.jpg", "image/jpeg", 200);
        ActivityGallery gallery = open(intent(0, 1));
        ((ListView) gallery.findViewById(R.id.lv_gallery_folder)).performItemClick(null, 2, 2);
        settle(gallery);
        assertEquals(1, grid(gallery).getCount());
        tap(gallery, 0);
        // This removes zoo's only item, so its folder disappears and the gallery returns to all
        // pictures.
        delete(gallery);
        assertEquals(Arrays.asList(gallery.getString(R.string.gallery_all_pic_title), "Camera"), folderNames(gallery));
        assertEquals(1, ((ActivityGallery.FolderInfo) folders(gallery).getItem(0)).itemCount);
        assertEquals(gallery.getString(R.string.gallery_all_pic_title), text(gallery.getWindow().getDecorView(), R.id.tv_gallery_title));
        // Closing the viewer finishes only after pending work settles.
        settle(gallery);
        assertNull(viewer(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_fl).getVisibility());
        assertEquals(1, grid(gallery).getCount());
        assertEquals(kept.getPath(), grid(gallery).getMediaItem(0).path);
    }

    @Test
    public void emojiModeOpensTheEmojiEditor() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        // Gallery opened in the mode under test; the viewer's confirm starts ActivityPicEmojiEdit
        // for a result.
        ActivityGallery gallery = open(intent(1, 3));
        tap(gallery, 0);
        click(viewer(gallery), R.id.item_photoview_rl_confirm);
        Intent edit = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPicEmojiEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.getPath(), edit.getStringExtra("extra_picture_path"));
        // The editor receives the picture path and a from-type of 2.
        assertEquals(2, edit.getIntExtra("extra_from_type", 0));
    }

    @Test
    public void onlyPicturesCanBeEdited() throws IOException {
        // A GIF is not a picture the editor accepts, so its confirm button is disabled and drawn
        // at half alpha.
        add("DCIM/Camera/a.gif", "image/gif", 100);
        ActivityGallery gallery = open(intent(0, 1));
        tap(gallery, 0);
        View confirm = viewer(gallery).getView().findViewById(R.id.item_photoview_rl_confirm);
        assertFalse(confirm.isEnabled());
        assertEquals(0.5f, confirm.getAlpha(), 0);
    }

    @Test
    public void tappingAPhotoWhoseFileIsGoneRescansWithoutIt() throws IOException {
        add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        // b.jpg is newer, so it is grid item 0; its file is removed after the grid has loaded.
        File gone = add("DCIM/Camera/b.jpg", "image/jpeg", 200);
        ActivityGallery gallery = open(intent(0, 1));
        assertTrue(gone.delete());
        tap(gallery, 0);
        // The tap finds no file, shows the toast, opens no viewer and rescans, leaving only a.jpg.
        assertEquals("照片不存在", ShadowToast.getTextOfLatestToast());
        assertNull(viewer(gallery));
        assertEquals(1, grid(gallery).getCount());
    }

    @Test
    public void shareWithoutTargetsOpensTheSystemChooser() throws IOException {
        File photo = add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        ActivityGallery gallery = open(intent(0, 1));
        tap(gallery, 0);
        click(viewer(gallery), R.id.item_photoview_tv_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + photo.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoPlayerSharesToTheAppOfTheTargetPicked() throws IOException {
        // Exactly one share target exists, so the dialog's grid lists one entry.
        install("com.sina.weibo");
        File video = add("DCIM/Camera/v.mp4", "video/mp4", 100);
        SimpleVideoPlayActivity player = Robolectric.buildActivity(SimpleVideoPlayActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        player.findViewById(R.id.simple_video_play_share_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the target grid as its first child.
        GridView targets = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);
        // Picking the entry starts an activity in that package.
        assertEquals("com.sina.weibo", shadowOf(player).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void videoPlayerWithoutItsFileCloses() {
        // The path points to no file, and create() alone is enough for the player to toast and
        // finish.
        SimpleVideoPlayActivity player = Robolectric.buildActivity(SimpleVideoPlayActivity.class,
                new Intent().putExtra("path", "/sdcard/none.mp4")).create().get();
        assertTrue(player.isFinishing());
        assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
    }
}
