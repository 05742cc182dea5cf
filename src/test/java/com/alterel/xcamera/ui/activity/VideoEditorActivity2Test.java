/*
 * Robolectric tests for VideoEditorActivity2: preview playback, music and watermark choices,
 * surviving a pause, and export to an MP4 listed in the media store, plus how music is loaded and
 * where exports go. recordedClip mounts storage, installs host.MediaLengths and writes a short
 * clip that open() passes to the editor. The screen is launched from a plain Activity, and the
 * intent captured there builds the editor. The player lives in the editor's private
 * soundController, read by reflection. Playback starts only once a test fires surfaceCreated on
 * the surface's callbacks, and MediaHost.await polls for the asynchronous results.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.media.MediaHost;
import com.alterel.xcamera.ui.model.MusicItem;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util2.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivity2Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * open() reads this field, so a test that needs a different clip assigns it before opening the
     * editor.
     */
    private File clip;

    @Before
    public void recordedClip() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.MediaLengths.install();
        clip = MediaHost.clip(new File(app.getFilesDir(), "video/clip.mp4"), 1000, 100000);
    }

    /** Opens the editor as the camera does after a recording. */
    private VideoEditorActivity2 open() {
        // A plain Activity is used as the launcher so the intent VideoEditorActivity2.launch
        // starts can be captured and replayed.
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditorActivity2.launch(camera, new CameraUtil(640, 480, 256 * 1024 * 1024, clip.getPath(), null, clip.getPath()),
                1, 0, new SpecialEffectsEvent.EffectParams());
        return Robolectric.buildActivity(VideoEditorActivity2.class, shadowOf(camera).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theClipLoopsUnderThePickedMusicSoundAndWatermark() throws Exception {
        VideoEditorActivity2 editor = open();
        // Read by reflection, because the test checks the player and the music through the
        // controller the editor uses.
        MediaSoundController sound = ReflectionHelpers.getField(editor, "soundController");
        // The device creates the preview's surface.
        SurfaceView surface = editor.findViewById(R.id.video_editor_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Each registered callback is fired with the same holder, as a device would do once
            // the surface exists.
            callback.surfaceCreated(surface.getHolder());
        }
        MediaHost.await(() -> sound.getVideoPlayer().isPlaying());
        assertTrue(sound.getVideoPlayer().isPlaying());

        ViewGroup music = editor.findViewById(R.id.video_editor_music_list);
        // Three entries: a "none" item and two songs, matching the config test below.
        assertEquals(3, music.getChildCount());
        File song = new File(app.getFilesDir(), "music/music_1.wav");
        // The song file is written in the background; the click waits until it exists.
        MediaHost.await(song::exists);
        // Entry 1 is music_1.wav, so its file path becomes the background music.
        music.getChildAt(1).performClick();
        assertEquals(song.getPath(), sound.getBgmPath());

        editor.findViewById(R.id.video_editor_origin_sound).performClick();
        // The origin-sound toggle mutes the clip's own sound under the music.
        assertTrue(sound.isEffectMuted());

        ViewGroup watermarks = editor.findViewById(R.id.video_editor_watermark_list);
        // Picking watermark 3 shows that entry's selected icon, while entry 0 shows the forbid
        // icon.
        watermarks.getChildAt(3).performClick();
        assertEquals(R.drawable.videopage_shuiyin_timing_setting, icon(watermarks, 3));
        assertEquals(R.drawable.videopage_shuiyin_forbid, icon(watermarks, 0));
    }

    @Test
    public void leftForAnotherAppAndBackThePreviewPlaysOn() throws Exception {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditorActivity2.launch(camera, new CameraUtil(640, 480, 256 * 1024 * 1024, clip.getPath(), null, clip.getPath()),
                1, 0, new SpecialEffectsEvent.EffectParams());
        ActivityController<VideoEditorActivity2> screen = Robolectric.buildActivity(VideoEditorActivity2.class,
                shadowOf(camera).getNextStartedActivity()).setup();
        MediaSoundController sound = ReflectionHelpers.getField(screen.get(), "soundController");
        // As the phone's player: a call in the wrong state throws.
        shadowOf(sound.getVideoPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SurfaceView surface = screen.get().findViewById(R.id.video_editor_surface);
        Iterable<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(surface.getHolder());
        }
        MediaHost.await(() -> sound.getVideoPlayer().isPlaying());

        // Leaving the app stops the screen and then destroys the surface; returning restarts it
        // and creates the surface again, in that order.
        screen.pause().stop();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        screen.restart().resume();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The same player must be playing again after the surface is recreated.
        MediaHost.await(() -> sound.getVideoPlayer().isPlaying());
        assertTrue(sound.getVideoPlayer().isPlaying());
    }

    @Test
    public void saveExportsTheClipWithTheWatermarkAndMusicToAnMp4ThatTheMediaStoreLists() throws Exception {
        host.LegacyMediaProvider.install();
        host.Microphone.install();
        // A 2,000 ms muxed clip replaces the default before the editor opens, so the export can be
        // checked against that length.
        clip = MediaHost.muxedClip(new File(app.getFilesDir(), "video/long.mp4"), 2000, 100000);
        VideoEditorActivity2 editor = open();
        ((ViewGroup) editor.findViewById(R.id.video_editor_watermark_list)).getChildAt(1).performClick();
        File song = new File(app.getFilesDir(), "music/music_1.wav");
        MediaHost.await(song::exists);
        ((ViewGroup) editor.findViewById(R.id.video_editor_music_list)).getChildAt(1).performClick();
        MediaHost.tap(editor.findViewById(R.id.video_editor_save));
        // Frames come with the clock, as on the phone: the spinning save button doesn't run the
        // clip's playback ahead of the recording.
        ShadowChoreographer.setPaused(true);
        // Export runs in the background; waiting until the private exporting flag turns false
        // means the file is complete.
        MediaHost.await(() -> !ReflectionHelpers.<Boolean>getField(editor, "exporting"));
        String saved = ReflectionHelpers.getField(editor, "savedPath");
        // The saved path is printed as the assert message if the file is empty.
        assertTrue(saved, new File(saved).length() > 0);
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + "=?", new String[]{saved}, null)) {
            // Exactly one media-store row has the saved path in its DATA column.
            assertEquals(1, rows.getCount());
        }
        // The clip's video, as long as the clip, with the music under it.
        MediaExtractor export = new MediaExtractor();
        export.setDataSource(saved);
        assertEquals(2, export.getTrackCount());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, export.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        // KEY_DURATION is in microseconds, so dividing by 1,000 gives ms, which must be within 250
        // ms of the clip's 2,000 ms.
        assertEquals(2000, export.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000, 250);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, export.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
        // The song's samples (the host's AAC encoder passes PCM on as it is), looped: it lasts half a second.
        export.selectTrack(1);
        // A 64 KiB buffer, reused for every sample of the audio track.
        ByteBuffer sample = ByteBuffer.allocate(1 << 16);
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // readSampleData returns a negative size once the track has no more samples.
        for (int size; (size = export.readSampleData(sample, 0)) >= 0; export.advance()) {
            audio.write(sample.array(), 0, size);
        }
        byte[] wav = Files.readAllBytes(song.toPath());
        byte[] pcm = audio.toByteArray();
        // The audio must be longer than the whole WAV file, which shows the song was looped.
        assertTrue(pcm.length > wav.length);
        for (int i = 0; i < pcm.length; i++) {
            // Skips the canonical 44-byte WAV header, and the modulo wraps the index around the
            // song's sample bytes. For example, with a 1,000-byte body, pcm[1003] must equal
            // wav[47].
            assertEquals(wav[44 + i % (wav.length - 44)], pcm[i]);
        }
    }

    private static int icon(ViewGroup list, int index) {
        // Reads back which drawable resource the entry's icon was created from.
        return shadowOf(((ImageView) list.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void musicComesFromTheConfigWithIdsFrom1AndNoneAt0() {
        // A single group at key 0 holds all three items, and even "none" gets a path under
        // filesDir/music.
        SparseArray<List<MusicItem>> groups = new MediaSoundController(app, clip.getPath()).loadMusicGroups();
        assertEquals(1, groups.size());
        List<MusicItem> items = groups.get(0);
        int[] ids = {0, 1, 2};
        String[] names = {"none", "music_1.wav", "music_2.wav"};
        int[] covers = {R.drawable.mainpage_ban_normal, R.drawable.music_cover_1, R.drawable.music_cover_2};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], items.get(i).getId());
            assertEquals(names[i], items.get(i).getName());
            assertEquals(covers[i], items.get(i).getCoverResId());
            assertEquals(app.getFilesDir() + "/music/" + names[i], items.get(i).getPath());
            assertEquals("music", items.get(i).getGroupName());
        }
    }

    @Test
    public void theExportIsAMasterMp4InTheCameraFolderOnlyWithStorage() {
        File export = new File(AppDirs.getExternalVideoPath());
        assertEquals(new File(StoragePaths.getCameraPath()), export.getParentFile());
        // The name is "master_" followed by exactly 17 digits and ".mp4", in the camera folder.
        assertTrue(export.getName(), export.getName().matches("master_\\d{17}\\.mp4"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted there is no export path at all, and null is returned.
        assertNull(AppDirs.getExternalVideoPath());
    }
}
