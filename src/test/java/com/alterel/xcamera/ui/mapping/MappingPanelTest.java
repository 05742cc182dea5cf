/*
 * Tests of the camera screen's sticker panel against a local ContentServer that serves the mapping
 * config and sticker files. Setup points the config URL at the server and resets the config state
 * as on a first run. It also routes every media-player source through a provider that records it.
 * Opening the panel first shows the built-in group, then the update adds the served "cat" sticker.
 * Tapping it starts MappingConfigService, which the test runs by hand, and the download status,
 * files, played audio and guide dialog are then checked. tearDown stops the server and releases
 * DbManager so the database does not carry over to the next test.
 */
package com.alterel.xcamera.ui.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.service.MappingConfigService;
import com.alterel.xcamera.ui.activity.ActivityCamera3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MappingPanelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    private ContentServer server;
    private MappingFragment panel;
    private ActivityCamera3 camera;

    @Before
    public void firstRunWithTheContentServer() throws Exception {
        // Frames follow the test's clock: the download spinner turns for ever.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return host.MediaLengths.info(source);
        });
        server = new ContentServer(new File("stubs/server/data"), 0).start();
        // The config download URL points at the local server, and the insert flag, md5 and last
        // update time are zeroed so the app fetches and stores the config again.
        ConfigStore.putConfigString("key_mapping_config_download_url", server.url("mapping/xcamera_mapping_config.json"));
        ConfigStore.setMappingConfigInsertDb(false);
        ConfigStore.setMappingConfigMd5(0);
        ConfigStore.setMappingLastUpdateTime(0L);
    }

    @After
    public void tearDown() {
        server.stop();
        DbManager.getInstance().release();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each with 50 ms of real sleep for background work and 100 ms of looper
        // time for posted and delayed messages. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private ViewPager pages() {
        return (ViewPager) panel.getView().findViewById(R.id.mapping_vp);
    }

    /** Opens the sticker panel of the camera screen: the built-in group, then the update adds the served one. */
    private void open() throws InterruptedException {
        camera = Robolectric.buildActivity(ActivityCamera3.class).setup().get();
        // The 100 ms of looper time lets delayed startup posts run before the sticker button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        camera.findViewById(R.id.button_mapping_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        panel = (MappingFragment) camera.getFragmentManager().findFragmentById(R.id.mainpage_mapping_container);
        waitFor(() -> cell(pages(), "cat") != null);
    }

    /** The shown cell of the item in the panel's grids. */
    private static MappingFragment2.MappingViewHolder cell(View view, String name) {
        // A view tagged with a holder and shown counts as a cell: it either matches the name or
        // yields null without searching below it. Otherwise the search goes depth-first through
        // the children, and null means no shown cell has that name.
        if (view.getTag() instanceof MappingFragment2.MappingViewHolder && view.isShown()) {
            MappingFragment2.MappingViewHolder holder = (MappingFragment2.MappingViewHolder) view.getTag();
            return name.equals(holder.item.getName()) ? holder : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MappingFragment2.MappingViewHolder holder = cell(((ViewGroup) view).getChildAt(i), name);
            if (holder != null) {
                return holder;
            }
        }
        return null;
    }

    private static int catStatusInDb() {
        List<StickerGroup> groups = DbManager.getInstance().getMappingGroups();
        // The served group is the last one in the database, and "cat" is its first item.
        return groups.get(groups.size() - 1).getItems().get(0).getStatus();
    }

    private void tap(String name) {
        View cell = cell(pages(), name).root;
        GridView grid = (GridView) cell.getParent();
        // performItemClick with the cell's adapter position runs the grid's item-click listener,
        // just as a real tap on the cell would.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
    }

    @Test
    public void theUpdatedPanelShowsTheServedGroupNotDownloaded() throws Exception {
        open();
        assertEquals(View.VISIBLE, cell(pages(), "cat").downloadStatus.getVisibility());
    }

    @Test
    public void aTappedStickerIsDownloadedAppliedThenClearedByASecondTap() throws Exception {
        open();
        // Cleared so that getNextStartedService returns the service started by this tap.
        shadowOf(app).clearStartedServices();
        tap("cat");
        // Robolectric does not run started services by itself, so the service is created and given
        // the captured intent here, with flags 0 and start id 1.
        Robolectric.buildService(MappingConfigService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> "cat".equals(panel.getCurrentItem2().getName()));
        // The status stored after the download; the offline test expects 2 when the tap fails.
        assertEquals(3, catStatusInDb());
        assertTrue(new File(app.getFilesDir(), "mapping/cat/config.json").isFile());
        // The camera's renderer took the sticker: its audio plays.
        StickerInfo cat = panel.getCurrentItem2();
        assertTrue(played.contains(DataSource.toDataSource(cat.getLocalPath() + "cat.wav")));
        tap("cat");
        // A second tap on the applied sticker switches to NO_STICKER_ITEM.
        assertEquals(StickerInfo.NO_STICKER_ITEM, panel.getCurrentItem2());
    }

    @Test
    public void aStickersRaiseBrowGuideShowsOnceWhileTheFaceStays() throws Exception {
        open();
        shadowOf(app).clearStartedServices();
        tap("cat");
        Robolectric.buildService(MappingConfigService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> "cat".equals(panel.getCurrentItem2().getName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // As the panel tells the camera of a sticker whose guide is still to be shown.
        camera.onItemTapped(panel.getCurrentItem2(), null, true);
        for (int frame = 0; frame < 3; frame++) {
            // Three results of 1 in a row, 100 ms apart, with the guide expected to open only
            // once.
            camera.onResult(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ArrayList<View> guides = new ArrayList<>();
        camera.getWindow().getDecorView().findViewsWithText(guides, app.getString(R.string.mapping_tips_try_btn), View.FIND_VIEWS_WITH_TEXT);
        // Only the guide dialog's try button counts, since other views may show the same text.
        guides.removeIf(view -> view.getId() != R.id.lead_dialog_try_btn);
        assertEquals(1, guides.size());
    }

    @Test
    public void offlineATapFailsWithTheNetworkMessage() throws Exception {
        open();
        // Removing the active network and sending the connectivity broadcast lets the app's
        // receiver see the offline state before the tap.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap("cat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.network_not_work), ShadowToast.getTextOfLatestToast());
        // The failed tap leaves the sticker's stored status at 2.
        assertEquals(2, catStatusInDb());
    }
}
