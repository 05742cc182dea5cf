/*
 * Drives the sticker flow from end to end under Robolectric. The editor's sticker button starts
 * the sticker screen. A tap in one of that screen's grids finishes it with the picked sticker. The
 * result, handed back to the camera screen, puts the sticker on the editor's picture. Setup and
 * teardown borrow the editor test's static device setup and its wait for filter-cover threads, so
 * the static state those helpers set carries into this test.
 */
package com.alterel.xcamera.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.view.DecorateTextView;
import com.alterel.xcamera.ui.widget.PasterLinearlayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPasterTest {

    @Before
    public void setUp() {
        // The instance is thrown away; only the static effects of its setUp matter: granted
        // permissions, two fake cameras, mounted storage, inline async tasks and the media
        // provider.
        new EditorHostFragmentTest().setUp();
    }

    @After
    public void tearDown() throws InterruptedException {
        EditorHostFragmentTest.awaitCovers();
    }

    @Test
    public void stickerPickedFromTheGroupsLandsOnTheEditorsPicture() {
        ActivityCamera3 camera = EditorHostFragmentTest.camera();
        EditorHostFragment editor = EditorHostFragmentTest.open(camera, 640, 480);
        View button = editor.getView().findViewById(R.id.iv_pic_edit_tiezhi);
        button.performClick();
        // A second tap within a second is dropped.
        button.performClick();
        // Exactly one start is recorded, so the next poll returning null shows the second click
        // was swallowed.
        Intent request = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivityPaster.class.getName(), request.getComponent().getClassName());
        assertNull(shadowOf(camera).getNextStartedActivity());

        ActivityPaster paster = Robolectric.buildActivity(ActivityPaster.class, request).setup().get();
        PasterLinearlayout groups = paster.findViewById(R.id.pasterpage_item_layout);
        String[] titles = {"遮挡物", "红晕", "装饰", "爱心", "文字", "美食"};
        // Each group adds a title row followed by its grid, so six groups give twelve children,
        // with group i's title at child 2i and its grid at 2i+1.
        assertEquals(titles.length * 2, groups.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View title = groups.getChildAt(2 * i);
            assertEquals(titles[i], ((TextView) title.findViewById(R.id.tiezhi_title_tv)).getText().toString());
            GridView grid = (GridView) groups.getChildAt(2 * i + 1);
            assertEquals(4, grid.getNumColumns());
            assertEquals(4, grid.getAdapter().getCount());
        }
        // Child 3 is the grid of group index 1. Tapping its position 2 must finish the screen with
        // RESULT_OK and with that group and item in the result extras.
        GridView blush = (GridView) groups.getChildAt(3);
        blush.performItemClick(blush.getAdapter().getView(2, null, blush), 2, 2);
        assertTrue(paster.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paster).getResultCode());
        Intent result = shadowOf(paster).getResultIntent();
        assertEquals(1, result.getIntExtra("groupId", -1));
        assertEquals(2, result.getIntExtra("id", -1));
        assertEquals("hongyun_3.png", result.getStringExtra("name"));

        // Before the result arrives the editor's decoration view holds no sticker.
        DecorateTextView decorations = editor.getView().findViewById(R.id.rl_decorate_text);
        assertFalse(decorations.hasSticker());
        // Delivering the result through the camera's shadow reaches the editor, which only then
        // shows the sticker.
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, result);
        assertTrue(decorations.hasSticker());
    }
}
