/*
 * Shows a full-screen prompt explaining the permission request. On the positive button or Back it
 * hides the prompt, asks the system for the permissions passed in the launch intent through
 * PermissionChecker, and finishes. Both paths run markAllPermissionsRequested and
 * requestPermissions, differing only in the choice value and in the manual flag used for
 * analytics. The checker's callback checks camera and microphone grants against the hardware,
 * stores each final result in PermissionConfig, and returns an intent with a denied flag and the
 * permissions not granted. A 10 ms handler post delays the request, and onDestroy clears that
 * handler and unregisters the receiver registered in onCreate.
 */
package com.alterel.xcamera.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.AuthorityClickReport;
import com.alterel.xcamera.analytics.event.MainAuthorityEvent;
import com.alterel.xcamera.camera.CameraHelper;
import com.alterel.xcamera.permission.EmuiPermissionWindow;
import com.alterel.xcamera.permission.PermissionChecker;
import com.alterel.xcamera.permission.PermissionGuideWindow;
import com.alterel.xcamera.permission2.PermissionCallback;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.PermissionConfig;

public class PermissionActivity extends BaseCameraActivity implements View.OnClickListener {

    private View rootView;
    private int choice;
    private String[] permissions;
    private PermissionGuideWindow permissionDialog;
    private EmuiPermissionWindow settingsDialog;
    private TextView messageView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls must see this same
     * instance.
     */
    private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();
    private PermissionChecker permissionHelper;
    private boolean manual = false;
    /**
     * Launch source read from the intent; only the value 1 makes markAllPermissionsRequested set
     * the global request-all flag.
     */
    private int fromSource = 0;
    /**
     * Created while the activity is constructed on the main thread, so the delayed request runs on
     * the UI thread; onDestroy clears every pending post.
     */
    private Handler handler = new Handler();

    /**
     * The three extra keys must match the ones parseIntent reads, or the activity sees null
     * permissions, source 0 and manual false.
     */
    public static Intent createIntent(Context context, String[] permissions,
                                      int from, boolean manual) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("target_permissions", permissions);
        intent.putExtra("target_from", from);
        intent.putExtra("manual", manual);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        initViews();
        // Views are bound first; the permission list read here is only used later, when the user
        // taps the button or presses Back.
        parseIntent(getIntent());

        permissionHelper = new PermissionChecker(this);
        // Listens for the system broadcast sent when system dialogs are closed; the matching
        // unregister is in onDestroy.
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Step 101 records that the prompt was shown; step 102 follows in onClick when the button
        // is tapped.
        trackStep((short) 101);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("PermissionActivity -> ", "onNewIntent");
        // A relaunch of the existing instance replaces the permission list, source and manual flag
        // with the new intent's values.
        parseIntent(intent);
    }

    /**
     * A null intent leaves the previous values; missing extras give null permissions, source 0 and
     * manual false.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {
            permissions = intent.getStringArrayExtra("target_permissions");
            fromSource = intent.getIntExtra("target_from", 0);
            manual = intent.getBooleanExtra("manual", false);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending 10 ms request so its callback cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(homeKeyReceiver);
        if (permissionDialog != null) {
            permissionDialog.destroy();
            permissionDialog = null;
        }
        if (settingsDialog != null) {
            settingsDialog.destroy();
            settingsDialog = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        messageView = (TextView) findViewById(R.id.tvMessage);
        // The prompt text comes from a string resource as HTML, so markup in it is rendered.
        messageView.setText(Html.fromHtml(getResources()
                .getString(R.string.permission_request_all)));

        rootView = findViewById(R.id.permission_root);
        findViewById(R.id.btnPositive).setOnClickListener(this);
        // Returning true claims every touch that reaches the root view itself, while the positive
        // button still gets its own clicks.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not simply leave: it hides the prompt and runs the same request as the button,
        // with manual true so granted results are tracked under ids 7 and 8.
        new MainAuthorityEvent().reportMainAuthority((byte) 1, (byte) 6);
        rootView.setVisibility(View.GONE);
        markAllPermissionsRequested();
        choice = 0;
        requestPermissions(permissions, true);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPositive:
                trackStep((short) 102);
                new MainAuthorityEvent().reportMainAuthority((byte) 1, (byte) 5);
                rootView.setVisibility(View.GONE);
                markAllPermissionsRequested();
                choice = 1;
                // manual false sends granted results to tracking ids 2 for camera and 3 for
                // microphone.
                requestPermissions(permissions, false);
                break;
            default:
                break;
        }
    }

    public void trackStep(short stepId) {
        new AuthorityClickReport().reportAuthorityClick(stepId);
    }

    /**
     * Records the storage case at once, then after 10 ms asks the checker for the permissions and
     * turns its answer into an activity result.
     */
    private void requestPermissions(final String[] permissions, final boolean manual) {

        markStorageGranted(permissions);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (permissionHelper != null) {
                    permissionHelper.requestPermissions(permissions, new PermissionCallback() {

                        @Override
                        public void onResult(String[] requests, int[] results) {
                            // A null request list ends the screen without setting a result.
                            if (requests == null) {
                                finish();
                            } else {
                                // failed starts as a copy of requests. Each entry the system
                                // granted is blanked to an empty string, even if the hardware
                                // check below then lowers it to 0, so the array keeps only the
                                // permissions the system denied.
                                String[] failed = new String[requests.length];
                                System.arraycopy(requests, 0, failed, 0, requests.length);

                                boolean hasDenied = false;
                                // a result of 1 marks a granted permission, 0 a denied one
                                for (int i = 0; i < requests.length; i++) {
                                    String r = requests[i];
                                    Logger.log("open:" + r + "=" + results[i]);
                                    // Any result other than 1 counts as denied.
                                    if (results[i] != 1) {
                                        hasDenied = true;

                                    } else {
                                        if (r.equals(Manifest.permission.CAMERA)) {
                                            // A granted camera permission is lowered to 0 when
                                            // CameraHelper cannot open the camera; the microphone
                                            // branch does the same with AppDirs.
                                            if (!CameraHelper.getInstance().ensureCamera()) {
                                                results[i] = 0;
                                                hasDenied = true;
                                            }
                                        } else if (r.equals(Manifest.permission.RECORD_AUDIO)) {
                                            if (!AppDirs.isRecordAudioAvailable()) {
                                                results[i] = 0;
                                                hasDenied = true;
                                            }
                                        }
                                        failed[i] = "";
                                    }
                                    // Stores the final result under the permission name, after any
                                    // hardware downgrade. For example, CAMERA granted but
                                    // ensureCamera false stores 0 and skips tracking.
                                    PermissionConfig.setPermissionRequestCount(r, results[i]);
                                    if (results[i] == 1) {
                                        trackPermissionResult(requests[i], manual);
                                    }
                                }
                                // Example: requests [CAMERA, RECORD_AUDIO] with results [1, 0]
                                // give PARAM_PERMISSION_RESULT true and PARAM_PERMISSIONS ["",
                                // RECORD_AUDIO] under result code 12852.
                                Intent result = new Intent();
                                result.putExtra("PARAM_PERMISSION_RESULT", hasDenied);
                                result.putExtra("PARAM_PERMISSIONS", failed);
                                setResult(12852, result);
                                finish();
                            }
                        }
                    });
                }
            }
        }, 10L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Passes the system's answer to the checker, which was created with this activity in
        // onCreate.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }

    }

    /**
     * Sets the global request-all flag only when launched with source 1 and only if it is not set
     * yet.
     */
    private void markAllPermissionsRequested() {
        if (1 == fromSource) {
            if (!PermissionConfig.isRequestAllPermissions()) {
                PermissionConfig.setRequestAllPermissions(true);
            }
        }
    }

    /**
     * Logs the reason extra of each close-system-dialogs broadcast; the reason branches below take
     * no further action.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                Logger.log("HomeKeyReceiver", "reason " + reason);

                if ("homekey".equals(reason)) {
                } else if ("recentapps".equals(reason)) {
                } else if ("lock".equals(reason)) {
                } else if ("assist".equals(reason)) {
                }
            }
        }
    }

    /**
     * isStorageGranted stays true only when the list lacks WRITE_EXTERNAL_STORAGE, compared
     * case-insensitively with empty entries skipped. In that case it stores 1 for storage and
     * reports event 4; when storage is in the list, nothing happens here.
     */
    private void markStorageGranted(String[] permissions) {
        boolean isStorageGranted = true;
        for (String perm : permissions) {
            if (!TextUtils.isEmpty(perm) &&
                    perm.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                isStorageGranted = false;
            }
        }
        if (isStorageGranted) {
            PermissionConfig.setPermissionRequestCount(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            new MainAuthorityEvent().reportMainAuthority((byte) 1, (byte) 4);
        }
    }

    /**
     * Maps a granted permission to a report id: camera 7 or 2 and microphone 8 or 3, depending on
     * manual; any other permission reports 0.
     */
    private void trackPermissionResult(String perm, boolean manual) {
        if (manual) {
            byte pid = 0;
            if (perm.equals(Manifest.permission.CAMERA)) {
                pid = 7;
            } else if (perm.equals(Manifest.permission.RECORD_AUDIO)) {
                pid = 8;
            }
            new MainAuthorityEvent().reportMainAuthority((byte) 1, pid);

        } else {
            byte pid = 0;
            if (perm.equals(Manifest.permission.CAMERA)) {
                pid = 2;
            } else if (perm.equals(Manifest.permission.RECORD_AUDIO)) {
                pid = 3;
            }
            new MainAuthorityEvent().reportMainAuthority((byte) 1, pid);
        }
    }
}
