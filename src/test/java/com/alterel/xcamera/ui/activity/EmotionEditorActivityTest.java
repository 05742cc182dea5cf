/*
 * Robolectric tests for the emoji GIF editor: each test opens the editor the way the camera does,
 * with a recorded clip, then drives its buttons, panels and preview surfaces. The `save` helper
 * taps save and waits for a newly named GIF in the camera folder. That file is then checked for
 * its size, speed, frames or media store row. Setup installs the media fakes and clears the
 * watermark setting, so a test that wants a watermark must turn it back on before calling `open`.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.media.MediaHost;
import com.alterel.xcamera.ui.fragment.WatermarkFragment;
import com.alterel.xcamera.ui.view.WatermarkView;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util2.StoragePaths;
import com.alterel.xcamera.util2.WatermarkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Each test gets a fresh application, so the settings, files and media store rows from one test do
 * not carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class EmotionEditorActivityTest {

    /**
     * Read by `open` when it builds the intent, so a test that reassigns it must do so before
     * calling `open`.
     */
    private File clip;
    /**
     * A plain host activity, used only so that `startEditor` has a caller whose started-for-result
     * intent can be read back.
     */
    private Activity camera;

    @Before
    public void recordedClip() throws Exception {
        // External storage must report mounted before any GIF is written to the camera path or the
        // clip is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.MediaLengths.install();
        host.LegacyMediaProvider.install();
        // Watermark off in the settings: without text the GIF is made straight from the clip.
        ConfigStore.setTakePhotoWithWaterMark(false);
        // The clip lives under the app's files directory in a `video` folder, the same folder the
        // text test uses for its own clips.
        clip = MediaHost.clip(new File(RuntimeEnvironment.getApplication().getFilesDir(), "video/clip.mp4"), 1000, 50000);
        camera = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the editor as the camera does after an emoji recording. */
    private EmotionEditorActivity open(String text) {
        // The clip path is passed twice, the text is passed twice, and `#FF4A4A` is the colour
        // later expected back from the colour picker and in the close results.
        EmotionEditorActivity.startEditor(camera, new CameraUtil(480, 480, 256 * 1024 * 1024, clip.getPath(), null, clip.getPath()),
                0, text, 1, "#FF4A4A", text, new SpecialEffectsEvent.EffectParams());
        // `startEditor` does not open the editor itself; it only records a started-for-result
        // intent on `camera`, and that intent is replayed into a real editor here.
        Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EmotionEditorActivity.class, intent).setup().get();
    }

    private File[] gifs() {
        File[] files = new File(StoragePaths.getCameraPath()).listFiles((dir, name) -> name.endsWith(".gif"));
        // `listFiles` returns null when the folder does not exist yet, which is the case before
        // the first save.
        files = files != null ? files : new File[0];
        // GIF names carry 17 digits, so sorting by name puts the newest save last.
        Arrays.sort(files);
        return files;
    }

    /** The GIF that a tap on save writes (the names sort by time), once the editor is done with it. */
    private File save(EmotionEditorActivity editor) throws Exception {
        // The count taken before the tap is what lets the wait below tell a new file apart from an
        // earlier save.
        int before = gifs().length;
        MediaHost.tap(editor.findViewById(R.id.iv_save));
        // Frames come with the clock, as on the phone: the spinning save button doesn't run the
        // clip's playback ahead of an export.
        ShadowChoreographer.setPaused(true);
        // The file appearing is not enough: the wait also needs the newest GIF to be scanned into
        // the media store and the editor's `exporting` flag to be cleared, so callers can read the
        // file and save again at once.
        MediaHost.await(() -> gifs().length > before && MediaHost.scanned(gifs()[gifs().length - 1])
                && !ReflectionHelpers.<Boolean>getField(editor, "exporting"));
        // Frames are resumed so that later clicks and waits in the same test run with a moving
        // clock.
        ShadowChoreographer.setPaused(false);
        return gifs()[gifs().length - 1];
    }

    @Test
    public void eachSaveWritesA240GifOfTheClipAt10FpsThatTheMediaStoreLists() throws Exception {
        EmotionEditorActivity editor = open("");
        File gif = save(editor);
        // The pattern is `master_` followed by exactly 17 digits.
        assertTrue(gif.getName(), gif.getName().matches("master_\\d{17}\\.gif"));
        assertArrayEquals(new int[]{240, 240, 10}, MediaHost.gif(gif));
        // A second save after changing the speed must produce a new file, not overwrite the first.
        editor.findViewById(R.id.emotionSpeedFast).performClick();
        File second = save(editor);
        // Names compare later-is-greater, which is what `gifs()` relies on to find the newest
        // save.
        assertTrue(second.getName(), second.getName().compareTo(gif.getName()) > 0);
        for (File saved : new File[]{gif, second}) {
            // Matches on the file name as the title; exactly one row per save means each GIF was
            // inserted once.
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "title=?", new String[]{saved.getName()}, null)) {
                assertEquals(1, rows.getCount());
            }
        }
    }

    @Test
    public void withTextTheClipIsRenderedToAnMp4FirstThenToTheGifForAsLongAsTheClip() throws Exception {
        host.Microphone.install();
        File videos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video");
        // A shorter 500 clip and a longer 1500 clip, each saved with the text "Hi", so only the
        // clip length differs between the two GIFs.
        clip = MediaHost.muxedClip(new File(videos, "short.mp4"), 500, 50000);
        int[] shorter = MediaHost.gif(save(open("Hi")));
        clip = MediaHost.muxedClip(new File(videos, "long.mp4"), 1500, 50000);
        int[] size = MediaHost.gif(save(open("Hi")));
        assertEquals(240, size[0]);
        assertEquals(240, size[1]);
        assertTrue(shorter[2] > 1);
        // The third value must grow with the clip, for example from the 500 clip to the 1500 clip.
        assertTrue(shorter[2] + " then " + size[2], size[2] > shorter[2]);
    }

    @Test
    public void sharingToWeChatSavesTheGifAndHandsItToWeChatsShareScreen() throws Exception {
        // Registers the WeChat package so that the share dialog's grid has an entry to click.
        EditorHostFragmentTest.install("com.tencent.mm", null);
        EmotionEditorActivity editor = open("");
        editor.findViewById(R.id.iv_share_layout).performClick();
        GridView grid = EditorHostFragmentTest.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Position 0 is the first share target in the dialog's grid.
        grid.performItemClick(null, 0, 0);
        Intent[] started = new Intent[1];
        // Other activities may be started first, so the wait keeps reading started intents until
        // one targets the WeChat package.
        MediaHost.await(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null
                && "com.tencent.mm".equals(started[0].getComponent().getPackageName()));
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", started[0].getComponent().getClassName());
        // No save happens earlier in this test, so the only GIF in the folder is the one that was
        // shared.
        assertEquals(Uri.fromFile(gifs()[0]), started[0].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void hotTextColourAndWatermarkPickedInTheEditorSetTheSubtitleAndTheMark() throws Exception {
        // A fresh update time, set next, goes with this local hot-text file; the list click below
        // picks item 1, "Miss you".
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hottext_config.json").toPath(),
                "{\"v\":1,\"data\":[\"So happy\",\"Miss you\"]}".getBytes("utf-8"));
        ConfigStore.setLastHotTextUpdateTime(System.currentTimeMillis());
        ConfigStore.setTakePhotoWithWaterMark(true);
        WatermarkUtil.setWatermarkName(RuntimeEnvironment.getApplication(), "master");
        EmotionEditorActivity editor = open("");
        editor.findViewById(R.id.emotion_hottext_iv).performClick();
        // The hot-text list fills on the main looper, so it must be idled before the item click.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) editor.findViewById(R.id.emotion_text_list)).performItemClick(null, 1, 1);
        TextView subtitle = editor.findViewById(R.id.emotionInputText);
        assertEquals("Miss you", subtitle.getText().toString());
        View colors = editor.findViewById(R.id.emotion_color_picker);
        long now = SystemClock.uptimeMillis();
        // A single down event at 5/16 of the picker's width and y of 1; the subtitle is expected
        // to hold the same colour the editor was opened with.
        colors.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, colors.getWidth() * 5 / 16f, 1, 0));
        assertEquals(Color.parseColor("#FF4A4A"), subtitle.getCurrentTextColor());

        editor.findViewById(R.id.iv_decorate_watermark).performClick();
        // Half a second of main-looper time lets the watermark panel's fragment attach before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WatermarkFragment panel = (WatermarkFragment) editor.getFragmentManager().findFragmentById(R.id.fl_watermark_controller);
        panel.getView().findViewWithTag(2).performClick();
        assertEquals(R.drawable.watermark_time, ((WatermarkView) editor.findViewById(R.id.watermark)).getMarkResId());
    }

    @Test
    public void noWatermarkPickedInTheEditorSavesTheGifWithoutOne() throws Exception {
        ConfigStore.setTakePhotoWithWaterMark(true);
        WatermarkUtil.setWatermarkName(RuntimeEnvironment.getApplication(), "master");
        EmotionEditorActivity editor = open("");
        editor.findViewById(R.id.iv_decorate_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WatermarkFragment panel = (WatermarkFragment) editor.getFragmentManager().findFragmentById(R.id.fl_watermark_controller);
        // Tag 0 is the choice this test uses for no watermark, while tag 2 above selects the time
        // mark.
        panel.getView().findViewWithTag(0).performClick();
        assertArrayEquals(new int[]{240, 240, 10}, MediaHost.gif(save(editor)));
        // After a save with no watermark, the editor holds no `exportTask`.
        assertNull(ReflectionHelpers.getField(editor, "exportTask"));
    }

    @Test
    public void theGifTakesTheCheckedSpeed() throws Exception {
        EmotionEditorActivity editor = open("");
        // The device creates the preview's surface: the clip starts playing.
        SurfaceView surface = editor.findViewById(R.id.emotionMediaSurface);
        // Robolectric's fake holder does not create a surface by itself, so each registered
        // callback is called by hand with a 480 by 480 size.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 480, 480);
        }
        editor.findViewById(R.id.emotionSpeedFast).performClick();
        // Picking the fast speed changes the third GIF value from 10 to 5.
        assertEquals(5, MediaHost.gif(save(editor))[2]);
    }

    @Test
    public void aReversedSaveHasTheFramesOfTheForwardSaveBackwards() throws Exception {
        // The clip turns from red to blue half-way, at the times the GIF and the reversal (1/15 s
        // apart, counted back from its end) ask for.
        for (long t = 0; t < 1000000; t += 50000) {
            // Forward frames every 50000 up to 1000000: those before 500000 are red and the rest
            // are blue.
            MediaHost.frame(clip, t, t < 500000 ? Color.RED : Color.BLUE);
        }
        for (int i = 1; i <= 15; i++) {
            // Example: i=1 gives 1000000-66666=933334, blue; i=8 gives 466667, red; i=15 gives 0,
            // red. Read from the end backwards, the reversed clip therefore starts blue.
            MediaHost.frame(clip, 1000000 - i * 1000000L / 15, i > 7 ? Color.RED : Color.BLUE);
        }
        EmotionEditorActivity editor = open("");
        File forward = save(editor);
        editor.findViewById(R.id.emotion_reverse_play).performClick();
        // Reversal shows the loading layout until it finishes, so the test waits for that to hide
        // before wiring up the reversed surface.
        MediaHost.await(() -> editor.findViewById(R.id.emotion_loading_layout).getVisibility() != View.VISIBLE);
        // The device creates the reversed preview's surface: the reversed clip plays and is the one saved.
        SurfaceView surface = editor.findViewById(R.id.emotionMediaSurfaceReverse);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 480, 480);
        }
        // Saving before `reversed` is set would still export the forward clip.
        MediaHost.await(() -> ReflectionHelpers.getField(editor, "reversed"));
        File reversed = save(editor);
        assertArrayEquals(new int[]{240, 240, 10}, MediaHost.gif(reversed));
        // The forward GIF starts red, the reversed one blue (its frames come from the reversed clip).
        int start = BitmapFactory.decodeFile(forward.getPath()).getPixel(120, 120);
        int reversedStart = BitmapFactory.decodeFile(reversed.getPath()).getPixel(120, 120);
        // The checks use thresholds rather than exact colours, and they read the centre pixel of
        // the first frame of each 240 by 240 GIF.
        assertTrue(Integer.toHexString(start), Color.red(start) > 200 && Color.blue(start) < 50);
        assertTrue(Integer.toHexString(reversedStart), Color.blue(reversedStart) > 200 && Color.red(reversedStart) < 50);
    }

    @Test
    public void backAndCloseHandTheTextAndColourBackToTheCamera() {
        EmotionEditorActivity editor = open("Hi");
        editor.onBackPressed();
        ShadowActivity back = shadowOf(editor);
        // Both back and close finish with result code 0x10 and return the text and colour the
        // editor was opened with.
        assertEquals(0x10, back.getResultCode());
        assertEquals("#FF4A4A", back.getResultIntent().getStringExtra("para_text_color"));
        assertEquals("Hi", String.valueOf(back.getResultIntent().getExtras().get("para_gif_text")));

        editor = open("Yo");
        editor.findViewById(R.id.iv_close).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0x10, shadowOf(editor).getResultCode());
        assertEquals("Yo", String.valueOf(shadowOf(editor).getResultIntent().getExtras().get("para_gif_text")));
    }
}
