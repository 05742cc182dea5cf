/*
 * Tests the picture editor that the camera screen shows after a capture. It also offers static
 * helpers that the other screen tests reuse: device setup, opening a camera, shooting or handing
 * over a picture, tapping save, waiting for the in-page toast, listing saved files and counting
 * media rows. A capture either goes through the real shutter, with blank preview frames fed until
 * the editor fragment appears, or skips it by putting bitmaps in WatermarkCache and calling
 * showPictureEditor. Saves run inline because AsyncTask work runs on the caller, and
 * LegacyMediaProvider answers MediaStore queries. After each test the filter-cover threads are
 * awaited.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.view.DecorateTextView;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.ui.widget.SquareFilterItemView;
import com.alterel.xcamera.util2.PermissionConfig;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.WatermarkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.time.Duration;

import host.LegacyMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class EditorHostFragmentTest {

    // A camera set up before (permissions granted and asked, first-run transition seen), no
    // countdown and no auto-save; saves write at once.
    @Before
    public void setUp() {
        // This runs before anything starts threads that touch bitmap pixels.
        nativeGraphicsFirst();
        // Gives MediaStore queries a provider, so rows() and allRows() can count inserted
        // pictures.
        LegacyMediaProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run makes every AsyncTask execute on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The camera device is a process-wide singleton, and releasing it lets this test's screen
        // open it again.
        CameraHelper.getInstance().releaseCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionConfig.setRequestAllPermissions(true);
        ConfigStore.setHasShowMainpageTransAnim(true);
        // No shutter countdown, and no auto-save unless a test turns it back on.
        ConfigStore.setTakePhotoDelaySecond(0);
        ConfigStore.setAutoSave(false);
        // Camera ids 0 and 1, facing back and front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /**
     * The host's native graphics set themselves up on first use, which is not safe from several
     * threads at once (the filter covers' threads and the GL read-backs of the main thread): the
     * main thread goes first.
     */
    static void nativeGraphicsFirst() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // One round trip through the pixel buffers triggers that set-up on the calling thread.
        bitmap.copyPixelsFromBuffer(IntBuffer.allocate(1));
        bitmap.copyPixelsToBuffer(IntBuffer.allocate(1));
    }

    // The filter strip draws its covers on threads of its own (FilterCoverRenderer): they finish
    // before the next test starts.
    @After
    public void tearDown() throws InterruptedException {
        awaitCovers();
    }

    public static void awaitCovers() throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then returns even if
        // threads are still busy.
        for (int i = 0; i < 500; i++) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A cover thread counts as busy in any state but WAITING or TERMINATED, so
                // TIMED_WAITING and BLOCKED count as busy.
                Thread.State state = thread.getState();
                busy |= thread.getName().startsWith("filter-cover-thread")
                        && state != Thread.State.WAITING && state != Thread.State.TERMINATED;
            }
            if (!busy) {
                return;
            }
            Thread.sleep(10);
        }
    }

    public static void idle(long millis) {
        // The paused main looper only runs tasks when told. This runs the tasks due within the
        // given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static ActivityCamera3 camera() {
        // setup() takes the screen through resume, and two seconds of idling then run its posted
        // start-up work.
        ActivityCamera3 camera = Robolectric.buildActivity(ActivityCamera3.class).setup().get();
        idle(2000);
        return camera;
    }

    static EditorHostFragment editor(ActivityCamera3 camera) {
        // Null while no editor is shown, which tests use to see that the editor has closed.
        return (EditorHostFragment) camera.getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
    }

    /** Taps the shutter; the capture goes on as the camera sends preview frames. */
    static EditorHostFragment shoot(ActivityCamera3 camera) {
        camera.findViewById(R.id.button_take_photo).performClick();
        // The fake device is two reflective steps in: the screen's cameraManager, then that
        // object's camera field.
        Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "cameraManager"), "camera");
        // Up to ten blank 640x480 NV21 frames of 640*480*3/2 = 460800 bytes, 200 ms apart,
        // stopping as soon as the editor exists.
        for (int i = 0; i < 10 && editor(camera) == null; i++) {
            shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            idle(200);
        }
        // A last second lets the editor finish opening. The result is still null if no frame
        // produced an editor.
        idle(1000);
        return editor(camera);
    }

    /** The camera's hand-off after a capture, with a picture of the given size. */
    public static EditorHostFragment open(ActivityCamera3 camera, int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        WatermarkCache.setSharedBitmap(picture);
        // The pending bitmap is an immutable copy, so it is a separate object from the shared one.
        WatermarkCache.setPendingBitmap(picture.copy(Bitmap.Config.ARGB_8888, false));
        // Only the width and height are set on the picture info.
        PictureInfo info = new PictureInfo();
        info.setWidth(width);
        info.setHeight(height);
        camera.showPictureEditor(null, true, 3, info);
        idle(1000);
        return editor(camera);
    }

    /** The save button answers touches, not performClick. */
    static void tapSave(EditorHostFragment editor) {
        View save = editor.getView().findViewById(R.id.iv_pic_edit_save);
        long now = SystemClock.uptimeMillis();
        // Down, then up, at (1, 1) inside the button, with the same timestamp.
        save.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        save.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The in-page toast's text once the save has run, or null. */
    public static String toast(View root) {
        // Waits up to 20 * 100 ms = 2 s of looper time for a view tagged self_toast, and returns
        // null if none appears.
        for (int i = 0; i < 20 && root.findViewWithTag("self_toast") == null; i++) {
            idle(100);
        }
        TextView toast = root.findViewWithTag("self_toast");
        return toast == null ? null : toast.getText().toString();
    }

    public static File[] saved() {
        // listFiles gives null when the folder is missing or not a directory. That is mapped to an
        // empty array so callers can count and index without a null check.
        File[] files = new File(StoragePaths.getCameraPath()).listFiles();
        return files == null ? new File[0] : files;
    }

    public static int rows(File file) {
        // Rows whose _data column equals the file's path, so 1 means the save registered the file
        // exactly once.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{file.getPath()}, null)) {
            return cursor.getCount();
        }
    }

    static int allRows() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    static byte[] head(File file) throws IOException {
        byte[] bytes = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads only the first four bytes. A shorter file leaves the rest of the array at
            // zero.
            in.read(bytes);
        }
        return bytes;
    }

    @Test
    public void shutterOpensTheEditorWhoseSaveWritesThePictureAndCloseBringsThePreviewBack() throws IOException {
        ActivityCamera3 camera = camera();
        // A swipe on the preview picks the next filter; the editor takes it over.
        View preview = camera.findViewById(R.id.touch_view);
        // A right-to-left swipe on the preview from x 250 to 50 moves the filter off index 0.
        touch(preview, MotionEvent.ACTION_DOWN, 250, 200);
        touch(preview, MotionEvent.ACTION_MOVE, 150, 200);
        touch(preview, MotionEvent.ACTION_UP, 50, 200);
        idle(1000);
        int filter = ((FilterPageFragment) camera.getFragmentManager().findFragmentById(R.id.filter_fragment_layout)).getSelectedIndex();
        assertTrue(filter > 0);
        // The editor's filter strip must open on the filter chosen on the preview.
        EditorHostFragment editor = shoot(camera);
        assertNotNull(editor);
        Bitmap picture = editor.getEditBitmap();
        // The preview surface is hidden while editing.
        assertEquals(View.GONE, camera.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(filter, ((FilterFragment) camera.getFragmentManager().findFragmentById(R.id.editpage_filter_fragment_layout)).getSelectedPosition());

        tapSave(editor);
        assertEquals("成功保存到相册", toast(editor.getView()));
        File[] files = saved();
        assertEquals(1, files.length);
        // master_ followed by 17 digits, then .jpg.
        assertTrue(files[0].getName().matches("master_\\d{17}\\.jpg"));
        // The 640x852 frame is over 480,000 pixels: JPEG.
        assertEquals((byte) 0xD8, head(files[0])[1]);
        // The written file keeps the edit bitmap's full size.
        Bitmap written = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(picture.getWidth(), written.getWidth());
        assertEquals(picture.getHeight(), written.getHeight());
        assertEquals(1, rows(files[0]));
        // Button state 3 follows a finished save. The failed save below leaves it at 0.
        assertEquals(3, ((PicEditSaveButton) editor.getView().findViewById(R.id.iv_pic_edit_save)).getButtonState());

        editor.getView().findViewById(R.id.iv_pic_edit_close).performClick();
        idle(1000);
        assertNull(editor(camera));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.surfaceView).getVisibility());
        // Closing reopens the camera, and no extra file is written.
        assertTrue(((CameraManager) ReflectionHelpers.getField(camera, "cameraManager")).isCameraReady());
        assertEquals(1, saved().length);
    }

    @Test
    public void autoSaveWritesTheShotWithoutATap() throws InterruptedException {
        ConfigStore.setAutoSave(true);
        ActivityCamera3 camera = camera();
        EditorHostFragment editor = shoot(camera);
        // It waits on a thread of its own for the picture to be drawn, then saves.
        for (int i = 0; i < 50 && editor.getView().findViewWithTag("self_toast") == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals("成功保存到相册", toast(editor.getView()));
        assertEquals(1, saved().length);
        // The crop button is enabled after the automatic save.
        assertTrue(editor.getView().findViewById(R.id.iv_pic_edit_crop).isEnabled());
    }

    @Test
    public void backLeavesTheEditorWithoutWritingAndBringsThePreviewBack() {
        ActivityCamera3 camera = camera();
        assertNotNull(shoot(camera));
        // Back on the activity closes the editor and leaves the activity open.
        camera.onBackPressed();
        idle(1000);
        assertNull(editor(camera));
        assertFalse(camera.isFinishing());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.surfaceView).getVisibility());
        // Nothing is written to disk or to the media provider.
        assertEquals(0, saved().length);
        assertEquals(0, allRows());
    }

    @Test
    public void pictureUnder480000PixelsIsSavedAsPngAtItsSize() throws IOException {
        EditorHostFragment editor = open(camera(), 640, 480);
        tapSave(editor);
        assertEquals("成功保存到相册", toast(editor.getView()));
        File file = saved()[0];
        // Bytes 1 to 3 of a PNG signature spell PNG. Here 640*480 = 307200 pixels is under the
        // 480,000 threshold.
        assertEquals("PNG", new String(head(file), 1, 3, "US-ASCII"));
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        assertEquals(640, written.getWidth());
        assertEquals(480, written.getHeight());
        assertEquals(1, rows(file));
    }

    @Test
    public void unwritableCameraFolderGivesTheFailedToastAndNoRow() throws IOException {
        File folder = new File(StoragePaths.getCameraPath());
        // A plain file created at the camera folder's path means no directory can be made there.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        EditorHostFragment editor = open(camera(), 640, 480);
        tapSave(editor);
        assertEquals("保存到相册失败", toast(editor.getView()));
        assertEquals(0, allRows());
        // A failed save leaves the button in state 0.
        assertEquals(0, ((PicEditSaveButton) editor.getView().findViewById(R.id.iv_pic_edit_save)).getButtonState());
    }

    /**
     * Returns whether the view consumed the touch. Tests use false to show that a touch missed the
     * text.
     */
    public static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void textIsTypedMovedAndRemovedAndAnEmptyTextIsDropped() {
        EditorHostFragment editor = open(camera(), 640, 480);
        View root = editor.getView();
        // Saving first puts the button in state 3, so the later edit can be seen to reset it to 0.
        tapSave(editor);
        toast(root);
        PicEditSaveButton save = root.findViewById(R.id.iv_pic_edit_save);
        assertEquals(3, save.getButtonState());

        DecorateTextView text = root.findViewById(R.id.rl_decorate_text);
        // A new text appears at the view's centre, so the first drag starts there.
        float x = text.getWidth() / 2f;
        float y = text.getHeight() / 2f;
        root.findViewById(R.id.iv_pic_edit_text).performClick();
        // In editing mode the view is not in its normal state and the top bar is hidden.
        assertFalse(text.isNormalState());
        assertEquals(View.GONE, root.findViewById(R.id.topBarLayout).getVisibility());
        // The input field is the decorate view's first child.
        EditText input = (EditText) text.getChildAt(0);
        // One narrow letter: the bubble is then 40 dp square around its centre.
        input.setText("i");
        // Done ends editing and keeps the text.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(text.isNormalState());
        assertTrue(text.hasText());
        assertEquals(View.VISIBLE, root.findViewById(R.id.topBarLayout).getVisibility());
        // A new text takes the button out of its done state: the next tap saves again.
        assertEquals(0, save.getButtonState());

        float dp = text.getResources().getDisplayMetrics().density;
        // The drag target is 40 dp right and 60 dp down, converted to pixels through the display
        // density.
        float nx = x + 40 * dp;
        float ny = y + 60 * dp;
        // Dragged 40 dp right and 60 dp down, the text no longer sits under its first place.
        assertTrue(touch(text, MotionEvent.ACTION_DOWN, x, y));
        touch(text, MotionEvent.ACTION_MOVE, nx, ny);
        touch(text, MotionEvent.ACTION_UP, nx, ny);
        // The old centre no longer hits. The bubble is 40 dp wide and moved 40 dp, so the old and
        // new squares do not overlap.
        assertFalse(touch(text, MotionEvent.ACTION_DOWN, x, y));
        // A tap on it opens it again; back gives the old text back.
        assertTrue(touch(text, MotionEvent.ACTION_DOWN, nx, ny));
        touch(text, MotionEvent.ACTION_UP, nx, ny);
        assertFalse(text.isNormalState());
        input.setText("Changed");
        // onBackPressed returns true, so the editor handles back itself and leaves editing.
        assertTrue(editor.onBackPressed());
        assertTrue(text.isNormalState());
        assertTrue(text.hasText());
        // The handle at its top left removes it.
        assertTrue(touch(text, MotionEvent.ACTION_DOWN, nx, ny));
        touch(text, MotionEvent.ACTION_UP, nx, ny);
        // The remove handle sits at the bubble's top-left corner, 20 dp up and left of its centre,
        // which is half the 40 dp side.
        assertTrue(touch(text, MotionEvent.ACTION_DOWN, nx - 20 * dp, ny - 20 * dp));
        assertTrue(text.isEmpty());

        // Reopening with nothing typed and pressing Done leaves no text.
        root.findViewById(R.id.iv_pic_edit_text).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(text.isEmpty());
        assertFalse(text.hasText());
    }

    @Test
    public void watermarkPanelPicksTheWatermarkTheViewShowsAndKeepsItAsDefault() {
        // Watermarks are on and named master, so the view starts with the master drawable.
        ConfigStore.setTakePhotoWithWaterMark(true);
        WatermarkUtil.setWatermarkName(RuntimeEnvironment.getApplication(), "master");
        EditorHostFragment editor = open(camera(), 640, 480);
        View root = editor.getView();
        ImageView mark = root.findViewById(R.id.iv_decorate_watermark);
        // getCreatedFromResId tells which resource the drawable was built from.
        assertEquals(R.drawable.watermark_master, shadowOf(mark.getDrawable()).getCreatedFromResId());

        mark.performClick();
        idle(500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_watermark_controller).getVisibility());
        // The watermark panel is found through the activity's fragment manager.
        WatermarkFragment panel = (WatermarkFragment) camera(editor).getFragmentManager().findFragmentById(R.id.fl_watermark_controller);
        // Panel items are found by tag. Tag 2 switches the view to the time watermark at once.
        panel.getView().findViewWithTag(2).performClick();
        assertEquals(R.drawable.watermark_time, shadowOf(mark.getDrawable()).getCreatedFromResId());

        panel.getView().findViewById(R.id.watermark_close).performClick();
        idle(500);
        assertEquals(View.GONE, root.findViewById(R.id.rl_watermark_controller).getVisibility());
        // After closing, the pick stays as the stored default name.
        assertEquals("time", WatermarkUtil.getWatermarkName(RuntimeEnvironment.getApplication()));
    }

    static ActivityCamera3 camera(EditorHostFragment editor) {
        return (ActivityCamera3) editor.getActivity();
    }

    @Test
    public void filterStripShowsThumbnailsOfThePictureAndAppliesThePickedFilterAndTheCorner() throws InterruptedException {
        EditorHostFragment editor = open(camera(), 640, 480);
        View root = editor.getView();
        root.findViewById(R.id.iv_pic_edit_filter).performClick();
        View strip = root.findViewById(R.id.editpage_filter_fragment_layout);
        // Strip items use their filter index as their view id.
        SquareFilterItemView baby = strip.findViewById(1);
        // The covers are drawn on the renderer's worker threads.
        for (int i = 0; i < 50 && !(baby.squareIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) baby.squareIcon.getDrawable()).getBitmap().getHeight() == 70); i++) {
            // Polls for at most 50 rounds until the cover is a bitmap 70 px high.
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(View.VISIBLE, strip.getVisibility());
        Bitmap cover = ((BitmapDrawable) baby.squareIcon.getDrawable()).getBitmap();
        // The cover keeps the picture's aspect ratio: 70 * 640 / 480 = 93 px wide in integer
        // arithmetic.
        assertEquals(70 * 640 / 480, cover.getWidth());

        strip.findViewById(9).performClick();
        idle(500);
        // The label shows filter 9's name.
        assertEquals(FilterRegistry.getFilterName(9), ((TextView) root.findViewById(R.id.filter_name)).getText().toString());
        root.findViewById(R.id.filter_black_corner_btn).performClick();
        // The toast text confirms that the corner is turned on.
        assertEquals(editor.getString(R.string.open_black_corner), ((TextView) root.findViewById(R.id.black_corner_toast_tv)).getText().toString());
        // Back closes the strip and is consumed by the editor.
        assertTrue(editor.onBackPressed());
        idle(500);
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Registers a package with the shadow package manager. Given a launcher class name, it also
     * resolves that package's MAIN/LAUNCHER intent to that activity.
     */
    static void install(String packageName, String launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        if (launcher != null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = launcher;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, resolve);
        }
    }

    @Test
    public void shareWithNoTargetsSavesThenOpensTheChooserWithTheImage() {
        ActivityCamera3 camera = camera();
        EditorHostFragment editor = open(camera, 640, 480);
        // With no target apps installed, share saves and then opens the system chooser directly.
        editor.getView().findViewById(R.id.iv_pic_edit_share).performClick();
        assertEquals("成功保存到相册", toast(editor.getView()));
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent carries type image/jpg and the saved file's URI.
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.fromFile(saved()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFilterPickedAfterASaveIsInTheSharedPicture() {
        ActivityCamera3 camera = camera();
        EditorHostFragment editor = open(camera, 640, 480);
        View root = editor.getView();
        tapSave(editor);
        assertEquals("成功保存到相册", toast(root));
        File first = saved()[0];
        // Two seconds of idling pass before the filter change.
        idle(2000);
        root.findViewById(R.id.iv_pic_edit_filter).performClick();
        root.findViewById(R.id.editpage_filter_fragment_layout).findViewById(9).performClick();
        idle(500);
        root.findViewById(R.id.iv_pic_edit_share).performClick();
        assertEquals("成功保存到相册", toast(root));
        assertEquals(2, saved().length);
        Intent send = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The filter changed after the first save, so share wrote a second file and hands over
        // that file, not the first.
        assertNotEquals(Uri.fromFile(first), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTargetsOpenTheirAppsWithTheSavedPictureAndQzoneShowsItsGuideOnce() {
        // Three target packages are installed, and only the third gets a launcher activity.
        install("com.tencent.mm", null);
        install("com.sina.weibo", null);
        install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
        // With the guide flag set, the first share to that target shows the guide and clears the
        // flag.
        ConfigStore.setShowGuidePictureQqZone(true);
        ActivityCamera3 camera = camera();
        EditorHostFragment editor = open(camera, 640, 480);
        View share = editor.getView().findViewById(R.id.iv_pic_edit_share);
        share.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Finds the first GridView anywhere in the share dialog's decor view.
        GridView grid = first(dialog.getWindow().getDecorView(), GridView.class);
        String[] labels = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((ShareTargets.ShareTarget) grid.getAdapter().getItem(i)).label;
        }
        // Five targets, in this order, from the three installed packages.
        assertArrayEquals(new String[]{"微信好友", "新浪微博", "QQ好友", "朋友圈", "Qzone"}, labels);
        // Position 0 saves, closes the dialog and starts that app's image-share activity with the
        // saved file.
        grid.performItemClick(null, 0, 0);
        assertEquals("成功保存到相册", toast(editor.getView()));
        assertFalse(dialog.isShowing());
        Intent wechat = shadowOf(camera).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved()[0]), wechat.getParcelableExtra(Intent.EXTRA_STREAM));

        // Nothing changed since: Qzone opens QQ on the file already saved, then its guide.
        idle(2000);
        share.performClick();
        // Position 4 is the last target.
        grid.performItemClick(null, 4, 4);
        // The launcher-resolved package starts first, and about 600 ms later the guide screen
        // starts.
        assertEquals("com.tencent.mobileqq", shadowOf(camera).getNextStartedActivity().getPackage());
        idle(600);
        Intent guide = shadowOf(camera).getNextStartedActivity();
        assertEquals(GuideShareActivity.class.getName(), guide.getComponent().getClassName());
        assertFalse(ConfigStore.isShowGuidePictureQqZone());
        // There is still one file, because the earlier save was reused.
        assertEquals(1, saved().length);
        GuideShareActivity shown = Robolectric.buildActivity(GuideShareActivity.class, guide).setup().get();
        assertTrue(((TextView) shown.findViewById(R.id.guide_share_text)).getText().toString()
                .contains(shown.getString(R.string.guide_share_picture)));
        // A tap on the guide layout closes the guide screen.
        shown.findViewById(R.id.guide_share_layout).performClick();
        assertTrue(shown.isFinishing());
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, starting with
     * the view itself, or null if there is none.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
