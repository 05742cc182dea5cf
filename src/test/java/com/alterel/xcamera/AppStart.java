package com.alterel.xcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import com.alterel.xcamera.config.ConfigStore;

import stubserver.ContentServer;

import java.io.File;
import java.time.Duration;

/**
 * The start command (see README): Robolectric creates MyApplication, then this starts the launcher
 * activity of the manifest (or the activity named by -Dstart.activity, with -Dstart.extras
 * "key=value;key=value"), runs the main looper, follows the activities the app starts as a device
 * would (and the services it starts), and prints the visible views of each screen with their ids and texts. The content server
 * stand-in runs on this machine and the app's download URL settings point at it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's media player plays any source, as long as the host's media stand-ins find it.
        host.MediaLengths.install();
        // A phone with a back and a front camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The phone's media store as the app's era sees it, with mounted external storage.
        host.LegacyMediaProvider.install();
        host.Microphone.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentServer server = new ContentServer(new File("stubs/server/data"), 0).start();
        ConfigStore.putConfigString("key_mapping_config_download_url",
                server.url("mapping/xcamera_mapping_config.json"));
        ConfigStore.putConfigString("KEY_HOT_TEXT_CONFIG_DOWNLOAD_URL",
                server.url("hottext/xcamera_hottext_config_check.json"));
        ConfigStore.putConfigString("KEY_HOT_TEXT_CONTENT_JSON_DOWNLOAD_URL",
                server.url("hottext/xcamera_hottext_config.json"));
        app.getSharedPreferences("festival_config", 0).edit().putString("key_update_url",
                server.url("festival/xcamera_festival_halloween_config.json")).commit();
        System.out.println("application: " + app.getClass().getName());
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, name.startsWith("com.") ? name
                    : "com.alterel.xcamera.ui.activity." + name);
        }
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        Activity activity = launch(intent);
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                break;
            }
            activity = launch(next);
        }
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("starting " + intent.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The services the app started run, as the device's service manager would run them.
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("starting service " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
