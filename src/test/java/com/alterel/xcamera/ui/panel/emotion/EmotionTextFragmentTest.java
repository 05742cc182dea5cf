/*
 * Tests of the hot-text phrase panel, which takes a check file and a content file from a local
 * ContentServer. The phrases are kept in hottext_config.json in the files folder, and the version
 * code and update time are kept in ConfigStore. The tests cover the panel showing and keeping the
 * served phrases, and the 24-hour and network gate in isUpdateDue. They also cover update
 * returning null when the served version is not above the kept one. On the camera screen, a picked
 * phrase fills the subtitle input, and closing the panel logs a click report under the KSupport
 * tag. @Before zeroes the update time and version so that each test starts with nothing fetched.
 */
package com.alterel.xcamera.ui.panel.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.activity.ActivityCamera3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EmotionTextFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void nothingFetchedYet() {
        ConfigStore.setLastHotTextUpdateTime(0);
        ConfigStore.setLastHotTextVersionCode(0);
    }

    private ContentServer serveHotText() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/server/data"), 0).start();
        // Two URLs: the check file consulted first, and the content file holding the phrase list.
        ConfigStore.putConfigString("KEY_HOT_TEXT_CONFIG_DOWNLOAD_URL", server.url("hottext/xcamera_hottext_config_check.json"));
        ConfigStore.putConfigString("KEY_HOT_TEXT_CONTENT_JSON_DOWNLOAD_URL", server.url("hottext/xcamera_hottext_config.json"));
        return server;
    }

    private ListView open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmotionTextFragment panel = new EmotionTextFragment();
        // commitNow runs the transaction at once, so the fragment's view exists when the list is
        // looked up.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        return (ListView) panel.getView().findViewById(R.id.emotion_text_list);
    }

    @Test
    public void thePanelShowsAndKeepsThePhrasesOfTheContentServer() throws Exception {
        ContentServer server = serveHotText();
        try {
            ListView list = open();
            // Polls up to 200 rounds of 50 ms, idling the main looper so the fetched phrases reach
            // the adapter.
            for (int i = 0; i < 200 && list.getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, list.getCount());
            assertEquals("So happy", list.getItemAtPosition(0));
        } finally {
            server.stop();
        }
        // The served version 1 was stored once the phrases were kept.
        assertEquals(1, ConfigStore.getLastHotTextVersionCode());
        // Kept: the next opening shows them without fetching.
        assertEquals(3, open().getCount());
    }

    @Test
    public void aPhrasePickedOnTheCameraScreenBecomesTheSubtitleAndCloseReportsIt() throws Exception {
        // A kept file with version 1 and two phrases, and an update time of now, so the panel
        // shows the kept file without fetching.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "hottext_config.json"));
        out.write("{\"v\":1,\"data\":[\"So happy\",\"Miss you\"]}".getBytes("utf-8"));
        out.close();
        ConfigStore.setLastHotTextUpdateTime(System.currentTimeMillis());
        ShadowChoreographer.setPaused(true);
        Activity camera = Robolectric.buildActivity(ActivityCamera3.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        camera.findViewById(R.id.mainpage_hottext_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) camera.findViewById(R.id.emotion_text_list);
        // Position 1 picks the second phrase, "Miss you"; the clicked view is passed as null.
        list.performItemClick(null, 1, 1);
        assertEquals("Miss you", ((TextView) camera.findViewById(R.id.emotionText_input)).getText().toString());
        // Clearing the log leaves only what the close produces for the check below.
        ShadowLog.clear();
        camera.findViewById(R.id.emotion_text_close).performClick();
        // The slide-out advances with looper time, so 10 steps of 100 ms let it finish and hide
        // the tab layout.
        for (int i = 0; i < 10; i++) { // the panel slides out frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.GONE, camera.findViewById(R.id.mainpage_emotionText_tab_layout).getVisibility());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KSupport")) {
            // The report counts when a message starts with the click event name and contains the
            // picked phrase.
            reported |= item.msg.startsWith("xcamera_hottext_click: ") && item.msg.contains("Miss you");
        }
        assertTrue(reported);
    }

    @Test
    public void notFetchedWithin24HoursOrOffline() {
        // 23 hours ago is inside the 24-hour window, so no update is due; with the time reset to 0
        // but no active network, the answer is still false.
        ConfigStore.setLastHotTextUpdateTime(System.currentTimeMillis() - 23 * 60 * 60 * 1000L);
        assertFalse(EmotionTextFragment.isUpdateDue(app));
        ConfigStore.setLastHotTextUpdateTime(0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(EmotionTextFragment.isUpdateDue(app));
    }

    @Test
    public void aVersionNotAboveTheKeptOneFetchesNoPhrases() throws Exception {
        ConfigStore.setLastHotTextVersionCode(1);
        ContentServer server = serveHotText();
        try {
            // With 1 already kept, a served version that is not higher makes update return null
            // and write no phrase file.
            assertNull(EmotionTextFragment.update(app));
        } finally {
            server.stop();
        }
        assertFalse(new File(app.getFilesDir(), "hottext_config.json").exists());
    }
}
