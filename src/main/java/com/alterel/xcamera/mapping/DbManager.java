/*
 * Keeps sticker groups, sticker items and group-to-item relations in a local SQLite database
 * reached through a generated DAO session. A lazily created singleton opens the database once.
 * updateFactorySet merges an incoming list of groups with the stored rows inside a single
 * transaction and rebuilds every relation row. The read methods then rebuild each group's item
 * list from those relations. Group and item flags such as red dot and clicked are carried over
 * from the stored copies, so a refresh keeps the user's local state.
 */
package com.alterel.xcamera.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.DaoMaster;
import com.alterel.xcamera.dao.DaoSession;
import com.alterel.xcamera.dao.MappingGroupDao;
import com.alterel.xcamera.dao.MappingItemDao;
import com.alterel.xcamera.dao.MappingRelationDao;
import com.alterel.xcamera.dao.MappingRelation;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.LazyValue;
import com.alterel.xcamera.util2.Logger;
import com.cmcm.support.base.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.app.context.AppContextHolder;

/**
 * Access to the "mapping-db" database holding sticker groups, sticker items and their relations.
 */

public class DbManager {

    private Context context;

    private SQLiteDatabase database;

    private DaoMaster daoMaster;
    private DaoSession daoSession;

    /**
     * The first getInstance call builds the manager from the application context, so the instance
     * never holds an Activity.
     */
    private static LazyValue<DbManager> instanceHolder = new LazyValue<DbManager>() {
        @Override
        protected DbManager create() {
            return new DbManager(AppContextHolder.context.getApplicationContext());
        }
    };

    public static DbManager getInstance() {
        return instanceHolder.get();
    }

    /**
     * Closes the database, empties the session caches and nulls the fields. It then swaps in a
     * fresh holder, so the next getInstance call opens a new connection. References kept to the
     * old instance see a null session, which turns updateItem and updateGroup into no-ops.
     */
    public void release() {
        IoUtils.close(database);
        if (daoSession != null) {
            daoSession.clearIdentityScopes();
        }
        database = null;
        daoMaster = null;
        daoSession = null;

        instanceHolder = new LazyValue<DbManager>() {
            @Override
            protected DbManager create() {
                return new DbManager(AppContextHolder.context.getApplicationContext());
            }
        };
    }

    private DbManager(Context context){
        this.context = context;
        initDatabase();
    }

    /**
     * Opens "mapping-db" writable through the upgrade helper, so any schema upgrade runs here. The
     * master and session are then bound to that one connection.
     */
    private void initDatabase() {
        DaoMaster.UpgradeHelper helper = new DaoMaster.UpgradeHelper(context, "mapping-db", null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    /**
     * Returns items with From 1 and Status 3, newest download time first; an empty table yields an
     * empty list.
     */
    public List<StickerInfo> getPresetItems(){
        List<StickerInfo> items = daoSession
                .getMappingItemDao()
                .queryBuilder()
                .orderDesc(MappingItemDao.Properties.DownloadTime)
                .where(MappingItemDao.Properties.From.eq(1), MappingItemDao.Properties.Status.eq(3))
                .build()
                .list();
        return items;
    }

    /**
     * Groups come back in ascending Index order, and each group's items are filled from its
     * relation rows. A group is dropped when it is null or has no related items. Stored groups
     * absent from the last factory set therefore disappear, because their relations were deleted.
     */
    public synchronized List<StickerGroup> getMappingGroups(){
        long l = SystemClock.uptimeMillis();
        List<StickerGroup> groups = daoSession.getMappingGroupDao()
                .queryBuilder()
                .orderAsc(MappingGroupDao.Properties.Index)
                .build()
                .list();

        Iterator<StickerGroup> it = groups.iterator();
        while (it.hasNext()){
            StickerGroup next = it.next();

            if (next == null) {
                it.remove();
                continue;
            }

            // loadItems always sets a non-null list, so the emptiness test below decides whether
            // the group is kept.
            loadItems(next);
            if (next.getItems() == null || next.getItems().isEmpty()) {
                it.remove();
                continue;
            }

        }

        Logger.info("DbManager getMappingGroup cost:" + (SystemClock.uptimeMillis() - l));

        return groups;
    }

    /**
     * The result does not depend on the group's relations. Items with From 0 come first, in query
     * order, followed by items with From 1 and Status 3, newest download first. The list replaces
     * the group's items.
     */
    public void loadMyItems(StickerGroup group){
        if (group == null) return;
        long l = SystemClock.uptimeMillis();

        List<MappingRelation> groups = daoSession
                .getMappingRelationDao()
                .queryBuilder()
                .where(MappingRelationDao.Properties.GroupName.eq(group.getName()))
                .orderAsc(MappingRelationDao.Properties.RelationId)
                .build()
                .list();
        List<String> names = new ArrayList<>();
        for(MappingRelation rela : groups){
            names.add(rela.getItemName());
        }


        List<StickerInfo> items = daoSession
                .getMappingItemDao()
                .queryBuilder()
                .where(MappingItemDao.Properties.From.eq(1), MappingItemDao.Properties.Status.eq(3))
                .orderDesc(MappingItemDao.Properties.DownloadTime)
                .build()
                .list();


        List<StickerInfo> items2 = daoSession
                .getMappingItemDao()
                .queryBuilder()
                .where(MappingItemDao.Properties.From.eq(0))
                .build()
                .list();

        // Inserting at index 0 puts every From 0 item ahead of the downloaded ones.
        items.addAll(0, items2);
        group.setItems(items);

        Logger.info("DbManager loadMyItems cost:" + (SystemClock.uptimeMillis() - l));
    }

    public void loadItems(StickerGroup group){
        if (group == null) return;
        long l = SystemClock.uptimeMillis();

        // Only items with a relation row for this group come back, ordered by relation _id.
        // updateFactorySet rebuilds all relations in input order, so this order follows the last
        // factory set. readEntity is given offset 0, so the column order selected here is what it
        // reads.
        Cursor cursor = daoSession.getDatabase().rawQuery("SELECT T.'_id',T.'NAME',T.'INDEX',T.'GROUP_ID',T.'ICON_URL',T.'V',T.'MD5',T.'URL',T.'LOCAL_MD5', T.'SFROM',T.'STATUS',T.'LOCAL_DIR',T.'DOWNLOAD_TIME',T.'IS_DELETE',T.'SHOW_GUIDE',T.'RED_DOT',T.'CLICKED',T.'DISPLAY', T.'HIDE' FROM MAPPING_ITEM T LEFT JOIN MAPPING_RELATION ON T.NAME = MAPPING_RELATION.ITEM_NAME WHERE MAPPING_RELATION.GROUP_NAME = ?  ORDER BY MAPPING_RELATION._id ASC", new String[]{group.getName()});
        List<StickerInfo> items = new ArrayList<>();
        // A query with no matching rows leaves the list empty rather than null.
        if (cursor != null  && cursor.moveToFirst()){
            do{
                items.add(daoSession.getMappingItemDao().readEntity(cursor, 0));
            }while (cursor.moveToNext());
        }
        IoUtils.close(cursor);
        group.setItems(items);

        Logger.info("DbManager getItems cost:" + (SystemClock.uptimeMillis() - l) + "  " + group.getName());
    }

    /**
     * Accepts an item only when its version is set and at most 16. For example, version 16 passes,
     * while version 17 or a null version is skipped during the merge.
     */
    private static boolean isValidItem(StickerInfo item){
        return item != null && (item.getVersion() !=  null && item.getVersion() <= 16);
    }


    /**
     * The shared ContentValues is cleared first, so no column from a previous group or item leaks
     * into this row.
     */
    private void insertRelation(ContentValues values, StickerGroup group, StickerInfo item){
        values.clear();
        values.put(MappingRelationDao.Properties.GroupName.columnName, group.getName());
        values.put(MappingRelationDao.Properties.ItemName.columnName, item.getName());
        daoSession.getDatabase().insert("MAPPING_RELATION", null, values);
    }

    /**
     * Reads every group row with SELECT * at offset 0, so the table's column order must match what
     * readEntity expects. On an error the rows read so far are returned.
     */
    private List<StickerGroup> queryAllGroups(){
        List<StickerGroup> groups = new ArrayList<>(10);
        Cursor cursor = null;
        try {
            cursor = daoSession.getDatabase().rawQuery("SELECT * FROM MAPPING_GROUP", null);
            if (cursor.moveToFirst()){
                do{
                    groups.add(daoSession.getMappingGroupDao().readEntity(cursor, 0));
                }while (cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            IoUtils.close(cursor);
        }
        return groups;
    }

    /**
     * Like queryAllGroups but for items. Here the list is the in-memory snapshot that
     * findItemByName searches during the merge.
     */
    private List<StickerInfo> queryAllItems(){
        List<StickerInfo> items = new ArrayList<>(256);
        Cursor cursor = null;
        try {
            cursor = daoSession.getDatabase().rawQuery("SELECT * FROM MAPPING_ITEM", null);
            if (cursor.moveToFirst()){
                do{
                    items.add(daoSession.getMappingItemDao().readEntity(cursor, 0));
                }while (cursor.moveToNext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            IoUtils.close(cursor);
        }
        return items;
    }

    private void saveGroup(ContentValues values, StickerGroup group, boolean isUpdate){
        values.clear();
        values.put(MappingGroupDao.Properties.Name.columnName, group.getName());
        values.put(MappingGroupDao.Properties.IconUrl.columnName, group.getIcon());
        // The column name is quoted because INDEX is an SQL keyword and would break the generated
        // statement unquoted.
        values.put("\"" + MappingGroupDao.Properties.Index.columnName + "\"", group.getIndex());
        // The group's type and sort values are stored in the RedDot and Clicked columns. They are
        // written only when set, so a null leaves the column to its default or prior value.
        if (group.getGroupType() != null){
            values.put(MappingGroupDao.Properties.RedDot.columnName, group.getGroupType());
        }
        if (group.getGroupSort() != null){
            values.put(MappingGroupDao.Properties.Clicked.columnName, group.getGroupSort());
        }
        String title = group.getTitle();
        // A group with an empty or null title is stored under a fixed default title.
        title = TextUtils.isEmpty(title) ? "贴纸" : title;
        values.put(MappingGroupDao.Properties.Title.columnName, title);

        // replace is used when a stored group with the same name was found. A new group is a plain
        // insert, which fails if a constraint conflicts.
        if (isUpdate){
            daoSession.getDatabase().replace("MAPPING_GROUP", null, values);
        } else {
            daoSession.getDatabase().insert("MAPPING_GROUP", null, values);
        }
    }

    /**
     * Maps an item onto MAPPING_ITEM columns, with the item's flag going into IsDelete. Nullable
     * numeric fields are left out when null. If replace removes a conflicting row, the omitted
     * columns take their defaults rather than the old values.
     */
    private void saveItem(StickerInfo item, ContentValues values, boolean isUpdate){
        values.clear();
        values.put(MappingItemDao.Properties.ItemName.columnName, item.getName());
        values.put(MappingItemDao.Properties.IconUrl.columnName, item.getIconUrl());
        if (item.getVersion() != null){
            values.put(MappingItemDao.Properties.Version.columnName, item.getVersion());
        }
        values.put(MappingItemDao.Properties.Md5.columnName, item.getMd5());
        values.put(MappingItemDao.Properties.Url.columnName, item.getUrl());
        values.put(MappingItemDao.Properties.LocalMd5.columnName, item.getLocalMd5());
        if (item.getFrom() != null){
            values.put(MappingItemDao.Properties.From.columnName, item.getFrom());
        }
        if (item.getStatus() != null){
            values.put(MappingItemDao.Properties.Status.columnName, item.getStatus());
        }
        values.put(MappingItemDao.Properties.LocalDir.columnName, item.getLocalDir());
        if (item.getDownloadTime() != null){
            values.put(MappingItemDao.Properties.DownloadTime.columnName, item.getDownloadTime());
        }
        if (item.getFlag() != null){
            values.put(MappingItemDao.Properties.IsDelete.columnName, item.getFlag());
        }
        if (item.getShowGuide() != null){
            values.put(MappingItemDao.Properties.ShowGuide.columnName, item.getShowGuide());
        }
        if (item.getRedDot() != null){
            values.put(MappingItemDao.Properties.RedDot.columnName, item.getRedDot());
        }
        if (item.getClicked() != null){
            values.put(MappingItemDao.Properties.Clicked.columnName, item.getClicked());
        }
        values.put(MappingItemDao.Properties.Display.columnName, item.getDisplay());
        values.put(MappingItemDao.Properties.Hide.columnName, item.getHide());


        if (isUpdate){
            daoSession.getDatabase().replace("MAPPING_ITEM", null, values);
        } else {
            daoSession.getDatabase().insert("MAPPING_ITEM", null, values);
        }

    }

    /**
     * Linear scan by name. A null name throws, which inside updateFactorySet aborts the whole
     * transaction.
     */
    private StickerInfo findItemByName(String name, List<StickerInfo> items){
        for(StickerInfo item : items){
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    private StickerGroup findGroupByName(String name, List<StickerGroup> groups){
        for(StickerGroup item : groups){
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }


    /**
     * Merges the given groups into the database. A null or empty list changes nothing. On any
     * exception the transaction is never marked successful, so endTransaction rolls back every
     * delete and insert.
     */
    public synchronized void updateFactorySet(List<StickerGroup> groups) {
        if (groups == null || groups.isEmpty()){
            return;
        }
        long l = SystemClock.uptimeMillis();


        try {
            List<String> names = new ArrayList<>();

            daoSession.getDatabase().beginTransaction();

            // Both snapshots are read inside the transaction, before any rows change, so local
            // state comes from the pre-merge data.
            List<StickerInfo> allItems = queryAllItems();
            List<StickerGroup> allGroups = queryAllGroups();

            // New groups without an index are numbered after the largest stored one. For example,
            // with max 5, the input group at position 2 gets 5 + 2 + 1 = 8.
            int maxGroupIndex = 0;
            for(StickerGroup g : allGroups){
                if (g != null && g.getIndex() != null && maxGroupIndex < g.getIndex()){
                    maxGroupIndex = g.getIndex();
                }
            }

            ContentValues values = new ContentValues();
            // Every relation is deleted and reinserted in input order, which is what gives
            // loadItems its ordering.
            daoSession.getDatabase().delete("MAPPING_RELATION", null, null);

            for(int i = 0; i < groups.size(); i++){
                StickerGroup group = groups.get(i);
                // Keeps the stored type and sort values for a group that already exists;
                // updateGroupState may still override them below.
                StickerGroup localGroup = findGroupByName(group.getName(), allGroups);
                if (localGroup != null) {
                    group.setGroupType(localGroup.getGroupType());
                    group.setGroupSort(localGroup.getGroupSort());
                }

                if (group.getIndex() == null){
                    group.setIndex(maxGroupIndex + i + 1);
                }

                // A group with null items is skipped entirely, so it is neither saved nor updated.
                if (group.getItems() == null) continue;
                for (StickerInfo item : group.getItems()) {
                    // Invalid items get no relation row and are never saved.
                    if (!isValidItem(item))continue;
                    // The relation is inserted before deduplication, so an item listed in several
                    // groups appears in each of them.
                    insertRelation(values, group, item);

                    StickerInfo localItem = findItemByName(item.getName(), allItems);
                    // Icon-only items skip the red-dot merge; every other item takes its red-dot
                    // and clicked state from the stored copy.
                    if (isIconOnly(item)){

                    } else {
                        if (localItem != null && StringUtil.equalsIgnoreCase(localItem.getLocalMd5(), item.getMd5())){
                            updateItemState(localItem, item, group);
                        } else {
                            updateItemState(localItem, item, group);
                        }
                    }

                    // Only the first occurrence of a name is saved; later ones contribute only
                    // their relation row.
                    if (names.contains(item.getName())) continue;

                    names.add(item.getName());
                    // An icon-only item is stored as bundled and ready (From 0, Status 3, local
                    // dir = URL) only if the asset exists. Otherwise it is not saved, although its
                    // relation row remains.
                    if (isIconOnly(item)){
                        if (assetExists(item)){
                            item.setFrom(0);
                            item.setStatus(3);
                            item.setLocalDir(item.getUrl());
                        } else {
                            continue;
                        }
                    } else {
                        // When the stored local MD5 matches the new MD5, ignoring case, the
                        // downloaded files are still valid. Status 3 and the local fields are
                        // therefore kept.
                        if (localItem != null && StringUtil.equalsIgnoreCase(localItem.getLocalMd5(), item.getMd5())){
                            item.setStatus(3);
                            item.setLocalMd5(localItem.getLocalMd5());
                            item.setLocalDir(localItem.getLocalDir());
                            item.setDownloadTime(localItem.getDownloadTime());
                        } else {
                            // A missing or mismatched download resets the status to 0.
                            item.setStatus(0);
                        }
                    }
                    // Whether to replace or insert depends on whether a row with this name was in
                    // the snapshot.
                    saveItem(item, values, localItem != null);
                }

                // Saving the group after its items lets any type and sort changes from
                // updateGroupState be written.
                saveGroup(values, group, localGroup != null);
            }

            daoSession.getDatabase().setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
        Logger.info("DbManager updateFactorySet cost:" + (SystemClock.uptimeMillis() - l));

    }

    /**
     * Red dot must be non-null here, since it is unboxed. An item flagged 1 keeps the stored
     * clicked value; anything else clears both fields to 0.
     */
    private void updateItemState(StickerInfo localItem, StickerInfo item, StickerGroup group) {
        if (item.getRedDot() == 1){
            if (localItem != null){
                item.setClicked(localItem.getClicked());
            }
        } else {
            item.setRedDot(0);
            item.setClicked(0);
        }

        // Only a red dot that is new — stored as 0 or the item is new — marks the group. A dot
        // that was already 1 leaves it alone.
        if ((localItem != null && localItem.getRedDot() == 0 && item.getRedDot() == 1)
                || (localItem == null && item.getRedDot() == 1)){
            updateGroupState(group);
        }
    }


    /**
     * Groups other than "popular" get type 1 and sort 0, which saveGroup writes to the group's
     * RedDot and Clicked columns.
     */
    private void updateGroupState(StickerGroup group) {
        if (!group.getName().equals("popular")){
            group.setGroupType(1);
            group.setGroupSort(0);
        }

        // Any new red dot also resets the guide badge flag to false.
        boolean mappingGuideBudgeClicked = ConfigStore.isMappingGuideBudgeClicked();
        if (mappingGuideBudgeClicked){
            ConfigStore.setMappingGuideBudgeClicked(false);
        }
    }

    /**
     * The item's URL is treated as an asset directory. It exists only if that directory lists an
     * entry equal to the item's name. Errors count as missing.
     */
    private boolean assetExists(StickerInfo item) {
        try {
            String[] list = AppContextHolder.context.getAssets().list(item.getUrl());
            if (list != null){
                for(String item2 : list){
                    if (item2.equals(item.getName())){
                        return true;
                    }
                }
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An item counts as icon-only when it has no MD5 and its icon URL starts with "ic_mapping_".
     */
    private boolean isIconOnly(StickerInfo item) {
        return TextUtils.isEmpty(item.getMd5())
                && !TextUtils.isEmpty(item.getIconUrl())
                && item.getIconUrl().startsWith("ic_mapping_");
    }

    /**
     * Updates the stored row by the entity's key and skips the call when the session is gone.
     */
    public void updateItem(StickerInfo item) {
        if (daoSession != null && daoSession.getMappingItemDao() != null){
            daoSession.getMappingItemDao().update(item);
        }
    }

    public void updateGroup(StickerGroup group) {
        if (daoSession != null && daoSession.getMappingGroupDao() != null){
            daoSession.getMappingGroupDao().update(group);
        }
    }
}
