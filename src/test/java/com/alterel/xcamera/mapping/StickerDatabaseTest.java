/*
 * Tests DbManager's store of sticker groups and items, and MappingDataLoader's seeding of the
 * built-in set on first run. CONFIG describes group b (index 2, items x and y) and group a (index
 * 1, item y), so y belongs to two groups. names() prints each item as name:status, so one string
 * check covers order and download state. The shared database is released after each test.
 */
package com.alterel.xcamera.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.core.loader.MappingDataLoader;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.mapping2.MappingUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerDatabaseTest {

    private static final String CONFIG = "{'v':2,'data':["
            + "{'name':'b','index':2,'items':[{'name':'x','v':1,'md5':'m1','url':'http://h/x_1.zip'},"
            + "{'name':'y','v':1,'md5':'m2','url':'http://h/y_1.zip'}]},"
            + "{'name':'a','index':1,'items':[{'name':'y','v':1,'md5':'m2','url':'http://h/y_1.zip'}]}]}";

    /**
     * DbManager is a process-wide instance; closeDatabase releases it after each test.
     */
    private final DbManager db = DbManager.getInstance();

    @After
    public void closeDatabase() {
        db.release();
    }

    private static List<StickerGroup> groups(String json) {
        return MappingUtils.parseConfig(json.replace('\'', '"')).getData();
    }

    private static List<String> names(List<StickerInfo> items) {
        List<String> names = new ArrayList<>();
        for (StickerInfo item : items) {
            names.add(item.getName() + ":" + item.getStatus());
        }
        return names;
    }

    @Test
    public void openingThePanelSeedsTheBuiltInSet() {
        ConfigStore.setMappingConfigInsertDb(false); // first run
        List<StickerGroup> loaded = MappingDataLoader.loadGroups(RuntimeEnvironment.getApplication());
        // With the flag false, loadGroups seeds the built-in set and sets the flag. The seeded
        // group holds one item, star, with status 3, marked as from default, and loadable by
        // ConfigUtils.
        assertTrue(ConfigStore.isMappingConfigInsertDb());
        assertEquals(1, loaded.size());
        StickerInfo star = loaded.get(0).getItems().get(0);
        assertEquals("[star:3]", names(loaded.get(0).getItems()).toString());
        assertTrue(star.isFromDefault());
        assertTrue(ConfigUtils.loadSticker(star) != null);
    }

    @Test
    public void groupsItemsAndRelationsRoundTrip() {
        db.updateFactorySet(groups(CONFIG));
        // Groups come back ordered by index (a, then b) rather than in config order, and items
        // keep their config order.
        List<StickerGroup> loaded = db.getMappingGroups();
        assertEquals("a", loaded.get(0).getName());
        assertEquals("[y:0]", names(loaded.get(0).getItems()).toString());
        assertEquals("b", loaded.get(1).getName());
        assertEquals("[x:0, y:0]", names(loaded.get(1).getItems()).toString());
    }

    @Test
    public void downloadStateIsKeptWhileTheMd5Stays() {
        db.updateFactorySet(groups(CONFIG));
        StickerGroup b = db.getMappingGroups().get(1);
        // Download times become x=1 and y=2. loadMyItems then lists y before x, so it orders by
        // most recent download.
        long time = 0;
        for (StickerInfo item : b.getItems()) {
            item.setStatus(3);
            item.setLocalMd5(item.getMd5());
            item.setLocalDir("/files/mapping");
            item.setDownloadTime(++time);
            db.updateItem(item);
        }
        db.loadMyItems(b);
        assertEquals("[y:3, x:3]", names(b.getItems()).toString());

        // A new config: x keeps its MD5, y's zip changed.
        db.updateFactorySet(groups(CONFIG.replace("m2", "m3")));
        // loadItems lists items in config order. y's status drops to 0 because its md5 changed,
        // while x keeps status 3 and its local dir.
        db.loadItems(b);
        assertEquals("[x:3, y:0]", names(b.getItems()).toString());
        assertEquals("/files/mapping", b.getItems().get(0).getLocalDir());
    }
}
