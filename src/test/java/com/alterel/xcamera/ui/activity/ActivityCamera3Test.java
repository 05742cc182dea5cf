/*
 * Tests the main camera screen, ActivityCamera3, through its views. setUp clears the shared
 * CameraHelper, grants permissions, marks the first-run steps done and adds a back camera and a
 * front camera. open builds the activity through setup and then idles 2 s of looper time. Every
 * tap, back and swipe helper idles the same 2 s afterwards, so posted work and animations settle
 * before the assertions run. Private state such as cameraManager is read by reflection, and
 * started screens are taken off the shadow activity one at a time.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.mapping.MappingFragment;
import com.alterel.xcamera.ui.panel.emotion.EmotionTextFragment;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.util2.PermissionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityCamera3Test {

    /**
     * Two seconds of looper time cover the delays the screen posts; each interaction helper calls
     * this after acting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    // A device that was set up before: permissions granted and asked for, first-run transition seen.
    // CameraHelper holds the camera process-wide, past a test.
    @Before
    public void setUp() {
        // Released first, so each test opens its own camera.
        CameraHelper.getInstance().releaseCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permissions granted and this flag set, the screen goes straight to the preview
        // without starting PermissionActivity; the first-run test clears the flag to take the
        // other path.
        PermissionConfig.setRequestAllPermissions(true);
        ConfigStore.setHasShowMainpageTransAnim(true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // As SplashActivity starts it.
    private static ActivityController<ActivityCamera3> open(Intent intent) {
        ActivityController<ActivityCamera3> controller = Robolectric.buildActivity(ActivityCamera3.class, intent).setup();
        idle();
        return controller;
    }

    private static ActivityCamera3 start(Intent intent) {
        return open(intent).get();
    }

    private static CameraManager cameraManager(ActivityCamera3 camera) {
        return ReflectionHelpers.getField(camera, "cameraManager");
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void back(Activity activity) {
        // Both halves of the key press are sent, just as a hardware key would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        View touch = activity.findViewById(R.id.touch_view);
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        // One move at the midpoint between down and up; a swipe from 250 to 50 moves 200 px left,
        // through x = 150.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    private static int ratioIcon(Activity activity) {
        // getCreatedFromResId tells which drawable resource the ratio icon was loaded from.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_ratio)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String nextScreen(Activity activity) {
        // Each call takes the next started intent off the queue, so checks in sequence see screens
        // in the order they started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void assertPanel(Activity activity, int container, Class<?> type) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(container);
        assertTrue(type.isInstance(fragment));
        // isShown is true only when the fragment's view and all of its ancestors are visible.
        assertTrue(fragment.getView().isShown());
    }

    @Test
    public void screenOpensThePreviewAndPauseResumeCloseAndReopenTheCamera() {
        ActivityController<ActivityCamera3> controller = open(new Intent());
        ActivityCamera3 camera = controller.get();
        CameraManager manager = cameraManager(camera);
        assertTrue(manager.isCameraReady());
        // The mask over the preview fades once the renderer has drawn the camera's first frame.
        assertEquals(View.GONE, visibility(camera, R.id.white_overlay));
        for (int id : new int[]{R.id.top_tool_layout, R.id.mainpage_model_scroll, R.id.button_take_photo}) {
            assertTrue(camera.findViewById(id).isShown());
        }

        // Pausing closes the camera; resuming reopens it, and the white mask is gone again once
        // frames are drawn.
        controller.pause();
        idle();
        assertFalse(manager.isOpen());
        controller.resume();
        idle();
        assertTrue(manager.isCameraReady());
        assertEquals(View.GONE, visibility(camera, R.id.white_overlay));
    }

    @Test
    public void firstRunAsksForThePermissionsThenOpensThePreview() {
        // Cleared, so the screen treats this as a first run and starts PermissionActivity for a
        // result instead of opening the camera.
        PermissionConfig.setRequestAllPermissions(false);
        ActivityController<ActivityCamera3> controller = open(new Intent());
        ActivityCamera3 camera = controller.get();
        CameraManager manager = cameraManager(camera);
        ShadowActivity.IntentForResult ask = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertFalse(manager.isOpen());

        // PermissionActivity's answer: everything granted (its own flow is PermissionFlowTest's).
        controller.pause();
        // The flag is set as PermissionActivity would set it, and the result is delivered between
        // pause and resume, as on a real return.
        PermissionConfig.setRequestAllPermissions(true);
        shadowOf(camera).receiveResult(ask.intent, 12852, new Intent()
                .putExtra("PARAM_PERMISSION_RESULT", true).putExtra("PARAM_PERMISSIONS", new String[]{"", "", ""}));
        controller.resume();
        idle();

        assertTrue(manager.isCameraReady());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog may be left showing; a null latest dialog also passes.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void cameraGrantedThroughTheDialogOpensThePreview() {
        // On vivo (Funtouch) the camera cannot be used until the user grants it.
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "Funtouch OS_3.0");
        ActivityController<ActivityCamera3> controller = open(new Intent());
        ActivityCamera3 camera = controller.get();
        // The screen shows the permission dialog, and its open button asks the system for the
        // camera permission first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mainpage_permission_open_imm_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // The system's question covers the screen; the user grants it.
        controller.pause();
        // Clearing the property before the answer lets the camera check pass once the grant
        // arrives.
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "");
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Handling the grant closes the dialog even while the screen is paused.
        assertFalse(dialog.isShowing());
        controller.resume();
        idle();

        assertTrue(cameraManager(camera).isCameraReady());
    }

    @Test
    public void modeStripSwitchesTheShutterAndTheRatio() {
        ActivityCamera3 camera = start(new Intent());
        View preview = camera.findViewById(R.id.surfaceView);
        // Photo-mode width; the heights checked below are measured against it.
        int width = preview.getWidth();

        tap(camera, R.id.mainpage_model_video);
        assertEquals(View.VISIBLE, visibility(camera, R.id.button_take_video));
        assertEquals(View.GONE, visibility(camera, R.id.button_take_photo));
        // Video mode stretches the preview to the full height of the content container.
        assertEquals(camera.findViewById(R.id.content_container).getHeight(), preview.getHeight());

        tap(camera, R.id.mainpage_model_emoji);
        assertEquals(View.VISIBLE, visibility(camera, R.id.button_take_gif));
        assertEquals(View.GONE, visibility(camera, R.id.button_take_video));
        // Emoji mode makes the preview square and narrower than the photo-mode width.
        assertEquals(preview.getWidth(), preview.getHeight());
        assertTrue(preview.getWidth() < width);

        // Back in photo mode the ratio photo mode had (3:4) comes back.
        tap(camera, R.id.mainpage_model_normal);
        assertEquals(View.VISIBLE, visibility(camera, R.id.button_take_photo));
        assertEquals(View.GONE, visibility(camera, R.id.button_take_gif));
        // Integer math, as in the layout: a 480 px width gives a height of 480 * 4 / 3 = 640.
        assertEquals(width * 4 / 3, preview.getHeight());
    }

    @Test
    public void settingsBarCyclesTheCountdownAndTogglesTouchCapture() {
        ConfigStore.setTakePhotoDelaySecond(0);
        ConfigStore.setIsTakePhotoByTouch(false);
        ActivityCamera3 camera = start(new Intent());
        tap(camera, R.id.img_setting);
        ImageView delay = (ImageView) camera.findViewById(R.id.mainpage_setting_delay_iv);
        // Each tap moves the delay 0 → 3 → 7 → 0 and swaps the icon; the loop checks the stored
        // delay and the icon after each tap.
        int[][] cycle = {{3, R.drawable.ic_delay_capture_three}, {7, R.drawable.ic_delay_capture_seven},
                {0, R.drawable.ic_delay_capture_zero}};
        for (int[] step : cycle) {
            tap(camera, R.id.mainpage_setting_delay_iv);
            assertEquals(step[0], ConfigStore.getTakePhotoDelaySecond());
            assertEquals(step[1], shadowOf(delay.getDrawable()).getCreatedFromResId());
        }

        tap(camera, R.id.mainpage_setting_touch_iv);
        assertTrue(ConfigStore.isTakePhotoByTouch());
        // The button's selected state follows the stored touch-capture setting.
        assertTrue(camera.findViewById(R.id.mainpage_setting_touch_iv).isSelected());
        tap(camera, R.id.mainpage_setting_touch_iv);
        assertFalse(ConfigStore.isTakePhotoByTouch());
    }

    @Test
    public void swipingThePreviewSelectsTheNextAndPreviousFilterAndShowsItsName() {
        ActivityCamera3 camera = start(new Intent());
        FilterPageFragment filters = (FilterPageFragment) camera.getFragmentManager()
                .findFragmentById(R.id.filter_fragment_layout);
        int first = filters.getSelectedIndex();

        swipe(camera, 250, 50);
        // A right-to-left swipe selects FilterRegistry.nextIndex of the starting filter and shows
        // that filter's name.
        assertEquals(FilterRegistry.nextIndex(first), filters.getSelectedIndex());
        assertEquals(FilterRegistry.getFilterName(filters.getSelectedIndex()),
                ((TextView) camera.findViewById(R.id.filter_name)).getText().toString());

        swipe(camera, 50, 250);
        // The opposite swipe goes back to the first filter.
        assertEquals(first, filters.getSelectedIndex());
    }

    @Test
    public void ratioCycleResizesThePreviewAndChangesTheIcon() {
        ActivityCamera3 camera = start(new Intent());
        View preview = camera.findViewById(R.id.surfaceView);
        int width = preview.getWidth();
        // The default ratio is 3:4, so the height is width * 4 / 3 and the icon is the 3:4 one.
        assertEquals(width * 4 / 3, preview.getHeight());
        assertEquals(R.drawable.mainpage_34, ratioIcon(camera));

        // The ratio button cycles 3:4 → 9:16, where the preview fills the content height, → 1:1 →
        // 3:4, changing the icon at each step.
        tap(camera, R.id.img_ratio);
        assertEquals(camera.findViewById(R.id.content_container).getHeight(), preview.getHeight());
        assertEquals(R.drawable.mainpage_916, ratioIcon(camera));

        tap(camera, R.id.img_ratio);
        assertEquals(width, preview.getHeight());
        assertEquals(R.drawable.mainpage_11_gray, ratioIcon(camera));

        tap(camera, R.id.img_ratio);
        assertEquals(width * 4 / 3, preview.getHeight());
        assertEquals(R.drawable.mainpage_34, ratioIcon(camera));
    }

    @Test
    public void switchButtonAndLongPressSwitchTheCamera() {
        ActivityCamera3 camera = start(new Intent());
        CameraManager manager = cameraManager(camera);
        // Under this setup the screen opens on the front camera.
        assertTrue(manager.isFrontCamera());

        tap(camera, R.id.img_switch_camera);
        assertFalse(manager.isFrontCamera());
        // Id 0 is the back camera added in setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        View touch = camera.findViewById(R.id.touch_view);
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Two seconds idled between down and up, with the up time read from the advanced clock,
        // make this a long press.
        idle();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 200, 0));
        idle();
        assertTrue(manager.isFrontCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void backHidesTheTipFirstThenLeaves() {
        // The IMMD_TRY_BLUR extra makes the blur tip visible.
        ActivityCamera3 camera = start(new Intent().putExtra("IMMD_TRY_BLUR", true));
        assertEquals(View.VISIBLE, visibility(camera, R.id.mainpage_top_bg_blur_tip));

        // The first back only hides the tip; the second finishes the screen with
        // RESULT_FIRST_USER.
        back(camera);
        assertEquals(View.GONE, visibility(camera, R.id.mainpage_top_bg_blur_tip));
        assertFalse(camera.isFinishing());

        back(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(camera).getResultCode());
    }

    @Test
    public void controlsOpenTheirPanelsWhichBackClosesAndTheirScreens() {
        ActivityCamera3 camera = start(new Intent());
        // Each row gives a button, the container holding its panel's fragment, and the view back
        // must hide; for mapping and emotion text that view is a tab layout, not the container.
        int[][] panels = {
                {R.id.button_beauty, R.id.beauty_fragment_layout, R.id.beauty_fragment_layout},
                {R.id.button_filter, R.id.filter_fragment_layout, R.id.filter_fragment_layout},
                {R.id.button_mapping, R.id.mainpage_mapping_container, R.id.mainpage_tiezhi_tab_layout},
                {R.id.mainpage_hottext_btn, R.id.mainpage_emotionText_container, R.id.mainpage_emotionText_tab_layout},
        };
        Class<?>[] types = {BeautyFragment.class, FilterPageFragment.class, MappingFragment.class,
                EmotionTextFragment.class};
        for (int i = 0; i < panels.length; i++) {
            tap(camera, panels[i][0]);
            assertPanel(camera, panels[i][1], types[i]);
            back(camera);
            assertEquals(View.GONE, visibility(camera, panels[i][2]));
            assertFalse(camera.isFinishing());
        }

        // The gallery button and the bar's setting and feedback buttons each start their own
        // screen; the setting icon only opens the bar they sit in.
        tap(camera, R.id.button_gallery);
        assertEquals(ActivityGallery.class.getName(), nextScreen(camera));
        tap(camera, R.id.img_setting);
        assertEquals(View.VISIBLE, visibility(camera, R.id.mainpage_setting_layout));
        tap(camera, R.id.mainpage_setting_setting_iv);
        assertEquals(ActivityPreference.class.getName(), nextScreen(camera));
        tap(camera, R.id.mainpage_setting_feedback);
        assertEquals(FeedbackActivity.class.getName(), nextScreen(camera));
    }
}
