/*
 * Runs the Halloween festival flow under Robolectric against a local ContentServer: the seeded
 * template list, a config update, a template download through FestivalDownloadService, and face
 * swapping and saving in HalloweenEditorActivity. It also checks downloader error codes, database
 * sync rules, the update schedule and the loading of tagged photos. setUp points the
 * festival_config update URL at the server, clears the shared FaceDetectManager instance and syncs
 * the halloween rows to an empty list. Background work is awaited by polling: await() idles the
 * main looper and scans broadcasts, and edit() waits for the loading view to go.
 */
package com.alterel.xcamera.festival.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alterel.mastercamera.R;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.festival.FestivalDownloader;
import com.alterel.xcamera.service.FestivalDownloadService;
import com.alterel.xcamera.ui.activity.halloween.HalloweenEditorActivity;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.util2.StoragePaths;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;
import com.cmcm.xcamera.faceswap.swap.ModeFaceSwapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HalloweenFestivalTest {

    /**
     * One hour in milliseconds; the schedule test straddles an 8-hour limit with 7 and 9 hours.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        host.LegacyMediaProvider.install();
        // Marks external storage as mounted, so code that checks the storage state sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The application's onTerminate after an earlier test released the shared tracker.
        ReflectionHelpers.setStaticField(FaceDetectManager.class, "instance", null);
        server = new ContentServer(new File("stubs/server/data"), 0).start();
        // clear() drops values left by earlier runs before the update URL is set. commit() writes
        // the change at once, before the test body reads it.
        app.getSharedPreferences("festival_config", Context.MODE_PRIVATE).edit().clear()
                .putString("key_update_url", server.url("festival/xcamera_festival_halloween_config.json")).commit();
        // Syncing to an empty list leaves no stored halloween rows, so loadFestival falls back to
        // the seeded pumpkin and witch.
        MappingDatabase.getInstance().syncBeans(Collections.<FestivalInfo>emptyList(), "halloween");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void seedUpdateAndDownloadMakeATemplateReady() throws Exception {
        assertEquals(Arrays.asList("pumpkin", "witch"), names(FestivalMappingLoader.loadFestival("halloween")));

        // The update runs off the test thread. await polls for up to about 10 s (200 rounds of 50
        // ms) for the finish broadcast with this exact action string.
        FestivalUpdater.startUpdate("halloween");
        Intent upgraded = await("com.alterel.mastercamera.festvail.upgrade.finish");
        assertNotNull(upgraded);
        List<FestivalInfo> beans = MappingDatabase.getInstance().queryBeans("halloween");
        // The served config keeps the two seeded templates in order and appends ghost with status
        // 0. It also stores the expire date 2099-12-31.
        assertEquals(Arrays.asList("pumpkin", "witch", "ghost"), names(beans));
        assertEquals("2099-12-31", FestivalPrefs.getExpireDate("halloween"));
        FestivalInfo ghost = beans.get(2);
        assertEquals(0, (int) ghost.getStatus());

        // Starts the service directly with the ghost bean as the request item; startCommand(0, 1)
        // passes flags 0 and start id 1.
        Robolectric.buildService(FestivalDownloadService.class,
                new Intent(app, FestivalDownloadService.class).putExtra("key_param_request_item", ghost))
                .create().startCommand(0, 1);
        Intent finish = await("com.alterel.mastercamera.service.festivalDownload.finish");
        assertNotNull(finish);
        // Success shows as code 3 in the broadcast, and as status 3 both on the returned item and
        // on the ghost row in the database. The files are unpacked under the item's localDir at
        // ghost/config.json.
        assertEquals(3, finish.getIntExtra("code", 0));
        FestivalInfo item = finish.getParcelableExtra("key_param_request_item");
        assertEquals(3, (int) item.getStatus());
        assertTrue(new File(item.getLocalDir(), "ghost/config.json").isFile());
        assertEquals(3, (int) MappingDatabase.getInstance().queryBeans("halloween").get(2).getStatus());
    }

    @Test
    public void aPickedFaceIsSwappedOntoTheTemplateAndSavedAndNoFaceShowsTheHint() throws Exception {
        FestivalInfo pumpkin = FestivalMappingLoader.loadFestival("halloween").get(0);
        HalloweenEditorActivity editor = edit(pumpkin, picture(true));
        ImageView preview = editor.findViewById(R.id.halloween_preview_img);
        Bitmap result = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The expected preview size is 640x800 for the 480x640 input picture.
        assertEquals(640, result.getWidth());
        assertEquals(800, result.getHeight());
        assertNotNull(editor.findViewById(R.id.mapping_swapface_hint));

        // Saving runs in the background, so the loop idles the main looper and sleeps 50 ms, for
        // up to 200 rounds. It polls until a file named master_ plus 17 digits plus .jpg appears
        // in the camera path; exactly one is expected.
        editor.findViewById(R.id.iv_pic_edit_save).performClick();
        File[] saved = null;
        for (int i = 0; i < 200 && (saved == null || saved.length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            saved = new File(StoragePaths.getCameraPath()).listFiles((dir, n) -> n.matches("master_\\d{17}\\.jpg"));
        }
        assertEquals(1, saved.length);

        // The same template with a faceless picture must show the no-face hint text, found
        // anywhere in the window and visible.
        editor = edit(pumpkin, picture(false));
        ArrayList<View> hint = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(hint, app.getString(R.string.editor_hint_no_face), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, hint.size());
        assertTrue(hint.get(0).isShown());
    }

    @Test
    public void anEditorOpenedWithoutATemplateClosesWithoutCrashing() throws Exception {
        // No param_festival_bean extra is given. The editor must finish itself once the looper
        // idles, rather than throw.
        Intent intent = new Intent(app, HalloweenEditorActivity.class).putExtra("extra_picture_path", picture(true).getPath())
                .putExtra("extra_from_type", 2).putExtra("extra_picture_info", new PictureInfo());
        HalloweenEditorActivity editor = Robolectric.buildActivity(HalloweenEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theModeSwapperTakesExactlyOneTarget() throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The swapper reports its error on another thread, so a default uncaught-exception handler
        // captures it. The earlier handler is put back afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        Bitmap face = BitmapFactory.decodeFile(picture(true).getPath());
        // Three images are passed, one more than a single target, so the expected failure message
        // is "target image size Must be 1". The loop below waits up to 20 s (400 x 50 ms).
        new ModeFaceSwapper(app, null, 2).setImages(face, face, face);
        for (int i = 0; i < 400 && thrown.get() == null; i++) {
            Thread.sleep(50);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("target image size Must be 1", thrown.get().getMessage());
    }

    @Test
    public void aSmallPhotoTaggedSidewaysIsTurnedAndFillsTheEnlargedPicture() throws Exception {
        // A 320x240 white JPEG tagged ROTATE_90 becomes 240x320 once turned. The expected 640
        // width scales it by 8/3, which gives 853.3 in height; the test expects 854. An opaque
        // pixel at (2, 2) shows the picture fills its corner.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        File file = new File(app.getFilesDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap loaded = ImageUtil.loadSampledBitmap(file.getPath(), 1080);
        assertEquals(640, loaded.getWidth());
        assertEquals(854, loaded.getHeight());
        assertEquals(255, Color.alpha(loaded.getPixel(2, 2)));
    }

    /**
     * setup() runs the activity through create, start and resume. The loop then idles the main
     * looper for up to 400 rounds of 50 ms while the loading view is visible, and fails unless the
     * view ends GONE.
     */
    private HalloweenEditorActivity edit(FestivalInfo bean, File picture) throws InterruptedException {
        Intent intent = new Intent(app, HalloweenEditorActivity.class).putExtra("extra_picture_path", picture.getPath())
                .putExtra("extra_from_type", 2).putExtra("extra_picture_info", new PictureInfo())
                .putExtra("param_festival_bean", bean);
        HalloweenEditorActivity editor = Robolectric.buildActivity(HalloweenEditorActivity.class, intent).setup().get();
        View loading = editor.findViewById(R.id.img_loading_parent);
        for (int i = 0; i < 400 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, loading.getVisibility());
        return editor;
    }

    /** A 480x640 picture, with a skin-toned oval where a face would be if asked. */
    private File picture(boolean face) throws Exception {
        // The oval spans x 140-340 and y 160-440 of the 480x640 picture.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (face) {
            Paint skin = new Paint();
            skin.setColor(0xFFE0AC8C);
            new Canvas(photo).drawOval(140, 160, 340, 440, skin);
        }
        // The file is named true.png or false.png, so the two pictures don't overwrite each other.
        File file = new File(app.getFilesDir(), face + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aFailedDownloadReportsItsReason() {
        FestivalDownloader downloader = new FestivalDownloader();
        // The reason codes asserted are: a null bean gives 1, a missing file 3, an MD5 of "0"
        // gives 4, a PNG served as the zip gives 5, and being offline gives 2. Offline is checked
        // last because the null network stays for the rest of the test.
        assertArrayEquals(new int[]{2, 1}, downloader.downloadFestival(null));
        assertArrayEquals(new int[]{2, 3}, downloader.downloadFestival(bean(server.url("festival/none.zip"), "")));
        assertArrayEquals(new int[]{2, 4}, downloader.downloadFestival(bean(server.url("festival/halloween_ghost.zip"), "0")));
        assertArrayEquals(new int[]{2, 5}, downloader.downloadFestival(bean(server.url("festival/ghost_icon.png"), "")));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertArrayEquals(new int[]{2, 2}, downloader.downloadFestival(bean(server.url("festival/halloween_ghost.zip"), "")));
    }

    @Test
    public void syncKeepsDownloadedTemplatesAddsNewOnesAndDropsTheRest() {
        MappingDatabase db = MappingDatabase.getInstance();
        // The first sync stores ghost (md5 m1) and bat; ghost is then marked downloaded with local
        // md5 m1 and a local dir.
        db.syncBeans(FestivalConfigHelper.parseConfig("{\"v\":1,\"data\":[" + item("ghost", "m1") + "," + item("bat", "") + "]}").getBeans(), "halloween");
        FestivalInfo ghost = db.queryBeans("halloween").get(0);
        ghost.setStatus(3);
        ghost.setLocalMd5("m1");
        ghost.setLocalDir("/x/ghost");
        db.updateBean(ghost);

        // The second sync lists ghost with md5 M1, the new cat, and owl, which has no md5 and a
        // relative url.
        db.syncBeans(FestivalConfigHelper.parseConfig("{\"v\":2,\"data\":[" + item("ghost", "M1") + "," + item("cat", "")
                + ",{\"name\":\"owl\",\"icon\":\"ic_res_owl\",\"url\":\"festival/halloween/templates\",\"festival\":\"halloween\"}]}").getBeans(), "halloween");

        List<FestivalInfo> beans = db.queryBeans("halloween");
        // bat is dropped, and owl does not appear. ghost keeps status 3 and its dir although its
        // md5 is M1 against the local m1, so the comparison must ignore letter case.
        assertEquals(Arrays.asList("ghost", "cat"), names(beans));
        assertEquals(3, (int) beans.get(0).getStatus());
        assertEquals("/x/ghost", beans.get(0).getLocalDir());
        assertEquals(0, (int) beans.get(1).getStatus());
    }

    @Test
    public void anUpdateIsDueOnlineAfter8HoursUntilTheFestivalExpires() {
        // The update is not due at 7 hours and is due at 9. A past expire date makes it not due.
        // The date is then set back to 2099, so only the lost network decides the last check.
        FestivalPrefs.setLastUpdateTime(System.currentTimeMillis() - 7 * HOUR);
        assertFalse(FestivalUpdater.UpdatePolicy.isUpdateDue("halloween"));
        FestivalPrefs.setLastUpdateTime(System.currentTimeMillis() - 9 * HOUR);
        assertTrue(FestivalUpdater.UpdatePolicy.isUpdateDue("halloween"));
        FestivalPrefs.setExpireDate("halloween", "2000-01-01");
        assertFalse(FestivalUpdater.UpdatePolicy.isUpdateDue("halloween"));
        FestivalPrefs.setExpireDate("halloween", "2099-12-31");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(FestivalUpdater.UpdatePolicy.isUpdateDue("halloween"));
    }

    /**
     * Scans every broadcast recorded so far, including ones from earlier steps, after each idle.
     * Returns null after about 10 s.
     */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static FestivalInfo bean(String url, String md5) {
        // Builds a ghost bean for the halloween festival with the given url and md5; every other
        // field is left null or fixed.
        return new FestivalInfo(null, "ghost", "http://h/ghost.png", md5, url, null, null, "halloween", "幽灵", null, null, null, null);
    }

    /**
     * One config entry as a JSON string, with icon and zip urls derived from the name.
     */
    private static String item(String name, String md5) {
        return "{\"name\":\"" + name + "\",\"icon\":\"http://h/" + name + ".png\",\"md5\":\"" + md5 + "\",\"url\":\"http://h/" + name + ".zip\",\"festival\":\"halloween\"}";
    }

    /**
     * Keeps the beans' order, so list equality also checks the order.
     */
    private static List<String> names(List<FestivalInfo> beans) {
        List<String> names = new ArrayList<>();
        for (FestivalInfo bean : beans) {
            names.add(bean.getName());
        }
        return names;
    }
}
