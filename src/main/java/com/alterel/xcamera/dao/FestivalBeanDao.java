/*
 * Maps FestivalInfo objects to rows of the FESTIVAL_BEAN SQLite table through greenDAO's
 * AbstractDao. AbstractDao calls bindValues to fill insert and update statements, readEntity and
 * readKey to turn query rows back into objects, and updateKeyAfterInsert once a row is written.
 * Four things share one column order: the Properties ordinals, the CREATE TABLE column list, the
 * bind positions (ordinal plus one) and the cursor offsets (offset plus ordinal). A column added
 * or moved in one of them must be changed in all four. createTable and dropTable are static, so
 * they can run on a raw database before any DAO instance exists.
 */
package com.alterel.xcamera.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class FestivalBeanDao extends AbstractDao<FestivalInfo, Long> {

    /**
     * createTable and dropTable repeat this name as a literal, so a rename has to be made there as
     * well.
     */
    public static final String TABLENAME = "FESTIVAL_BEAN";

    /**
     * Properties of entity FestivalInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property iconUrl = new Property(2, String.class, "iconUrl", false, "ICON_URL");
        public final static Property md5 = new Property(3, String.class, "md5", false, "MD5");
        public final static Property url = new Property(4, String.class, "url", false, "URL");
        public final static Property localMd5 = new Property(5, String.class, "localMd5", false, "LOCAL_MD5");
        public final static Property localDir = new Property(6, String.class, "localDir", false, "LOCAL_DIR");
        public final static Property festival = new Property(7, String.class, "festival", false, "FESTIVAL");
        public final static Property title = new Property(8, String.class, "title", false, "TITLE");
        public final static Property status = new Property(9, Integer.class, "status", false, "STATUS");
        public final static Property sfrom = new Property(10, Integer.class, "sfrom", false, "SFROM");
        public final static Property downloadTime = new Property(11, Long.class, "downloadTime", false, "DOWNLOAD_TIME");
        /**
         * This column defaults to 0 in SQLite, but bindValues leaves it NULL when the entity's
         * display is null, because an explicit NULL overrides the default.
         */
        public final static Property display = new Property(12, Integer.class, "display", false, "DISPLAY");
    }


    public FestivalBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true makes table creation a no-op on a database that already has the table,
        // instead of an SQLite error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NAME is NOT NULL UNIQUE, so inserting a second row with an existing name fails with a
        // constraint error. AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "'FESTIVAL_BEAN' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT NOT NULL UNIQUE ," + // 1: name
                "'ICON_URL' TEXT," + // 2: iconUrl
                "'MD5' TEXT," + // 3: md5
                "'URL' TEXT," + // 4: url
                "'LOCAL_MD5' TEXT," + // 5: localMd5
                "'LOCAL_DIR' TEXT," + // 6: localDir
                "'FESTIVAL' TEXT," + // 7: festival
                "'TITLE' TEXT," + // 8: title
                "'STATUS' INTEGER," + // 9: status
                "'SFROM' INTEGER," + // 10: sfrom
                "'DOWNLOAD_TIME' INTEGER," + // 11: downloadTime
                "'DISPLAY' INTEGER DEFAULT 0);"); // 12: display
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FESTIVAL_BEAN'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FestivalInfo entity) {
        // The compiled statement is reused across entities. Without this call, a field that is
        // null now would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        // A null id leaves parameter 1 unbound (NULL), so SQLite picks the next row id on insert.
        Long id = entity.getFestivalId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Name is bound without a null check: Android's bindString rejects null with
        // IllegalArgumentException, and the column is NOT NULL anyway.
        stmt.bindString(2, entity.getName());

        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(3, iconUrl);
        }

        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(4, md5);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }

        String localMd5 = entity.getLocalMd5();
        if (localMd5 != null) {
            stmt.bindString(6, localMd5);
        }

        String localDir = entity.getLocalDir();
        if (localDir != null) {
            stmt.bindString(7, localDir);
        }

        String festival = entity.getFestival();
        if (festival != null) {
            stmt.bindString(8, festival);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            // Integer fields go through bindLong, which widens them to long; the read side narrows
            // them back with getInt.
            stmt.bindLong(10, status);
        }

        Integer sfrom = entity.getSFrom();
        if (sfrom != null) {
            stmt.bindLong(11, sfrom);
        }

        Long downloadTime = entity.getDownloadTime();
        if (downloadTime != null) {
            stmt.bindLong(12, downloadTime);
        }

        Integer display = entity.getDisplay();
        if (display != null) {
            stmt.bindLong(13, display);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column holding this entity's first column, so the key is at offset
        // + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FestivalInfo readEntity(Cursor cursor, int offset) {
        // Every nullable column is tested with isNull first, because getInt or getLong on a NULL
        // returns 0. For example, a NULL STATUS becomes a null status, not a status of 0.
        FestivalInfo entity = new FestivalInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // iconUrl
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // md5
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // localMd5
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // localDir
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // festival
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // title
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // status
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // sfrom
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // downloadTime
                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12) // display
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FestivalInfo entity, int offset) {
        // Overwrites every field of an existing instance from the row, using the same offsets as
        // the constructor-based readEntity above.
        entity.setFestivalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setIconUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMd5(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocalMd5(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLocalDir(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFestival(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setSFrom(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDownloadTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setDisplay(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(FestivalInfo entity, long rowId) {
        // Writes the SQLite row id back into the entity. An entity inserted with a null id and
        // given row 7 ends up with festival id 7.
        entity.setFestivalId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FestivalInfo entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getFestivalId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
