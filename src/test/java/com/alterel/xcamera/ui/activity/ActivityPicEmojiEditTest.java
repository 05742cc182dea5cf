package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.media.MediaHost;
import com.alterel.xcamera.util2.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityPicEmojiEditTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The extras the gallery sends in emoji mode. */
    private Intent picture(String path) {
        return new Intent(app, ActivityPicEmojiEdit.class).putExtra("extra_picture_path", path)
                .putExtra("extra_delete_picture", false).putExtra("extra_from_type", 2);
    }

    @Test
    public void saveComposesTwoSecondsOfTheSquarePictureAt32FpsIntoA240Gif() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaHost.Encoder encoder = MediaHost.Encoder.install();
        File picture = new File(app.getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The composed clip, as the device's retriever reads it back.
        MediaHost.clip(new File(app.getCacheDir(), "emoji_compose.mp4"), 2000, 31250);
        ActivityPicEmojiEdit editor = Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture(picture.getPath())).setup().get();
        MediaHost.tap(editor.findViewById(R.id.pic_emoji_iv_save));
        MediaHost.await(() -> editor.findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast") != null);

        assertEquals(640, encoder.width);
        assertEquals(640, encoder.height);
        assertEquals(64, encoder.frames.get());
        File[] gifs = new File(StoragePaths.getCameraPath()).listFiles((dir, name) -> name.matches("master_\\d{17}\\.gif"));
        assertEquals(1, gifs.length);
        assertArrayEquals(new int[]{240, 240, 64}, MediaHost.gif(gifs[0]));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                .equals(intent.getAction()) && gifs[0].getPath().equals(intent.getData().getPath())));
        assertEquals(editor.getString(R.string.saving_emoji_to_gallery_success), ((TextView) editor
                .findViewById(R.id.pic_emoji_root_layout).findViewWithTag("self_toast")).getText().toString());
    }

    @Test
    public void aPictureThatIsNotThereClosesTheScreen() {
        assertTrue(Robolectric.buildActivity(ActivityPicEmojiEdit.class, picture("/sdcard/none.jpg")).create().get().isFinishing());
    }
}
