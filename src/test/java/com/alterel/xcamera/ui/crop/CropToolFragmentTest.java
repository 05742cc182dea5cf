/*
 * Tests of the editor's crop tool under Robolectric. The tool is opened from the crop button, or
 * added directly with a picture of the test's own; ratio, rotate, mirror, restore, confirm, cancel
 * and back are then applied. Results are checked through CropView.getCropImage and the editor's
 * edit bitmap. Setup runs EditorHostFragmentTest's setUp, and tearDown waits on its awaitCovers,
 * so both classes share one prepared environment. The static helpers find the tool in the
 * img_crop_fragment container, tap its buttons, compare crop sizes within 1% and build
 * multi-finger touch events.
 */
package com.alterel.xcamera.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.activity.EditorHostFragment;
import com.alterel.xcamera.ui.activity.EditorHostFragmentTest;
import com.alterel.xcamera.ui.view.DecorateTextView;
import com.alterel.xcamera.ui.widget.CropView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropToolFragmentTest {

    @Before
    public void setUp() {
        // Runs EditorHostFragmentTest's preparation on a fresh instance, so the editor opened by
        // its open() has the same environment here.
        new EditorHostFragmentTest().setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        EditorHostFragmentTest.awaitCovers();
    }

    static CropToolFragment tool(EditorHostFragment editor) {
        return (CropToolFragment) editor.getChildFragmentManager().findFragmentById(R.id.img_crop_fragment);
    }

    static void tap(CropToolFragment tool, int id) {
        tool.getView().findViewById(id).performClick();
    }

    /** The crop tool over a picture of our own, put in place as the editor puts it. */
    static CropView cropView(EditorHostFragment editor, Bitmap picture) {
        // The container is made visible before the tool is added; args carry the picture under
        // "bitmap" and the byte 3 under "src".
        editor.getView().findViewById(R.id.img_crop_fragment).setVisibility(View.VISIBLE);
        CropToolFragment tool = new CropToolFragment();
        Bundle args = new Bundle();
        args.putParcelable("bitmap", picture);
        args.putByte("src", (byte) 3);
        tool.setArguments(args);
        editor.getChildFragmentManager().beginTransaction().add(R.id.img_crop_fragment, tool).commit();
        // Idling lets the transaction commit and the crop view lay out before the caller reads it.
        EditorHostFragmentTest.idle(500);
        return tool.getView().findViewById(R.id.crop_crop_view);
    }

    @Test
    public void cropToSquareAndTurnedReplacesTheEditorsPictureAndClearsItsText() {
        // The picture here is 1000×800, so a 1:1 crop keeps the short side: 800×800. Rotating a
        // square leaves it 800×800.
        EditorHostFragment editor = EditorHostFragmentTest.open(EditorHostFragmentTest.camera(), 1000, 800);
        DecorateTextView text = editor.getView().findViewById(R.id.rl_decorate_text);
        editor.getView().findViewById(R.id.iv_pic_edit_text).performClick();
        ((EditText) text.getChildAt(0)).setText("hi");
        ((EditText) text.getChildAt(0)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        editor.getView().findViewById(R.id.iv_pic_edit_crop).performClick();
        EditorHostFragmentTest.idle(500);
        CropToolFragment tool = tool(editor);
        tap(tool, R.id.crop_1_1_iv);
        tap(tool, R.id.crop_rotate_iv);
        tap(tool, R.id.crop_confirm_tv);
        EditorHostFragmentTest.idle(500);
        assertNull(tool(editor));
        Bitmap cropped = editor.getEditBitmap();
        assertEquals(800, cropped.getWidth());
        assertEquals(800, cropped.getHeight());
        // Confirming a crop replaces the edit bitmap and empties the text typed before it.
        assertTrue(text.isEmpty());

        // Back leaves the tool and the picture as it was.
        editor.getView().findViewById(R.id.iv_pic_edit_crop).performClick();
        EditorHostFragmentTest.idle(500);
        tap(tool(editor), R.id.crop_rotate_iv);
        // Back reports true, meaning it was handled by closing the tool. The assertSame below
        // shows that the rotation made inside the tool was dropped, not applied.
        assertTrue(editor.onBackPressed());
        EditorHostFragmentTest.idle(500);
        assertNull(tool(editor));
        assertSame(cropped, editor.getEditBitmap());
    }

    /** Within 1%: the crop window is laid out in whole screen pixels. */
    static void assertCrop(CropView view, int width, int height) {
        Bitmap crop = view.getCropImage();
        // Tolerance scales with size: for 562 it is ±5.62 pixels.
        assertEquals(width, crop.getWidth(), width / 100f);
        assertEquals(height, crop.getHeight(), height / 100f);
    }

    @Test
    public void eachRatioCropsItsShapeFromLandscapeAndPortraitPictures() {
        EditorHostFragment editor = EditorHostFragmentTest.open(EditorHostFragmentTest.camera(), 640, 480);
        int[] buttons = {R.id.crop_1_1_iv, R.id.crop_3_4_iv, R.id.crop_4_3_iv, R.id.crop_9_16_iv,
                R.id.crop_16_9_iv, R.id.crop_freestyle_iv};
        // Each ratio takes the largest window of its shape that fits inside 1000×800. 3:4 is bound
        // by the height, giving 600×800. 4:3 is bound by the width, giving 1000×750. 9:16 gives
        // 450×800. 16:9 gives 1000×562.5, which becomes 562. Freestyle keeps the whole picture.
        // The portrait rows are the same values with the sides swapped, for 800×1000.
        int[][] landscape = {{800, 800}, {600, 800}, {1000, 750}, {450, 800}, {1000, 562}, {1000, 800}};
        int[][] portrait = {{800, 800}, {750, 1000}, {800, 600}, {562, 1000}, {800, 450}, {800, 1000}};
        CropView view = cropView(editor, Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        CropToolFragment tool = tool(editor);
        for (int i = 0; i < buttons.length; i++) {
            tap(tool, buttons[i]);
            assertCrop(view, landscape[i][0], landscape[i][1]);
        }
        // Cancel removes this tool, so a fresh one can be added with the portrait picture.
        tap(tool, R.id.crop_cancel_tv);
        EditorHostFragmentTest.idle(500);
        view = cropView(editor, Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888));
        tool = tool(editor);
        for (int i = 0; i < buttons.length; i++) {
            tap(tool, buttons[i]);
            assertCrop(view, portrait[i][0], portrait[i][1]);
        }
    }

    @Test
    public void rotateTurnsLeftMirrorFlipsAndRestoreUndoesBoth() {
        EditorHostFragment editor = EditorHostFragmentTest.open(EditorHostFragmentTest.camera(), 640, 480);
        // Red in the top left corner of a blue picture.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        CropView view = cropView(editor, picture);
        CropToolFragment tool = tool(editor);
        // Turning left moves the 20×20 red corner from the top left to the bottom left. The
        // 200×100 picture becomes 100×200, so the red pixel is at (0,199); mirroring then moves it
        // to (99,199).
        tap(tool, R.id.crop_rotate_iv);
        Bitmap turned = view.getCropImage();
        assertEquals(100, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(0, 199));
        tap(tool, R.id.crop_mirror_iv);
        assertEquals(Color.RED, view.getCropImage().getPixel(99, 199));
        tap(tool, R.id.crop_restore_tv);
        Bitmap restored = view.getCropImage();
        assertEquals(200, restored.getWidth());
        assertEquals(Color.RED, restored.getPixel(0, 0));

        // Mirror and rotate in the opposite order are also fully undone by restore.
        tap(tool, R.id.crop_mirror_iv);
        tap(tool, R.id.crop_rotate_iv);
        tap(tool, R.id.crop_restore_tv);
        assertEquals(Color.RED, view.getCropImage().getPixel(0, 0));

        // Confirmed, the editor gets it turned and flipped (scaled so its short side is 640).
        tap(tool, R.id.crop_rotate_iv);
        tap(tool, R.id.crop_mirror_iv);
        tap(tool, R.id.crop_confirm_tv);
        Bitmap edited = editor.getEditBitmap();
        // The 100×200 result is scaled ×6.4 so its short side is 640, giving 640×1280. After the
        // rotation and the mirror, the red corner sits at the bottom right (639,1279).
        assertEquals(640, edited.getWidth());
        assertEquals(1280, edited.getHeight());
        assertEquals(Color.RED, edited.getPixel(639, 1279));
        assertEquals(Color.BLUE, edited.getPixel(0, 0));
    }

    /** Sends a touch event with a finger at each x, y pair. */
    static void touch(View view, int action, float... xy) {
        // One pointer per x, y pair, with ids 0 to count−1 in order; an odd trailing value is
        // dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // This overload takes pointer properties and coordinates, with metaState 0, buttonState 0,
        // precision 1 for x and y, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsAboutThePointBetweenTheFingers() {
        EditorHostFragment editor = EditorHostFragmentTest.open(EditorHostFragmentTest.camera(), 640, 480);
        // A red square in the middle of a blue picture.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 180; x < 220; x++) {
            for (int y = 180; y < 220; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        CropView view = cropView(editor, picture);
        // Two fingers spread apart about the middle of the picture, to twice their distance.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = view.getWidth() / 8f;
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, marking
        // the second finger as the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, x - d, y - d);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - d, y - d, x + d, y + d);
        // Each finger's offset from the centre grows from d in fifths: 1.2d, 1.4d and so on up to
        // 2d. The gap between the fingers therefore doubles, which asks for twice the zoom.
        for (int step = 1; step <= 5; step++) {
            float s = d * (1 + step / 5f);
            touch(view, MotionEvent.ACTION_MOVE, x - s, y - s, x + s, y + s);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | second, x - 2 * d, y - 2 * d, x + 2 * d, y + 2 * d);
        touch(view, MotionEvent.ACTION_UP, x - 2 * d, y - 2 * d);
        EditorHostFragmentTest.idle(500);
        // Twice the zoom about the centre halves the 400-pixel sides to a 200×200 window, still
        // centred on the red square.
        assertCrop(view, 200, 200);
        Bitmap crop = view.getCropImage();
        assertEquals(Color.RED, crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
    }
}
