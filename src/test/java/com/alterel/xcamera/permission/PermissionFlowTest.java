/*
 * Tests the app's runtime-permission flow through PermissionActivity, PermissionDialog and
 * PermissionGuideActivity. startRequest builds the activity as the camera screen does. answer
 * idles the main looper so the posted system request is made, then hands the grants back, and
 * result reads the finished activity's reply. Per-permission counters in PermissionConfig are
 * checked after each reply. Dialog tests show the dialog on a plain host activity for an action
 * code and forward the system's answer to it by hand. Some tests override a build property or
 * Build.DISPLAY to reach the device-specific branches.
 */
package com.alterel.xcamera.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.ui.activity.PermissionActivity;
import com.alterel.xcamera.ui.activity.PermissionGuideActivity;
import com.alterel.xcamera.ui.widget.PermissionDialog;
import com.alterel.xcamera.util2.PermissionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** PermissionActivity as the camera screen starts it on first run. */
    private static PermissionActivity startRequest(String... perms) {
        Intent intent = PermissionActivity.createIntent(RuntimeEnvironment.getApplication(), perms, 1, false);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /** Runs the delayed request and hands the system's answer back through the activity. */
    private static void answer(Activity activity, int... grants) {
        // Ten milliseconds of idle time run the request that the click or back press posts; before
        // that getLastRequestedPermission has nothing to return.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants are matched to requestedPermissions by position, so their order must follow the
        // perms given to startRequest.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    private static Intent result(Activity activity) {
        // Each reply checked here carries result code 12852 and finishes the activity; its intent
        // holds PARAM_PERMISSION_RESULT and PARAM_PERMISSIONS.
        assertEquals(12852, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    private static PermissionDialog showDialog(Activity host, int action, String... perms) {
        PermissionDialog dialog = new PermissionDialog(host);
        dialog.setPermissions(perms);
        dialog.showPermissionRequest(action);
        return dialog;
    }

    private static void useVivo() {
        // Overriding this build property sends the permission and camera checks down their
        // device-specific branch for the rest of the test.
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "Funtouch OS_3.0");
    }

    @Test
    public void firstRunRequestReturnsTheDeniedPermissions() {
        PermissionActivity activity = startRequest(CAMERA, AUDIO, STORAGE);
        assertTrue(((TextView) activity.findViewById(R.id.tvMessage)).getText().toString().contains("相机"));

        activity.findViewById(R.id.btnPositive).performClick();
        answer(activity, GRANTED, DENIED, GRANTED);

        Intent data = result(activity);
        assertTrue(data.getBooleanExtra("PARAM_PERMISSION_RESULT", false));
        // PARAM_PERMISSIONS keeps the request's length and order, with granted entries emptied and
        // denied ones kept by name: GRANTED, DENIED, GRANTED gives {"", AUDIO, ""}.
        assertArrayEquals(new String[]{"", AUDIO, ""}, data.getStringArrayExtra("PARAM_PERMISSIONS"));
        // After the reply the all-permissions flag is stored, and each counter follows the
        // outcome: 1 for each granted permission, 2 for the denied audio.
        assertTrue(PermissionConfig.isRequestAllPermissions());
        assertEquals(1, PermissionConfig.getPermissionRequestCount(CAMERA));
        assertEquals(2, PermissionConfig.getPermissionRequestCount(AUDIO));
        assertEquals(1, PermissionConfig.getPermissionRequestCount(STORAGE));
    }

    @Test
    public void backRequestsTooAndStoresRationaleAndUnusableCamera() {
        // On vivo a camera without the hidden mHasPermission field is unusable, whatever the grant.
        useVivo();
        // Drops any camera an earlier test left in CameraHelper, so the camera check in this test
        // starts without one.
        CameraHelper.getInstance().releaseCamera();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(AUDIO, true);
        PermissionActivity activity = startRequest(CAMERA, AUDIO);

        // Pressing back before choosing still sends the system request, just as the positive
        // button does.
        activity.onBackPressed();
        answer(activity, GRANTED, DENIED);

        assertArrayEquals(new String[]{"", AUDIO}, result(activity).getStringArrayExtra("PARAM_PERMISSIONS"));
        assertEquals(0, PermissionConfig.getPermissionRequestCount(CAMERA));
        // Audio, denied with a rationale, counts 3 here against 2 when it was denied without one;
        // the granted camera counts 0 because the camera check fails under the overridden
        // property.
        assertEquals(3, PermissionConfig.getPermissionRequestCount(AUDIO));
        // Storage was not asked for, so it counts as granted.
        assertEquals(1, PermissionConfig.getPermissionRequestCount(STORAGE));
    }

    @Test
    public void flymeChecksDirectlyWithoutAskingTheSystem() {
        // Build.DISPLAY is a static final field, so ReflectionHelpers writes it to make the code
        // take its branch that checks permissions without asking the system.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 6.1.0");
        PermissionActivity activity = startRequest(CAMERA, STORAGE);

        activity.findViewById(R.id.btnPositive).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent data = result(activity);
        assertFalse(data.getBooleanExtra("PARAM_PERMISSION_RESULT", true));
        // The reply still has one entry per permission, both empty, while its overall result is
        // false.
        assertArrayEquals(new String[]{"", ""}, data.getStringArrayExtra("PARAM_PERMISSIONS"));
    }

    @Test
    public void dialogOnVivoAsksAgainAndDecidesAfterTheLastAnswer() {
        useVivo();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous listener can only capture effectively final locals, so a one-element array
        // serves as its call counter.
        final int[] granted = {0};
        PermissionDialog dialog = showDialog(host, 4, AUDIO, STORAGE);
        dialog.setListener(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onGranted() {
                granted[0]++;
            }

            @Override
            public void onCancelled() {
            }
        });
        assertEquals("请开启 录音、相册 权限，以保障相机正常运行",
                ((TextView) dialog.findViewById(R.id.mainpage_permission_open_tip_tv)).getText().toString());
        View open = dialog.findViewById(R.id.mainpage_permission_open_imm_btn);

        open.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The open button asks the system for exactly the dialog's permissions, in the order they
        // were given.
        assertArrayEquals(new String[]{AUDIO, STORAGE}, request.requestedPermissions);
        // The camera screen forwards the system's answer to the dialog.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED, DENIED});
        // One denial keeps the dialog open and the listener silent; the dialog decides only when
        // all answers are grants.
        assertTrue(dialog.isShowing());
        assertEquals(0, granted[0]);

        open.performClick();
        // With both permissions now granted, onGranted fires exactly once and the dialog closes.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED, GRANTED});
        assertEquals(1, granted[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesOnlyTheAudioTip() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] cancelled = {0};
        PermissionDialog dialog = showDialog(host, 1, CAMERA, STORAGE);
        dialog.setListener(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onCancelled() {
                cancelled[0]++;
            }
        });
        // Back on the camera and storage dialog reports a cancel but leaves the dialog showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(1, cancelled[0]);

        PermissionDialog audio = showDialog(host, 4, AUDIO);
        audio.onBackPressed();
        // A dialog for audio alone is dismissed by back.
        assertFalse(audio.isShowing());
    }

    @Test
    public void openOnAPlainPhoneShowsAppDetailsThenTheGuide() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[] perms = {CAMERA, STORAGE};
        PermissionDialog dialog = showDialog(host, 1, perms);

        dialog.findViewById(R.id.mainpage_permission_open_imm_btn).performClick();

        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens the app's own details page through a package: URI.
        assertEquals("package:com.alterel.mastercamera", settings.getDataString());
        // The guide is started after a delay; 300 ms of idle time runs it, and the next started
        // intent is then the guide's.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent guide = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide receives the same permission array under request_permissions.
        assertArrayEquals(perms, guide.getStringArrayExtra("request_permissions"));
    }

    @Test
    public void guideShowsOneRowPerPermissionAndClosesOnTap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionGuideActivity.class)
                .putExtra("request_permissions", new String[]{CAMERA, STORAGE});
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class, intent).setup().get();

        // Only requested permissions get a visible row; record audio was not requested, so its row
        // is gone.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.permission_float_window_guide_camera).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.permission_float_window_guide_storage).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.permission_float_window_guide_record).getVisibility());
        assertEquals("拍照", ((TextView) guide.findViewById(R.id.permission_float_window_camera_tv)).getText().toString());

        // A tap anywhere on the root finishes the guide.
        guide.findViewById(R.id.permission_guide_root).performClick();
        assertTrue(guide.isFinishing());
    }
}
