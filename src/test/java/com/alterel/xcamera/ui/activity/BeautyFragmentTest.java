/*
 * Checks the beauty panel fragment inside a bare activity. The test object stands in for the
 * camera screen through EditorCallback, logging every call as a string and answering whether a
 * sticker is active. Levels are read back from ConfigStore, which each test sets first. This shows
 * that the slider writes the stored level and reports the same value to the callback, that reset
 * restores the defaults with a single commit, and that a sticker hides only the face-shape
 * sliders.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.activity.BeautyFragment.BeautyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeautyFragmentTest {

    /**
     * Ordered log of callback calls: either "committed" or the type name followed by the value.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned by isBeautyActive. The test flips it before telling the panel that a sticker was
     * picked or cleared.
     */
    private boolean stickerActive;
    private BeautyFragment panel;

    // As the camera screen opens the panel: it is the panel's EditorCallback.
    private void open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new BeautyFragment();
        panel.setCallback(new BeautyFragment.EditorCallback() {
            @Override
            public void onEffectCommitted() {
                calls.add("committed");
            }

            @Override
            public void onValueChanged(float value, BeautyType type) {
                calls.add(type + " " + value);
            }

            @Override
            public boolean isBeautyActive() {
                return stickerActive;
            }
        });
        // commitNow attaches the fragment at once so getView is ready, and idling then runs
        // anything it posted.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return panel.getView().findViewById(id);
    }

    // Drags the slider's thumb from the left end to the middle and lets go.
    private void slideToHalf() {
        View bar = view(R.id.beauty_seek_bar);
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at x 0, then move and up at the midpoint. In the tests these give three callbacks:
        // 0.0 for the down, then 0.5 for each of the other two.
        float[] xs = {0, bar.getWidth() / 2f, bar.getWidth() / 2f};
        for (int k = 0; k < 3; k++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[k], xs[k], bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void movingTheSliderKeepsTheLevelAndTellsTheScreen() {
        // Starting at zero makes the down event's logged value 0.0.
        ConfigStore.setThinFaceLevel(0f);
        open();
        // Selecting the thin-face item makes the slider drive THIN_FACE.
        view(R.id.beauty_thin_face_layout).performClick();
        slideToHalf();
        assertEquals(0.5f, ConfigStore.getThinFaceLevel(), 0f);
        assertEquals(Arrays.asList("THIN_FACE 0.0", "THIN_FACE 0.5", "THIN_FACE 0.5"), calls);
    }

    @Test
    public void resetRestoresEveryDefault() {
        // Non-default values go in first, so the reset visibly changes them.
        ConfigStore.setBeautyLevel(0.1f);
        ConfigStore.setLipStickLevel(0.9f);
        open();
        view(R.id.beauty_default_btn).performClick();
        // Reset stores beauty 0.6, lipstick 0.15, thin face 0.4 and cheek colour 0.2. It logs one
        // commit and no per-type value calls.
        assertEquals(0.6f, ConfigStore.getBeautyLevel(), 0f);
        assertEquals(0.15f, ConfigStore.getLipStickLevel(), 0f);
        assertEquals(0.4f, ConfigStore.getThinFaceLevel(), 0f);
        assertEquals(0.2f, ConfigStore.getCheekColorLevel(), 0f);
        assertEquals(Arrays.asList("committed"), calls);
    }

    @Test
    public void aStickerHidesTheFaceShapeSlidersOnly() {
        ConfigStore.setBeautyLevel(0f);
        open();
        // Big eye is a face-shape item, so once a sticker is active its slider is hidden and the
        // conflict tip is shown.
        view(R.id.beauty_big_eye_layout).performClick();
        stickerActive = true;
        // isBeautyActive must already answer true when the panel is told about the sticker.
        panel.onStickerSelected();
        assertEquals(View.INVISIBLE, view(R.id.beauty_seek_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mapping_conflict_tip_tv).getVisibility());
        // Buffing is not a face-shape item, so its slider stays visible and still reports, as
        // BEAUTY.
        view(R.id.beauty_buffing_layout).performClick();
        assertEquals(View.VISIBLE, view(R.id.beauty_seek_bar).getVisibility());
        slideToHalf();
        assertEquals(Arrays.asList("BEAUTY 0.0", "BEAUTY 0.5", "BEAUTY 0.5"), calls);
        // Thin nose is a face-shape item, so the conflict tip shows again.
        view(R.id.beauty_thin_nose_layout).performClick();
        assertEquals(View.VISIBLE, view(R.id.mapping_conflict_tip_tv).getVisibility());
        stickerActive = false;
        // Clearing the sticker brings the slider back and hides the tip.
        panel.onStickerCleared();
        assertEquals(View.VISIBLE, view(R.id.beauty_seek_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.mapping_conflict_tip_tv).getVisibility());
    }
}
