/*
 * Tests of PictureEditorActivity and its PicEditFragment when a picture arrives the way the
 * gallery sends it. intent() builds that launch intent, and open() starts the activity and polls
 * until the picture has decoded off the main thread. The tests cover saving in the picture's own
 * shape, the paint round trip, a missing source file, restarting ImageRenderer's loop, automatic
 * skin smoothing and the beauty panel. They also cover sharing and the rating prompt after a
 * second save. setUp puts native graphics first and the media store in place for each test.
 * tearDown waits for background covers to finish.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.util2.ImageRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImage;

@RunWith(RobolectricTestRunner.class)
public class PictureEditorActivityTest {

    @Before
    public void setUp() {
        // Installed before any activity is built, so bitmaps decode and draw with real pixels.
        EditorHostFragmentTest.nativeGraphicsFirst();
        ActivityGalleryTest.useMediaStore();
    }

    @After
    public void tearDown() throws InterruptedException {
        EditorHostFragmentTest.awaitCovers();
    }

    /** The gallery's intent for a picture (ActivityGallery.startPictureEditor). */
    static Intent intent(File picture) {
        // extra_delete_picture false keeps the source file after saving; tests set it to true to
        // check deletion.
        return new Intent(RuntimeEnvironment.getApplication(), PictureEditorActivity.class)
                .putExtra("extra_picture_path", picture.getPath())
                .putExtra("extra_delete_picture", false)
                .putExtra("extra_from_type", 2)
                .putExtra("extra_picture_info", new PictureInfo());
    }

    /** Opens the editor and lets the picture decode on its thread. */
    static PicEditFragment open(Intent intent) throws InterruptedException {
        PictureEditorActivity activity = Robolectric.buildActivity(PictureEditorActivity.class, intent).setup().get();
        PicEditFragment editor = (PicEditFragment) activity.getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
        // The wait is bounded: at most 50 rounds of a 20 ms sleep plus an idle. A decode that
        // never finishes leaves null and fails the test's asserts instead of hanging it.
        for (int i = 0; i < 50 && editor.getCurrentBitmap() == null; i++) {
            Thread.sleep(20);
            EditorHostFragmentTest.idle(100);
        }
        // A final idle lets work queued after the decode, such as the first draw, finish.
        EditorHostFragmentTest.idle(1000);
        return editor;
    }

    static File[] masters() {
        File[] files = EditorHostFragmentTest.saved();
        // Only files whose names start with "master_" count as saved pictures.
        return Arrays.stream(files).filter(f -> f.getName().startsWith("master_")).toArray(File[]::new);
    }

    @Test
    public void galleryPictureIsEditedSavedAndHandedBackToTheGallery() throws IOException, InterruptedException {
        File photo = ActivityGalleryTest.add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        ActivityGallery gallery = ActivityGalleryTest.open(ActivityGalleryTest.intent(0, 1));
        ActivityGalleryTest.tap(gallery, 0);
        ActivityGalleryTest.click(ActivityGalleryTest.viewer(gallery), R.id.item_photoview_rl_confirm);
        ShadowActivity.IntentForResult request = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(PictureEditorActivity.class.getName(), request.intent.getComponent().getClassName());

        PicEditFragment editor = open(request.intent);
        // The added gallery file decodes to 40×30, a 4:3 picture.
        assertEquals(40, editor.getCurrentBitmap().getWidth());
        assertEquals(30, editor.getCurrentBitmap().getHeight());
        editor.getView().findViewById(R.id.gallery_editpage_save_btn).performClick();
        assertEquals("成功保存到相册", EditorHostFragmentTest.toast(editor.getView()));
        File[] saved = masters();
        assertEquals(1, saved.length);
        // One row is counted for the saved file; the source stays because the intent does not ask
        // for deletion.
        assertEquals(1, EditorHostFragmentTest.rows(saved[0]));
        assertTrue(photo.exists());
        // Saved in the picture's own 4:3 shape, not the screen's.
        Bitmap written = BitmapFactory.decodeFile(saved[0].getPath());
        // Cross-multiplying checks 4:3 without rounding: 40×30 gives 120 = 120.
        assertEquals(written.getWidth() * 3, written.getHeight() * 4);

        editor.getView().findViewById(R.id.iv_pic_edit_close).performClick();
        PictureEditorActivity activity = (PictureEditorActivity) editor.getActivity();
        assertTrue(activity.isFinishing());
        // The editor's result is passed back to the gallery, which then hides its viewer frame.
        shadowOf(gallery).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ActivityGalleryTest.settle(gallery);
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_fl).getVisibility());
    }

    @Test
    public void aPaintedGalleryPictureComesBackInItsOwnShape() throws IOException, InterruptedException {
        PicEditFragment editor = open(intent(ActivityGalleryTest.add("DCIM/Camera/a.jpg", "image/jpeg", 100)));
        editor.getView().findViewById(R.id.iv_pic_edit_paint).performClick();
        EditorHostFragmentTest.idle(500);
        Intent request = shadowOf(editor.getActivity()).getNextStartedActivity();
        // From-type 2 marks the gallery's editor; the camera's editor sends 1.
        assertEquals(2, request.getIntExtra("pic_from_type", 0));
        PaintEditActivity paint = Robolectric.buildActivity(PaintEditActivity.class, request).setup().get();
        EditorHostFragmentTest.idle(500);
        paint.findViewById(R.id.mosaic_confirm).performClick();
        EditorHostFragmentTest.idle(500);
        shadowOf(editor.getActivity()).receiveResult(request, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
        // A painted result keeps the picture's 4:3 shape, not the paint screen's.
        assertEquals(editor.getCurrentBitmap().getWidth() * 3, editor.getCurrentBitmap().getHeight() * 4);
    }

    @Test
    public void missingPictureToastsAndLeaves() {
        // The file is never created, so the editor toasts and finishes during setup.
        PictureEditorActivity activity = Robolectric.buildActivity(PictureEditorActivity.class,
                intent(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"))).setup().get();
        assertEquals("目标文件丢失，请重新选择", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFaceEffectLoopRestartedForANewPictureKeepsRunning() throws InterruptedException {
        // A new picture stops the loop and starts it again at once, while its last pass still runs.
        ImageRenderer loop = new ImageRenderer();
        // An 8×8 bitmap is enough input for the loop; auto refresh and forced rendering keep it
        // drawing pass after pass.
        loop.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        loop.setAutoRefresh(true);
        loop.setForceRender(true);
        AtomicInteger passes = new AtomicInteger();
        AtomicBoolean restarted = new AtomicBoolean();
        loop.setRenderCallback(bitmap -> {
            // Only the first pass spins, and it waits until the restart has happened. stop() and
            // start() therefore run while that pass is still inside the callback.
            while (passes.get() == 0 && !restarted.get()) {
                Thread.onSpinWait();
            }
            passes.incrementAndGet();
        });
        loop.start();
        Thread.sleep(100);
        loop.stop();
        loop.start();
        restarted.set(true);
        Thread.sleep(300);
        // A count taken after 300 ms and again 200 ms later must have grown, which shows the
        // restarted loop is still producing passes.
        int seen = passes.get();
        Thread.sleep(200);
        assertFalse(loop.isStopped());
        assertTrue(passes.get() > seen);
        // Releases the loop's thread so it does not outlive the test.
        loop.release();
    }

    @Test
    public void autoBeautySmoothsTheSkinOfTheShownPicture() throws IOException, InterruptedException {
        // Two skin tones in a checkerboard; smoothing evens them out.
        BufferedImage face = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Each pixel's colour depends on whether x + y is even, so neighbours always
                // differ. (10, 10) is even and gets 0xE0A890.
                face.setRGB(x, y, (x + y) % 2 == 0 ? 0xE0A890 : 0xC08868);
            }
        }
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        ImageIO.write(face, "png", photo);
        // The smoothing task waits until the decoded picture is shown; then its result is read
        // before the next GL frame takes (and frees) it.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are queued in the list instead of run, so the test decides when smoothing
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        PictureEditorActivity activity = Robolectric.buildActivity(PictureEditorActivity.class, intent(photo)).setup().get();
        PicEditFragment editor = (PicEditFragment) activity.getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
        // Waits up to 100 rounds of 10 ms for the smoothing task to be queued.
        for (int i = 0; i < 100 && tasks.isEmpty(); i++) {
            Thread.sleep(10);
            EditorHostFragmentTest.idle(10);
        }
        Bitmap original = editor.getCurrentBitmap();
        GPUImage image = ((GPUImageView) editor.getView().findViewById(R.id.gpuimage)).getGPUImage();
        // Before smoothing runs, the GL image holds the decoded bitmap itself.
        assertSame(original, ReflectionHelpers.getField(image, "currentBitmap"));
        tasks.get(0).run();
        // At most 50 main-looper tasks are run, stopping as soon as the shown bitmap changes.
        for (int i = 0; i < 50 && ReflectionHelpers.getField(image, "currentBitmap") == original; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Bitmap shown = ReflectionHelpers.getField(image, "currentBitmap");
        assertEquals(original.getWidth(), shown.getWidth());
        // The smoothed pixel differs from the source, while the original bitmap keeps its opaque
        // 0xFFE0A890.
        assertNotEquals(original.getPixel(10, 10), shown.getPixel(10, 10));
        assertEquals(0xFFE0A890, original.getPixel(10, 10));
    }

    @Test
    public void beautyLevelsReachTheRendererAndTheDefaultButtonRestoresThem() throws IOException, InterruptedException {
        PicEditFragment editor = open(intent(ActivityGalleryTest.add("DCIM/Camera/a.jpg", "image/jpeg", 100)));
        editor.getView().findViewById(R.id.iv_pic_edit_beauty).performClick();
        EditorHostFragmentTest.idle(500);
        BeautyPanelFragment panel = (BeautyPanelFragment) editor.getFragmentManager().findFragmentById(R.id.editpage_beauty_fragment_layout);
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.editpage_beauty_fragment_layout).getVisibility());
        // The renderer is a private field, read by reflection to check the value it receives.
        CameraRenderer renderer = ReflectionHelpers.getField(editor, "renderer");
        panel.setLevel(BeautyPanelFragment.BeautyType.BEAUTY, 0.9f);
        assertEquals(0.9f, renderer.getBeauty(), 0.001f);
        panel.getView().findViewById(R.id.beauty_default_btn).performClick();
        // The default button resets the beauty level to 0.6.
        assertEquals(0.6f, renderer.getBeauty(), 0.001f);
        // Back closes the panel first, then leaves.
        editor.getActivity().onBackPressed();
        EditorHostFragmentTest.idle(500);
        assertEquals(View.GONE, editor.getView().findViewById(R.id.editpage_beauty_fragment_layout).getVisibility());
        assertFalse(editor.getActivity().isFinishing());
        PictureEditorActivity activity = (PictureEditorActivity) editor.getActivity();
        // With the panel closed, a second back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithNoTargetsSavesThenOpensTheChooserAndDeletesATemporarySource() throws IOException, InterruptedException {
        File photo = ActivityGalleryTest.add("DCIM/Camera/a.jpg", "image/jpeg", 100);
        // Asking for deletion makes sharing remove the source once the save is done.
        PicEditFragment editor = open(intent(photo).putExtra("extra_delete_picture", true));
        editor.getView().findViewById(R.id.gallery_editpage_share_btn).performClick();
        assertEquals("成功保存到相册", EditorHostFragmentTest.toast(editor.getView()));
        Intent chooser = shadowOf(editor.getActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent is typed "image/jpg" and streams the saved master file, not the source.
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.fromFile(masters()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(photo.exists());
    }

    @Test
    public void aSecondSaveBringsUpTheMarketScorePromptWhichBackClosesFirst() throws IOException, InterruptedException {
        // Installed two days ago, never asked, and a market app on the phone.
        ConfigStore.setFirstInstallAppTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        ConfigStore.setHasLeadToScore(false);
        String market = "com.tencent.android.qqdownloader";
        // Registers an installed package with one activity and a resolve entry for intents aimed
        // at it. The package manager then reports a market app that can be opened.
        PackageInfo info = new PackageInfo();
        info.packageName = market;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = market;
        activity.name = "com.tencent.pangu.link.LinkProxyActivity";
        info.activities = new ActivityInfo[]{activity};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = market;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = activity;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent().setPackage(market), resolve);

        PicEditFragment editor = open(intent(ActivityGalleryTest.add("DCIM/Camera/a.jpg", "image/jpeg", 100)));
        View save = editor.getView().findViewById(R.id.gallery_editpage_save_btn);
        // After the first save, even 2500 ms of idle brings up no prompt.
        save.performClick();
        EditorHostFragmentTest.toast(editor.getView());
        EditorHostFragmentTest.idle(2500);
        assertNull(editor.getView().findViewById(R.id.good_score_btn));
        // The second save shows the prompt and records in ConfigStore that the user has been
        // asked.
        save.performClick();
        EditorHostFragmentTest.toast(editor.getView());
        EditorHostFragmentTest.idle(300);
        assertTrue(editor.getView().findViewById(R.id.good_score_btn).isShown());
        assertTrue(ConfigStore.isHasLeadToScore());

        // Back removes the prompt first and leaves the activity running.
        editor.getActivity().onBackPressed();
        assertNull(editor.getView().findViewById(R.id.good_score_btn));
        assertFalse(editor.getActivity().isFinishing());
    }
}
