/*
 * Robolectric tests that drive the camera's side screens and prompts through real view clicks,
 * then check the results in ConfigStore flags, started intents, toasts, dialogs and log lines.
 * setUp resets the state that tests share: storage is mounted, the camera singleton is released,
 * permissions are granted, two cameras are registered and the log is cleared. tearDown puts back
 * three config flags. The helpers build the camera screen, push a bitmap through openEditor and
 * poll with until, which waits on saves that run off the main thread. sent reads reported events
 * back from the log, and installStore fakes a brand's store app.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.receiver.ReceiverManager;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.widget.GroupInviteDialog;
import com.alterel.xcamera.util2.MarketScoreDialog;
import com.alterel.xcamera.util2.PermissionConfig;
import com.alterel.xcamera.util2.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.LegacyMediaProvider;

/**
 * The screens and prompts around the camera and the editor: settings, feedback, the share guide,
 * the score and invite prompts, and the camera's close-system-dialogs listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /**
     * Set again in every setUp, and used by the helpers for package manager, network and
     * started-activity checks.
     */
    private Application app;

    // A set-up device; the config store outlives a test, so each test sets the values it reads.
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before any screen is built, so each test's camera and editor run with it in
        // place.
        LegacyMediaProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CameraHelper is reached through getInstance, so a camera opened by an earlier test would
        // still be held here; releasing it lets each test open the camera fresh.
        CameraHelper.getInstance().releaseCamera();
        // Granted up front so the camera screen's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionConfig.setRequestAllPermissions(true);
        ConfigStore.setHasShowMainpageTransAnim(true);
        ConfigStore.setHasShowTestGroupDialog(true);
        // Registers ids 0 and 1. Setting facing to the id makes 0 the back camera and 1 the front
        // one, matching the platform's CAMERA_FACING_BACK and CAMERA_FACING_FRONT values.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Cleared so that sent() only sees events logged during this test.
        ShadowLog.clear();
    }

    // Back to the defaults other tests expect.
    @After
    public void tearDown() {
        ConfigStore.setAutoSave(false);
        ConfigStore.setTakePhotoWithWaterMark(true);
        ConfigStore.setShowGuideVideoWeixinTimeline(true);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task posted to come due in that
        // window, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (the editor saves on threads of its own). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round gives 100 ms of looper time plus 20 ms of real sleep so background threads
        // can make progress. At most that is 250 rounds, about 25 s of looper time and 5 s of wall
        // time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so running out of rounds fails the test rather than
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private static ActivityController<ActivityCamera3> camera() {
        // setup() runs create, start and resume; the 2 s idle that follows lets the startup work
        // the screen posts with a delay run before the test touches it.
        ActivityController<ActivityCamera3> controller = Robolectric.buildActivity(ActivityCamera3.class, new Intent()).setup();
        idle(2000);
        return controller;
    }

    /** The editor the camera opens on a taken picture, as onPictureReady does. */
    private static void openEditor(ActivityCamera3 camera) {
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // The pending slot gets a mutable copy, while the shared slot keeps the original 480x640
        // bitmap.
        WatermarkCache.setPendingBitmap(picture.copy(Bitmap.Config.ARGB_8888, true));
        WatermarkCache.setSharedBitmap(picture);
        PictureInfo info = new PictureInfo();
        info.setWidth(480);
        info.setHeight(640);
        camera.showPictureEditor(null, true, 3, info);
    }

    private static int photos() {
        String[] names = new File(StoragePaths.getCameraPath()).list();
        // File.list() returns null when the folder does not exist yet, which counts as zero
        // photos.
        return names == null ? 0 : names.length;
    }

    /** What the reporting client's stand-in was given for events of that name. */
    private static List<String> sent(String eventName) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KSupport")) {
            // The match needs the colon right after the name. For example,
            // sent("xcamera_feedback") matches "xcamera_feedback: feedback=..." but not
            // "xcamera_feedback_click: action=1".
            if (item.msg.startsWith(eventName + ": ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    /** A phone of that brand with its store app installed (found by its launcher activity). */
    private void installStore(String brand, String packageName, String activity) {
        ShadowBuild.setBrand(brand);
        ComponentName store = new ComponentName(packageName, activity);
        // Registers the store's activity under the brand set just above, then gives it a launcher
        // filter so that launcher queries for that package resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
    }

    /** The score prompt over an editor's root view, on a Huawei phone with its store. */
    private RelativeLayout scoreDialog() {
        installStore("HUAWEI", "com.huawei.appmarket", "com.huawei.appmarket.MainActivity");
        RelativeLayout editor = new RelativeLayout(app);
        // The prompt is shown over a bare layout made from the application context, so tests can
        // read its state from the layout's children: a closed prompt leaves none.
        new MarketScoreDialog().showDialog(editor);
        return editor;
    }

    private void setOnline(NetworkInfo network) {
        // Passing null leaves no active network, which the screens read as being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void settingsSwitchesMakeTheEditorSaveByItselfAndDropTheWatermark() throws Exception {
        // Both flags are set explicitly because ConfigStore keeps values from earlier tests.
        ConfigStore.setAutoSave(false);
        ConfigStore.setTakePhotoWithWaterMark(true);
        ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class).setup().get();
        CompoundButton autoSave = (CompoundButton) settings.findViewById(R.id.preference_auto_save_switch);
        CompoundButton watermark = (CompoundButton) settings.findViewById(R.id.preference_watermark_switch);
        // The switches start out showing the stored values: auto-save off and watermark on.
        assertFalse(autoSave.isChecked());
        assertTrue(watermark.isChecked());
        autoSave.performClick();
        watermark.performClick();
        // Back finishes the settings screen; the toggled values must already be stored for the
        // camera below to see them.
        settings.findViewById(R.id.preference_back_iv).performClick();
        assertTrue(settings.isFinishing());

        ActivityCamera3 camera = camera().get();
        // The photo count is taken before opening, so the wait below detects a new file rather
        // than one left behind by an earlier test.
        int before = photos();
        openEditor(camera);
        // With auto-save now on, the editor writes a photo with no save tap.
        until(() -> photos() > before);
        // With the watermark switched off, the editor hides its watermark view.
        assertEquals(View.GONE, camera.findViewById(R.id.wmv_decorate_mark).getVisibility());
    }

    @Test
    public void closingSystemDialogsEndsTheCamerasGifRecordingUntilTheScreenStops() {
        // On a device each run is a new process; here the manager would keep an earlier test's receiver.
        ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
        ActivityController<ActivityCamera3> controller = camera();
        ActivityCamera3 camera = controller.get();
        // Switches the camera to the emoji mode before recording is prepared.
        camera.findViewById(R.id.mainpage_model_emoji).performClick();
        idle(1000);
        // The private startPreparing is called directly, and the state is then compared by the
        // enum constant's name.
        ReflectionHelpers.callInstanceMethod(camera, "startPreparing");
        assertEquals("STATE_PREPARE", ReflectionHelpers.getField(camera, "recordState").toString());

        // The "reason" extra of "homekey" is the one the system sets on
        // ACTION_CLOSE_SYSTEM_DIALOGS when the home key is pressed.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(1000);
        assertEquals("STATE_RELEASE", ReflectionHelpers.getField(camera, "recordState").toString());

        // After pause and stop, no receiver should remain for the broadcast, so the listener only
        // lives while the screen is started.
        controller.pause().stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void backInTheEditorAfterASaveItAsksForAScoreOnce() throws Exception {
        // A store must be installed for the phone's brand before the score prompt can offer
        // anything.
        installStore("HUAWEI", "com.huawei.appmarket", "com.huawei.appmarket.MainActivity");
        ConfigStore.setAutoSave(true);
        ConfigStore.setHasSaveShare(false);
        ConfigStore.setHasLeadToScore(false);
        // Sets the install time 2 × 86,400,000 ms ago, which is two days before now.
        ConfigStore.setFirstInstallAppTime(System.currentTimeMillis() - 2 * 86400000L);
        ActivityController<ActivityCamera3> controller = camera();
        ActivityCamera3 camera = controller.get();
        openEditor(camera);
        // Auto-save is on, so the editor saves by itself; the test waits until the
        // saved-and-shared flag flips.
        until(ConfigStore::isHasSaveShare);

        // Back from sharing the saved photo, say.
        controller.pause().resume();
        // On this resume the score prompt is added to the camera screen; closing it removes it
        // from the views.
        idle(500);
        camera.findViewById(R.id.score_close_btn).performClick();
        assertNull(camera.findViewById(R.id.score_close_btn));
        // A second pause and resume does not bring the prompt back, so it is asked only once.
        controller.pause().resume();
        idle(500);
        assertNull(camera.findViewById(R.id.score_close_btn));
    }

    @Test
    public void goodScoreOpensThisAppInTheBestStoreForThePhonesBrand() {
        // A second store app is installed first under the same brand; the prompt must still pick
        // the package that scoreDialog installs.
        installStore("HUAWEI", "com.tencent.android.qqdownloader", "com.tencent.pangu.link.LinkProxyActivity");
        RelativeLayout editor = scoreDialog();
        editor.findViewById(R.id.good_score_btn).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals("com.huawei.appmarket", store.getPackage());
        // Tapping a score removes the prompt from the layout.
        assertEquals(0, editor.getChildCount());
    }

    @Test
    public void badScoreOpensFeedbackWhichSendsTheTextAndContact() {
        RelativeLayout editor = scoreDialog();
        editor.findViewById(R.id.bad_score_btn).performClick();
        assertEquals(0, editor.getChildCount());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The prompt was made from the application context, and starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Built from the captured intent, so the feedback screen receives exactly the extras the
        // prompt sent.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_content_et)).setText("too dark");
        ((EditText) feedback.findViewById(R.id.feedback_contact_et)).setText("qq 12345");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        assertTrue(feedback.isFinishing());
        // The first event records the submit tap with action=1. The second carries the typed text
        // and the contact, and passing the report as the assert message prints it if the check
        // fails.
        assertTrue(sent("xcamera_feedback_click").get(0).contains("action=1"));
        String report = sent("xcamera_feedback").get(0);
        assertTrue(report, report.contains("feedback=too dark") && report.contains("contact=qq 12345"));
    }

    @Test
    public void feedbackWithoutQqOrNetworkSaysSoAndStaysOpen() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With activity checks on, starting an activity that nothing resolves throws, so the tap
        // takes the no-app path and shows the feedback_no_qq toast.
        shadowOf(app).checkActivities(true);
        feedback.findViewById(R.id.feedback_qq_tv).performClick();
        assertEquals(feedback.getString(R.string.feedback_no_qq), ShadowToast.getTextOfLatestToast());

        // Offline from here, so the submit below must be refused.
        setOnline(null);
        ((EditText) feedback.findViewById(R.id.feedback_content_et)).setText("too dark");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        // A refused submit shows the no-network toast, keeps the screen open and reports no
        // xcamera_feedback event.
        assertEquals(feedback.getString(R.string.feedback_no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertTrue(sent("xcamera_feedback").isEmpty());
    }

    @Test
    public void shareGuideShowsOnceOverTheTargetAppAndATapClosesIt() {
        ConfigStore.setShowGuideVideoWeixinTimeline(true);
        // As the GIF editor does after sharing to WeChat moments, from the application context.
        GuideShareActivity.startGuide(app, 1, true);
        // The flag is cleared as soon as the guide starts, so later shares do not show it again.
        assertFalse(ConfigStore.isShowGuideVideoWeixinTimeline());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Started from the application context, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        GuideShareActivity guide = Robolectric.buildActivity(GuideShareActivity.class, intent).setup().get();
        // The text is the timeline string formatted with the GIF string, built from the launch
        // arguments.
        assertEquals(guide.getString(R.string.guide_share_weixin_timeline, guide.getString(R.string.guide_share_gif)),
                ((TextView) guide.findViewById(R.id.guide_share_text)).getText().toString());
        // A tap anywhere on the guide layout finishes the screen.
        guide.findViewById(R.id.guide_share_layout).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void groupInviteShowsOnceAfterTheFirstDayAndJoinOpensTheQqGroup() {
        // The first-use timestamp is in seconds, so two days is 2 × 86,400 seconds before now.
        ConfigStore.setHasShowTestGroupDialog(false);
        ConfigStore.setFirstUseTimestamp((int) (System.currentTimeMillis() / 1000) - 2 * 86400);
        // Building the camera screen is enough to show the invite; the flag is set as soon as it
        // shows.
        camera();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof GroupInviteDialog);
        assertTrue(invite.isShowing());
        assertTrue(ConfigStore.isHasShowTestGroupDialog());

        // The current network is kept so it can be restored after going offline.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setOnline(null);
        invite.findViewById(R.id.add_group_dialog_add_btn).performClick();
        // While offline, the message appears in the dialog's own text view rather than as a toast,
        // and the dialog stays open.
        assertEquals(app.getString(R.string.feedback_no_network),
                ((TextView) invite.findViewById(R.id.invite_toast)).getText().toString());
        assertTrue(invite.isShowing());

        setOnline(network);
        invite.findViewById(R.id.add_group_dialog_add_btn).performClick();
        // Once back online, joining starts an intent with the group URI scheme and dismisses the
        // dialog.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        assertFalse(invite.isShowing());
    }
}
