/*
 * Exercises the emoji picture editor under Robolectric. The screen is started with the gallery's
 * extras on a JPEG written into app files, then edited through its hot-text, colour, sticker,
 * effect and crop controls, and saved or shared. Saving goes through the MediaHost helpers, which
 * tap the save button and poll until the in-page toast tagged self_toast appears. The tests then
 * check the recording encoder's frame size and count, the GIF written to the camera folder, the
 * media scan and the logged report. Each test that builds a full screen takes its controller
 * through destroy before returning.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.media.MediaHost;
import com.alterel.xcamera.ui.widget.EffectCatalog;
import com.alterel.xcamera.util2.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityPicEmojiEditTest {

    /**
     * Robolectric's application for the current test, used for the files directory and for
     * building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The extras the gallery sends in emoji mode. */
    private Intent picture(String path) {
        // The save test expects its logged report to carry sence=2 for a screen opened with these
        // extras.
        return new Intent(app, ActivityPicEmojiEdit.class).putExtra("extra_picture_path", path)
                .putExtra("extra_delete_picture", false).putExtra("extra_from_type", 2);
    }

    /** A width x height JPEG in the app's files, as the gallery hands one over. */
    private File jpeg(int width, int height) throws IOException {
        // The name is fixed, so a second call in one test replaces the first file. The bitmap is
        // blank and compressed at quality 90.
        File picture = new File(app.getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    /** Taps the shown sticker of that name in the screen's sticker panel's grids. */
    private static boolean tapSticker(View view, String name) {
        // Only grids that are shown count, and only their laid-out children. A child's adapter
        // position is its index plus the first visible position, so an item that is not laid out
        // is not found.
        if (view instanceof GridView && view.isShown()) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getChildCount(); i++) {
                int position = grid.getFirstVisiblePosition() + i;
                Object item = grid.getItemAtPosition(position);
                if (item instanceof StickerInfo && name.equals(((StickerInfo) item).getName())) {
                    return grid.performItemClick(grid.getChildAt(i), position, 0);
                }
            }
        }
        // Otherwise the search recurses depth-first into the children of any ViewGroup and stops
        // at the first successful tap. For a plain view the instanceof check ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapSticker(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        // False makes MediaHost.await keep polling, for example while no shown grid holds the
        // sticker yet.
        return false;
    }

    @Test
    public void saveComposesTwoSecondsOfTheEditedSquarePictureAt32FpsIntoA240Gif() throws Exception {
        // The saved GIF goes into the camera folder under external storage, so the storage state
        // is set to mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The hot-text list is read from this JSON in app files. The list tap below picks index 1,
        // "Miss you", which the report must then contain.
        FileOutputStream phrases = new FileOutputStream(new File(app.getFilesDir(), "hottext_config.json"));
        phrases.write("{\"v\":1,\"data\":[\"So happy\",\"Miss you\"]}".getBytes("utf-8"));
        phrases.close();
        ConfigStore.setLastHotTextUpdateTime(System.currentTimeMillis());
        // The stored hot-text time is set to now, and the sticker mapping flag is set to false as
        // the comment below explains.
        ConfigStore.setMappingConfigInsertDb(false); // first run: the built-in stickers go into this test's database
        // Installs the recording encoder whose width, height and frame counter the assertions
        // read.
        MediaHost.Encoder encoder = MediaHost.Encoder.install();
        // A 640x960 portrait picture. The encoder must see 640x640, so the composed picture is a
        // square of the width.
        File picture = jpeg(640, 960);
        ActivityController<ActivityPicEmojiEdit> screen = Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture(picture.getPath())).setup();
        ActivityPicEmojiEdit editor = screen.get();
        // Hot text in red, the built-in sticker, the blink effect.
        editor.findViewById(R.id.pic_emoji_hottext_iv).performClick();
        // Lets the hot-text panel post its list before an item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) editor.findViewById(R.id.emotion_text_list)).performItemClick(null, 1, 1);
        View colors = editor.findViewById(R.id.pic_emoji_color_picker);
        long now = SystemClock.uptimeMillis();
        // A single down touch at 5/16 of the colour strip's width, one pixel from its top. The
        // report must then name #FF4A4A as the text colour.
        colors.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, colors.getWidth() * 5 / 16f, 1, 0));
        editor.findViewById(R.id.pic_emoji_shadow_cover).performClick();
        editor.findViewById(R.id.pic_emoji_sticker_iv).performClick();
        // The sticker panel may fill after the click, so the tap is retried until a shown grid
        // holds the sticker named star.
        MediaHost.await(() -> tapSticker(editor.findViewById(R.id.pic_emoji_sticker_container), "star"));
        editor.findViewById(R.id.pic_emoji_special_effect_iv).performClick();
        ((ViewGroup) editor.findViewById(R.id.pic_emoji_special_container)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The save goes through MediaHost.tap, and the wait ends when the in-page toast view
        // exists.
        MediaHost.tap(editor.findViewById(R.id.pic_emoji_iv_save));
        MediaHost.await(() -> editor.findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast") != null);

        assertEquals(640, encoder.width);
        assertEquals(640, encoder.height);
        // Two seconds at 32 frames per second gives 2 * 32 = 64 frames sent to the encoder.
        assertEquals(64, encoder.frames.get());
        // Saved GIFs are named master_ followed by 17 digits, and exactly one must exist.
        File[] gifs = new File(StoragePaths.getCameraPath()).listFiles((dir, name) -> name.matches("master_\\d{17}\\.gif"));
        assertEquals(1, gifs.length);
        // MediaHost.gif reads back width, height and frame count: the written file is 240x240 yet
        // keeps all 64 frames.
        assertArrayEquals(new int[]{240, 240, 64}, MediaHost.gif(gifs[0]));
        assertTrue(MediaHost.scanned(gifs[0]));
        // The save's report names the edits the screen composed.
        assertTrue(ShadowLog.getLogsForTag("KSupport").stream().anyMatch(item -> item.msg.startsWith("xcamera_special_effects: ")
                && item.msg.contains("sence=2&") && item.msg.contains("&sticker_id=star&") && item.msg.contains("&text_content=Miss you&")
                && item.msg.contains("&text_color=#FF4A4A&") && item.msg.contains("&special_effect=" + EffectCatalog.getItems().get(3).name + "&")));
        assertEquals(editor.getString(R.string.saving_emoji_to_gallery_success), ((TextView) editor
                .findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast")).getText().toString());
        // Closed, the screen stops its face-detecting render loop, which would go on into later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void shareAfterASaveWithNoColourPickedHandsTheSavedGifToTheChooserAndALaterSaveIsASave() throws Exception {
        // Nothing is edited before this first save, so no colour is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = jpeg(320, 320);
        ActivityController<ActivityPicEmojiEdit> screen = Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture(picture.getPath())).setup();
        ActivityPicEmojiEdit editor = screen.get();
        MediaHost.tap(editor.findViewById(R.id.pic_emoji_iv_save));
        MediaHost.await(() -> editor.findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast") != null);
        // The first save should be the only GIF in the folder, so gifs[0] is the file that share
        // must hand over.
        File[] gifs = new File(StoragePaths.getCameraPath()).listFiles((dir, name) -> name.endsWith(".gif"));

        // Right after a save, share opens the chooser on that saved file without writing another.
        editor.findViewById(R.id.pic_emoji_iv_share_iv).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, and the stream is the saved file's
        // URI.
        assertEquals(Uri.fromFile(gifs[0]), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Cropped and saved again: saved, not shared.
        editor.findViewById(R.id.pic_emoji_clipping_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.crop_image_save_btn).performClick();
        // Three seconds of main-looper time let the crop's posted work run before the next save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaHost.tap(editor.findViewById(R.id.pic_emoji_iv_save));
        MediaHost.await(() -> editor.findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast") != null);
        assertEquals(editor.getString(R.string.saving_emoji_to_gallery_success), ((TextView) editor
                .findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast")).getText().toString());
        // The crop changed the picture, so this tap saved rather than shared. Null means no
        // activity was started after the chooser.
        assertNull(shadowOf(editor).getNextStartedActivity());
        screen.pause().stop().destroy();
    }

    @Test
    public void cropConfirmReplacesThePictureWithTheCroppedSquare() throws Exception {
        File picture = jpeg(640, 960);
        ActivityController<ActivityPicEmojiEdit> screen = Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture(picture.getPath())).setup();
        ActivityPicEmojiEdit editor = screen.get();
        // currentBitmap is private and is read by reflection, both before and after the crop.
        Bitmap shown = ReflectionHelpers.getField(editor, "currentBitmap");
        editor.findViewById(R.id.pic_emoji_clipping_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.crop_image_save_btn).performClick();
        Bitmap cropped = ReflectionHelpers.getField(editor, "currentBitmap");
        // Confirming the crop swaps in a different bitmap object that is square, and hides the
        // crop layout.
        assertNotSame(shown, cropped);
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertEquals(View.GONE, editor.findViewById(R.id.pic_emoji_clipping_layout).getVisibility());
        screen.pause().stop().destroy();
    }

    @Test
    public void aPictureThatIsNotThereClosesTheScreen() {
        // A path with no file behind it: after create alone, the screen is already finishing.
        assertTrue(Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture("/sdcard/none.jpg")).create().get().isFinishing());
    }
}
