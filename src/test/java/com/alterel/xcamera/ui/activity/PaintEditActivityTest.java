/*
 * Tests of the paint screen opened from the camera's picture editor, plus brush selection. Setup
 * and teardown reuse EditorHostFragmentTest's shared setup and its wait for background covers.
 * openPaint() taps the editor's paint button and returns the started intent, and the tests build
 * PaintEditActivity from that intent. stroke() draws one short drag on the GL canvas. The flow
 * tests draw, undo, switch brush, then confirm or cancel, and feed the result back into the camera
 * activity to check the editor's bitmap. The last test calls PaintStepChain.dispatch directly to
 * check which brush each stroke preset yields.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.brush.EraserBrush;
import com.alterel.xcamera.paint.brush.PenBrush;
import com.alterel.xcamera.paint.brush.ShapeBrush;
import com.alterel.xcamera.paint.data.PaintPresets;
import com.alterel.xcamera.paint.data.UndoRedoBitmapStore;
import com.alterel.xcamera.paint.filter.chain.PaintStepChain;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.view.PaintGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaintEditActivityTest {

    @Before
    public void setUp() {
        // A throwaway instance is made only to run its setUp, which prepares the same environment
        // these tests need.
        new EditorHostFragmentTest().setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for background work started by the editor so it cannot run into the next test.
        EditorHostFragmentTest.awaitCovers();
    }

    static Intent openPaint(ActivityCamera3 camera, EditorHostFragment editor) {
        editor.getView().findViewById(R.id.iv_pic_edit_paint).performClick();
        // Gives the click's follow-up work time to run before the started intent is read.
        EditorHostFragmentTest.idle(500);
        return shadowOf(camera).getNextStartedActivity();
    }

    /**
     * Each stroke is a down, a move 30 px right and 10 px down, and an up, followed by an idle so
     * the canvas handles it.
     */
    static void stroke(PaintGLSurfaceView view, float x, float y) {
        EditorHostFragmentTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        EditorHostFragmentTest.touch(view, MotionEvent.ACTION_MOVE, x + 30, y + 10);
        EditorHostFragmentTest.touch(view, MotionEvent.ACTION_UP, x + 30, y + 10);
        EditorHostFragmentTest.idle(100);
    }

    @Test
    public void paintedPictureGoesBackToTheEditorAfterStrokesAndUndos() {
        ActivityCamera3 camera = EditorHostFragmentTest.camera();
        EditorHostFragment editor = EditorHostFragmentTest.open(camera, 640, 480);
        Intent request = openPaint(camera, editor);
        assertEquals(PaintEditActivity.class.getName(), request.getComponent().getClassName());
        // From-type 1 marks a picture coming from the camera editor; the gallery's editor sends 2.
        assertEquals(1, request.getIntExtra("pic_from_type", 0));
        // The paint screen gets the editor's top bar height so it can line its layout up with it.
        assertEquals(editor.getView().findViewById(R.id.topBarLayout).getMeasuredHeight(), request.getIntExtra("top_height", -1));

        PaintEditActivity paint = Robolectric.buildActivity(PaintEditActivity.class, request).setup().get();
        EditorHostFragmentTest.idle(500);
        PaintGLSurfaceView canvas = paint.findViewById(R.id.mosaic_gl_view);
        View undo = paint.findViewById(R.id.mosaic_undo);
        // The still picture gives way to the canvas once it has drawn.
        assertEquals(View.GONE, paint.findViewById(R.id.mosaic_iv).getVisibility());
        stroke(canvas, 50, 50);
        stroke(canvas, 80, 120);
        assertTrue(undo.isEnabled());
        undo.performClick();
        EditorHostFragmentTest.idle(100);
        // Two strokes need two undos; after them nothing is left to undo and the button is
        // disabled.
        undo.performClick();
        EditorHostFragmentTest.idle(100);
        assertFalse(canvas.canUndo());
        assertFalse(undo.isEnabled());
        // Undo also takes the strokes off the mosaic brush's use count, bringing it back to 0.
        assertEquals(Integer.valueOf(0), canvas.getBrushCounts().get("mosaic_grid"));

        // The red pen for one more stroke.
        AdapterView<?> brushes = paint.findViewById(R.id.mosaci_paint_lv);
        // Position 2 in the brush list is the red pen, as the count below shows.
        brushes.performItemClick(null, 2, 2);
        EditorHostFragmentTest.idle(100);
        stroke(canvas, 60, 60);
        assertTrue(canvas.canUndo());
        assertEquals(Integer.valueOf(1), canvas.getBrushCounts().get("color_red"));

        paint.findViewById(R.id.mosaic_confirm).performClick();
        EditorHostFragmentTest.idle(500);
        assertTrue(paint.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paint).getResultCode());
        Bitmap before = editor.getEditBitmap();
        // Feeding the paint result back replaces the editor's bitmap with a new object of the same
        // 640×480 size.
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, shadowOf(paint).getResultIntent());
        assertNotSame(before, editor.getEditBitmap());
        assertEquals(640, editor.getEditBitmap().getWidth());
        assertEquals(480, editor.getEditBitmap().getHeight());
        // Confirming leaves nothing in the redo store.
        assertNull(UndoRedoBitmapStore.takeRedoBitmap());
    }

    @Test
    public void cancelHandsNothingBackAndTheEditorKeepsItsPicture() {
        ActivityCamera3 camera = EditorHostFragmentTest.camera();
        EditorHostFragment editor = EditorHostFragmentTest.open(camera, 640, 480);
        Intent request = openPaint(camera, editor);
        PaintEditActivity paint = Robolectric.buildActivity(PaintEditActivity.class, request).setup().get();
        EditorHostFragmentTest.idle(500);
        stroke((PaintGLSurfaceView) paint.findViewById(R.id.mosaic_gl_view), 50, 50);
        paint.findViewById(R.id.mosaic_cancel).performClick();
        assertTrue(paint.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paint).getResultCode());
        Bitmap before = editor.getEditBitmap();
        shadowOf(camera).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the very same bitmap object in place.
        assertSame(before, editor.getEditBitmap());
    }

    @Test
    public void brushChainPicksTheMosaicOrThePenAndKeepsABrushOfTheSameKind() {
        List<Stroke> presets = PaintPresets.createPresets();
        // Preset 0 gives an EraserBrush. Passing the current brush lets dispatch return that same
        // instance when it is already of the needed kind.
        BaseBrush mosaic = PaintStepChain.dispatch(presets.get(0), null);
        assertTrue(mosaic instanceof EraserBrush);
        assertSame(mosaic, PaintStepChain.dispatch(presets.get(0), mosaic));
        // Preset 1 needs a pen, so the eraser is replaced; preset 6 is also pen-drawn and keeps
        // the same pen.
        BaseBrush pen = PaintStepChain.dispatch(presets.get(1), mosaic);
        assertTrue(pen instanceof PenBrush);
        assertSame(pen, PaintStepChain.dispatch(presets.get(6), pen));
        assertTrue(PaintStepChain.dispatch(presets.get(0), pen) instanceof EraserBrush);
        Stroke shape = new Stroke();
        // A plain stroke with colour value 5 gives a ShapeBrush. With value 3, no link in the
        // chain handles it and dispatch returns null.
        shape.setColor(5);
        assertTrue(PaintStepChain.dispatch(shape, pen) instanceof ShapeBrush);
        Stroke unknown = new Stroke();
        unknown.setColor(3);
        assertNull(PaintStepChain.dispatch(unknown, pen));
    }
}
