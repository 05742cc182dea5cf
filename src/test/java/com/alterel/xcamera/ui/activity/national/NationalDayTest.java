/*
 * Tests of the national-day flow under Robolectric. The entry screen turns a gender choice and a
 * typed name into the intent that opens the capture screen, carrying one pinyin entry per
 * character. The editor screen builds the themed result from a shared bitmap, drawing texts, and
 * then saves it into the camera folder. A shadow on TextBitmapRenderer records each text it draws
 * and still runs the real drawing, so the test can check the composed texts. Before each test,
 * setUp installs the media provider, mounts external storage and clears the static
 * FaceDetectManager instance.
 */
package com.alterel.xcamera.ui.activity.national;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.filter.drawer.TextBitmapRenderer;
import com.alterel.xcamera.sticker.Element;
import com.alterel.xcamera.ui.activity.WatermarkCache;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.util2.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.text.SimpleDateFormat;

/**
 * instrumentedPackages makes Robolectric instrument the app's drawer package, which is needed for
 * ShadowTextBitmapRenderer to replace TextBitmapRenderer.drawText there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NationalDayTest.ShadowTextBitmapRenderer.class, instrumentedPackages = "com.alterel.xcamera.filter.drawer")
public class NationalDayTest {

    /** Notes the texts laid over the result. */
    @Implements(TextBitmapRenderer.class)
    public static class ShadowTextBitmapRenderer {
        static final List<String> texts = new CopyOnWriteArrayList<>();
        @RealObject TextBitmapRenderer real;

        @Implementation
        public Bitmap drawText(Element.TextProperty property, String text) {
            texts.add(text);
            // The @Direct reflector calls the original drawText and skips this shadow; calling
            // real.drawText would land back in this method and recurse.
            return reflector(Renderer.class, real).drawText(property, text);
        }
    }

    @ForType(TextBitmapRenderer.class)
    interface Renderer {
        @Direct
        Bitmap drawText(Element.TextProperty property, String text);
    }

    @Before
    public void setUp() {
        host.LegacyMediaProvider.install();
        // Mounted storage is what the save step at the end of the second test writes to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The application's onTerminate after an earlier test released the shared tracker.
        ReflectionHelpers.setStaticField(FaceDetectManager.class, "instance", null);
    }

    @Test
    public void aTypedNameOpensTheCaptureWithGenderNameAndOnePinyinPerCharacter() {
        NationDayActivity activity = Robolectric.buildActivity(NationDayActivity.class).setup().get();
        activity.findViewById(R.id.national_enter_btn_girl).performClick();
        EditText name = activity.findViewById(R.id.national_enter_name_edt);
        Button capture = activity.findViewById(R.id.national_enter_capture_btn);
        // A name of spaces only keeps capture disabled, while any other character enables it.
        name.setText("  ");
        assertFalse(capture.isEnabled());
        name.setText("张a三");
        assertTrue(capture.isEnabled());
        capture.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleCaptureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("girl", next.getStringExtra("PARAM_GENDER"));
        assertEquals("张a三", next.getStringExtra("PARAM_NAME"));
        // Worked case for "张a三": each of the three characters gives one entry; the Chinese ones
        // come out as upper-case pinyin and the Latin "a" passes through unchanged.
        assertEquals(Arrays.asList("ZHANG", "a", "SAN"), next.getStringArrayListExtra("PARAM_NAME_PINYIN"));
    }

    @Test
    public void aCapturedFaceGivesTheThemedResultAndSaveWritesIt() throws Exception {
        // A white 480×640 photo with a skin-coloured oval in the middle, handed to the editor
        // through WatermarkCache, in the same way as a capture.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint skin = new Paint();
        skin.setColor(0xFFE0AC8C);
        new Canvas(photo).drawOval(140, 160, 340, 440, skin);
        WatermarkCache.setSharedBitmap(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NationDayEditorActivity.class)
                .putExtra("extra_from_type", 3).putExtra("extra_picture_info", new PictureInfo())
                .putExtra("PARAM_GENDER", "girl").putExtra("PARAM_NAME", "张a三")
                .putStringArrayListExtra("PARAM_NAME_PINYIN", new ArrayList<>(Arrays.asList("ZHANG", "a", "SAN")));
        ShadowTextBitmapRenderer.texts.clear();
        // Taken before setup so due(start) can be checked alongside due(now); this covers a
        // five-minute boundary passing while the result is built.
        long start = System.currentTimeMillis();
        NationDayEditorActivity activity = Robolectric.buildActivity(NationDayEditorActivity.class, intent).setup().get();

        View loading = activity.findViewById(R.id.img_loading_parent);
        // Polls for up to 400 rounds of 50 ms, idling the main looper each time so results posted
        // from other threads are applied.
        for (int i = 0; i < 400 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, loading.getVisibility());
        assertNotNull(activity.findViewById(R.id.mapping_swapface_hint));
        // Name over pinyin in both layouts, then the date and time two hours ahead, rounded down to 5 minutes.
        List<String> texts = ShadowTextBitmapRenderer.texts;
        // In the expected strings the pinyin is joined with "/" in one layout and "，" in the
        // other, with a separator only after the first entry: ["ZHANG","a","SAN"] gives
        // "ZHANG/aSAN".
        assertTrue(texts.containsAll(Arrays.asList("张a三\nZHANG/aSAN", "张a三\nZHANG，aSAN")));
        assertTrue(texts.containsAll(due(start)) || texts.containsAll(due(System.currentTimeMillis())));

        View save = activity.findViewById(R.id.iv_pic_edit_save);
        long now = SystemClock.uptimeMillis();
        save.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        save.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        File[] saved = null;
        // Polls for up to 200 rounds of 50 ms until a file starting with "master_" appears in the
        // camera folder; exactly one is expected.
        for (int i = 0; i < 200 && (saved == null || saved.length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            saved = new File(StoragePaths.getCameraPath()).listFiles((dir, n) -> n.startsWith("master_"));
        }
        assertTrue(saved != null && saved.length == 1);
    }

    /**
     * Worked case: now at 10:03:20 becomes 12:03:20 two hours on, and subtracting the remainder
     * modulo five minutes gives 12:00:00, so the time text is "1200". The date text is "ddMMM yy"
     * in English month names, upper-cased.
     */
    private static List<String> due(long now) {
        long due = now + 2 * 60 * 60 * 1000L;
        Date date = new Date(due - due % (5 * 60 * 1000L));
        return Arrays.asList(new SimpleDateFormat("ddMMM yy", Locale.ENGLISH).format(date).toUpperCase(), new SimpleDateFormat("HHmm").format(date));
    }
}
