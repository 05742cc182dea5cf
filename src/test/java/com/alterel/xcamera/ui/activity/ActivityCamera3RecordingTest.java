/*
 * Tests what ActivityCamera3 does after a recording ends, in video mode and in emoji mode. The
 * setup grants all three permissions, marks first-run steps as done, mounts storage, installs a
 * microphone and two cameras, then opens the screen and writes a fake 1 s clip known to the shadow
 * metadata retriever. record() calls the private startRecording by reflection, waits for
 * cameraConfig to appear, then calls the recorder callback's start and finish with a real sleep
 * between them. shows() searches the view tree for a tip, and preview() feeds camera frames while
 * the looper runs.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.camera.CameraManager;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.media.MediaHost;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.PermissionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * How long a recording was decides what follows it. One test records from the shutter, with the
 * camera's frames; the others give the recorder's first-frame and finished calls themselves, the
 * given time apart, so that the length is exact.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCamera3RecordingTest {

    private ActivityCamera3 camera;
    private File clip;

    @Before
    public void camera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionConfig.setRequestAllPermissions(true);
        ConfigStore.setHasShowMainpageTransAnim(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.Microphone.install();
        // Ids 0 and 1 get facing 0 and 1, which by CameraInfo's constants makes one back camera
        // and one front camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        camera = Robolectric.buildActivity(ActivityCamera3.class, new Intent()).setup().get();
        // Two seconds of looper time let the screen finish opening the camera before any test
        // acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A 1000 ms clip with a frame every 100000 us holds ten frames, at t = 0, 100000, …,
        // 900000.
        clip = MediaHost.clip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "video/clip.mp4"), 1000, 100000);
    }

    private void mode(int button) {
        camera.findViewById(button).performClick();
        // One second of looper time lets the mode switch settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Records for ms, as the shutter starts and ends a recording, and returns what the camera starts. */
    private Intent record(long ms) throws Exception {
        // startRecording is private, so it is called by reflection with a 480x480 size and a
        // listener that does nothing.
        ReflectionHelpers.callInstanceMethod(camera, "startRecording", ClassParameter.from(int.class, 480),
                ClassParameter.from(int.class, 480), ClassParameter.from(ActivityCamera3.ActionListener.class,
                        new ActivityCamera3.ActionListener() {
                            @Override
                            public void onStart2() {
                            }

                            @Override
                            public void onStop2() {
                            }
                        }));
        // cameraConfig is set off the main thread; await idles the looper in 50 ms steps, for up
        // to 20 s, until the field appears.
        MediaHost.await(() -> ReflectionHelpers.getField(camera, "cameraConfig") != null);
        PhotoTask.RecorderCallback recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "cameraConfig"), "callback");
        recorder.onRecordStart();
        // A real sleep rather than idled looper time; the tests rely on the measured length
        // following real elapsed time.
        Thread.sleep(ms);
        recorder.onRecordFinish(new CameraUtil(480, 480, 0, null, null, clip.getPath()));
        // 300 ms of looper time run what the finish call posts; a null return means no screen was
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(camera).getNextStartedActivity();
    }

    /** Whether a text view under view holds text (the tip fades out by itself). */
    private boolean shows(View view, String text) {
        // Depth-first search that returns on the first text view whose whole text matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The phone's camera gives a preview frame every 1/30 s for ms, while the main looper runs. */
    private void preview(long ms) throws Exception {
        Camera device = ReflectionHelpers.<CameraManager>getField(camera, "cameraManager").camera;
        // Frames come in 33 ms steps, so 2500 ms give 76 frames, at t = 0 through 2475.
        for (long t = 0; t < ms; t += 33) {
            // An empty byte array is enough to fire the screen's preview callback.
            shadowOf(device).invokePreviewCallback(new byte[0]);
            Thread.sleep(33);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    @Test
    public void aVideoRecordedFromTheShutterOpensTheVideoEditorWithTheClip() throws Exception {
        // Frames come with the clock, as on the phone: the shutter's 10 s progress isn't run
        // through at once.
        ShadowChoreographer.setPaused(true);
        mode(R.id.mainpage_model_video);
        camera.findViewById(R.id.button_take_video).performClick();
        // The first click starts a recording that runs for 2.5 s of frames; the second click stops
        // it, and 1 s more of frames lets the editor start.
        preview(2500);
        camera.findViewById(R.id.button_take_video).performClick();
        preview(1000);
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(VideoEditorActivity2.class.getName(), editor.getComponent().getClassName());
        // The editor's CameraUtil points to a file that is not empty.
        assertTrue(new File(((CameraUtil) editor.getParcelableExtra("para_recordParameter")).getPath()).length() > 0);
    }

    @Test
    public void anEmojiClipOver500msOpensTheGifEditorAShorterOneATip() throws Exception {
        mode(R.id.mainpage_model_emoji);
        // A 300 ms recording is under the 500 ms emoji limit, so nothing starts and the too-short
        // tip appears in the window.
        assertNull(record(300));
        assertTrue(shows(camera.getWindow().getDecorView(), camera.getString(R.string.emoji_too_short_tip)));

        // At 700 ms the clip passes the limit, and the GIF editor receives the test clip's path.
        Intent editor = record(700);
        assertEquals(EmotionEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(clip.getPath(), ((CameraUtil) editor.getParcelableExtra("para_recordParameter")).getPath());
    }

    @Test
    public void withoutStorageTheTimedShotInVideoModeAsksAndRecordsNothing() {
        // Storage is denied before this test's own screen is built, and a 3 s countdown is put on
        // the shutter.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConfigStore.setTakePhotoDelaySecond(3);
        camera = Robolectric.buildActivity(ActivityCamera3.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mode(R.id.mainpage_model_video);
        camera.findViewById(R.id.button_take_video).performClick();
        // The 3 s countdown ends, the shot is taken, and a recording would have had time to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // recordState is still STATE_RELEASE, and the clip folder holds only the test's clip, so
        // no file was written.
        assertEquals("STATE_RELEASE", ReflectionHelpers.getField(camera, "recordState").toString());
        assertEquals(Arrays.asList(clip.getName()), Arrays.asList(clip.getParentFile().list()));
    }

    @Test
    public void aVideoOf1sOpensTheVideoEditorAShorterOneLeavesOnlyAPhoto() throws Exception {
        mode(R.id.mainpage_model_video);
        // A 600 ms video is too short: nothing is started and the clip file is removed.
        assertNull(record(600));
        assertFalse(clip.exists());

        // The clip is written again, since the short recording removed it, before a 1200 ms
        // recording opens the video editor.
        clip = MediaHost.clip(clip, 1000, 100000);
        Intent editor = record(1200);
        assertEquals(VideoEditorActivity2.class.getName(), editor.getComponent().getClassName());
        assertEquals(clip.getPath(), ((CameraUtil) editor.getParcelableExtra("para_recordParameter")).getPath());
    }
}
