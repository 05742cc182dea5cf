/*
 * Robolectric tests of the filter panel as the camera screen shows it. open() stores a starting
 * filter index in ConfigStore and attaches a new FilterPageFragment to a bare Activity. The
 * fragment's listener records each applyFilter, setSelectedIndex and corner callback as a string
 * in `calls`, and open() returns the thumbnail strip. Each test then taps thumbnails, tabs, the
 * strip's scroller or the corner button, and checks the recorded calls in order, the stored index,
 * the scroll position and which tab text is green. JUnit makes a new instance for each test, so
 * `calls` starts empty in each one but collects across repeated open() calls within a test.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.widget.FilterHorizontalScrollView;
import com.alterel.xcamera.ui.widget.FilterItemView;
import com.alterel.xcamera.ui.widget.FilterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterPageFragmentTest {

    /**
     * Text colour of the highlighted tab; every other tab check compares against this value.
     */
    private static final int GREEN = Color.rgb(75, 214, 147);
    /**
     * Entries look like "index 23", "Shade/<group>/false" (name, group, force) or "corner", in the
     * order the panel fires them.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Replaced by every open(); tab() and the corner lookup read views from the latest panel.
     */
    private FilterPageFragment panel;

    // As the camera screen opens the panel, in camera mode.
    private LinearLayout open(int storedIndex) {
        // Stored before the fragment exists, so the panel reads it while building: the first
        // recorded call is always "index <stored or fallback>".
        ConfigStore.setFrontFilterId(storedIndex);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new FilterPageFragment();
        // Set before the transaction commits so callbacks fired during creation are recorded too.
        panel.setListener(new FilterPageFragment.FilterActionListener() {
            @Override
            public void enableOrientationListener() {
            }

            @Override
            public void applyFilter(String name, String group, boolean force) {
                calls.add(name + "/" + group + "/" + force);
            }

            @Override
            public void setSelectedIndex(int index) {
                calls.add("index " + index);
            }

            @Override
            public boolean isLastMode() {
                // Fixed answers put the panel in camera mode, not last mode, for every test.
                return false;
            }

            @Override
            public boolean isCameraMode() {
                return true;
            }

            @Override
            public void onCornerToggled() {
                calls.add("corner");
            }
        });
        // commitNow builds the view synchronously; the idle then runs whatever the panel posted
        // while starting up.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The strip's parent is the FilterHorizontalScrollView that the tab test scrolls.
        return (LinearLayout) panel.getView().findViewById(R.id.mainpage_bottom_lvjing_container);
    }

    private TextView tab(int id) {
        return (TextView) panel.getView().findViewById(id);
    }

    @Test
    public void tappingAThumbnailAppliesThatFilterAndKeepsTheChoice() {
        LinearLayout strip = open(1);
        // One child per thumbnail; index 23 is the one tapped below.
        assertEquals(61, strip.getChildCount());
        assertEquals("Shade", ((FilterItemView) strip.getChildAt(23)).label.getText().toString());
        strip.getChildAt(23).performClick();
        // open(1) logs "index 1"; the tap logs the new index and then applies that filter without
        // force.
        assertEquals(Arrays.asList("index 1", "index 23", "Shade/\u98ce\u666f/false"), calls);
        assertEquals(23, ConfigStore.getFrontFilterId());
        // Item 23 lies in the landscape tab's range, so that tab turns green.
        assertEquals(GREEN, tab(R.id.sub_bottom_tab_layout_landscape).getCurrentTextColor());
    }

    @Test
    public void tappingTheSelectedFilterAgainGoesBackToTheOriginal() {
        LinearLayout strip = open(23);
        strip.getChildAt(23).performClick();
        // Tapping the item that is already selected resets the index to 0 and applies item 0's
        // filter.
        assertEquals(Arrays.asList("index 23", "index 0", "\u539f\u56fe/\u4eba\u50cf/false"), calls);
        assertEquals(0, ConfigStore.getFrontFilterId());
    }

    @Test
    public void aStoredIndexOffTheStripFallsBackAndNoneStoredGivesTheFirstFilter() {
        // getThumbnailCount() is one past the last valid index, so it falls back to 0; -1, meaning
        // none stored, gives 1.
        open(FilterRegistry.getThumbnailCount());
        open(-1);
        // Both opens log into the same list, one entry each.
        assertEquals(Arrays.asList("index 0", "index 1"), calls);
    }

    // On xhdpi an item's 77.5 dp, which the tabs' scroll offsets count in, is a whole 155 px.
    @Test
    @Config(qualifiers = "xhdpi")
    public void theTabsScrollTheStripAndTheStripMovesTheTab() {
        LinearLayout strip = open(1);
        FilterHorizontalScrollView scroller = (FilterHorizontalScrollView) strip.getParent();
        int[] tabs = {R.id.sub_bottom_tab_layout_landscape, R.id.sub_bottom_tab_layout_food,
                R.id.sub_bottom_tab_layout_video, R.id.sub_bottom_tab_layout_art};
        // Each tab's first item sits at the end index of the group before it, so the group ends
        // are exclusive.
        int[] starts = {FilterRegistry.portraitEnd, FilterRegistry.landscapeEnd, FilterRegistry.foodEnd,
                FilterRegistry.filmEnd};
        // Taps less than 250 ms apart scroll at once, without the animation frames, which are not
        // drawn here.
        for (int t = 0; t < tabs.length; t++) {
            tab(tabs[t]).performClick();
            assertEquals(GREEN, tab(tabs[t]).getCurrentTextColor());
            // The tab jumps the scroll so its group's first item lies at the left edge.
            assertEquals(strip.getChildAt(starts[t]).getLeft(), scroller.getScrollX());
        }
        // A user scroll that comes to rest with a food item at the centre highlights the food tab.
        View food = strip.getChildAt(FilterRegistry.landscapeEnd + 3);
        // Centres the item in the viewport: left + width/2 − viewport/2. With 155 px items the
        // item's half-width is 77 px after integer division.
        scroller.scrollTo(food.getLeft() + food.getWidth() / 2 - scroller.getWidth() / 2, 0);
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_UP at (0, 0) marks the end of a user scroll, which starts the scroller's
        // rest check.
        scroller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Advances looper time by 200 ms so the delayed rest check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(GREEN, tab(R.id.sub_bottom_tab_layout_food).getCurrentTextColor());
    }

    @Test
    public void theBlackCornerButtonTogglesAndTellsTheScreen() {
        open(1);
        View corner = panel.getView().findViewById(R.id.filter_black_corner_btn);
        // Each click flips the selected state and reports "corner" once, whichever way it flips.
        corner.performClick();
        assertTrue(corner.isSelected());
        corner.performClick();
        assertFalse(corner.isSelected());
        assertEquals(Arrays.asList("index 1", "corner", "corner"), calls);
    }
}
