/*
 * Maps StickerInfo objects to rows of MAPPING_ITEM for greenDAO. Properties fixes each field's
 * ordinal, which is both its cursor offset in readEntity and one less than its parameter in
 * bindValues. The column list in createTable, the StickerInfo constructor and both methods must
 * therefore keep the same 19-column order. Inserts bind every non-null field and leave nulls
 * unbound, and reads turn SQL NULL back into null. The id comes from SQLite and is written back
 * after each insert.
 */
package com.alterel.xcamera.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping of StickerInfo to MAPPING_ITEM. Columns follow the StickerInfo constructor order;
 * NAME is unique, so a replace by name overwrites the stored row. The IS_DELETE column holds the
 * entity's flag.
 */
public class MappingItemDao extends AbstractDao<StickerInfo, Long> {

	public static final String TABLENAME = "MAPPING_ITEM";

	/**
	 * Properties of entity StickerInfo.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Each ordinal is the cursor offset and also the bind index minus one. Every column name
		 * must match createTable exactly.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property ItemName = new Property(1, String.class, "name", false, "NAME");
		public final static Property Index = new Property(2, Integer.class, "index", false, "INDEX");
		public final static Property GroupId = new Property(3, Integer.class, "groupId", false, "GROUP_ID");
		public final static Property IconUrl = new Property(4, String.class, "iconUrl", false, "ICON_URL");
		public final static Property Version = new Property(5, Integer.class, "version", false, "V");
		public final static Property Md5 = new Property(6, String.class, "md5", false, "MD5");
		public final static Property Url = new Property(7, String.class, "url", false, "URL");
		public final static Property LocalMd5 = new Property(8, String.class, "localMd5", false, "LOCAL_MD5");
		public final static Property From = new Property(9, Integer.class, "from", false, "SFROM");
		public final static Property Status = new Property(10, Integer.class, "status", false, "STATUS");
		public final static Property LocalDir = new Property(11, String.class, "localDir", false, "LOCAL_DIR");
		public final static Property DownloadTime = new Property(12, Long.class, "downloadTime", false, "DOWNLOAD_TIME");
		public final static Property IsDelete = new Property(13, Integer.class, "flag", false, "IS_DELETE");
		public final static Property ShowGuide = new Property(14, Integer.class, "showGuide", false, "SHOW_GUIDE");
		public final static Property RedDot = new Property(15, Integer.class, "redDot", false, "RED_DOT");
		public final static Property Clicked = new Property(16, Integer.class, "clicked", false, "CLICKED");
		public final static Property Display = new Property(17, String.class, "display", false, "DISPLAY");
		public final static Property Hide = new Property(18, String.class, "hide", false, "HIDE");
	}


	public MappingItemDao(DaoConfig config, DaoSession daoSession) {
		// config is the session's cloned DaoConfig, which carries this DAO's identity scope.
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists set to true, an upgrade can call this on a database that already has
		// the table.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// INDEX is an SQL keyword, hence the quoted column names. Because NAME is NOT NULL UNIQUE,
		// a plain insert of a second row with the same name fails. The DEFAULT 0 values apply only
		// when an insert leaves their column out.
		db.execSQL("CREATE TABLE " + constraint + "'MAPPING_ITEM' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'NAME' TEXT NOT NULL UNIQUE ," + // 1: name
				"'INDEX' INTEGER," + // 2: index
				"'GROUP_ID' INTEGER," + // 3: groupId
				"'ICON_URL' TEXT," + // 4: iconUrl
				"'V' INTEGER," + // 5: version
				"'MD5' TEXT," + // 6: md5
				"'URL' TEXT," + // 7: url
				"'LOCAL_MD5' TEXT," + // 8: localMd5
				"'SFROM' INTEGER," + // 9: from
				"'STATUS' INTEGER," + // 10: status
				"'LOCAL_DIR' TEXT," + // 11: localDir
				"'DOWNLOAD_TIME' INTEGER," + // 12: downloadTime
				"'IS_DELETE' INTEGER," + // 13: flag
				"'SHOW_GUIDE' INTEGER DEFAULT 0," + // 14: showGuide
				"'RED_DOT' INTEGER DEFAULT 0," + // 15: redDot
				"'CLICKED' INTEGER DEFAULT 0," + // 16: clicked
				"'DISPLAY' TEXT," + // 17: display
				"'HIDE' TEXT);"); // 18: hide
	}

	/**
	 * Drops the underlying database table.
	 */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// IF EXISTS avoids an error when the table is absent.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAPPING_ITEM'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, StickerInfo entity) {
		// The statement is reused, so clearing it first stores NULL for every field left unbound
		// below instead of the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id leaves _id unbound, so SQLite assigns the next AUTOINCREMENT id, which
		// updateKeyAfterInsert then writes back.
		if (id != null) {
			stmt.bindLong(1, id);
		}

		// Bound without a null check. Android's bindString throws IllegalArgumentException on
		// null, so every stored entity needs a name.
		stmt.bindString(2, entity.getName());

		// Each bind index is the property ordinal plus one; for example, INDEX is property 2 and
		// parameter 3.
		Integer index = entity.getIndex();
		if (index != null) {
			stmt.bindLong(3, index);
		}

		Integer groupId = entity.getGroupId();
		if (groupId != null) {
			stmt.bindLong(4, groupId);
		}

		String iconUrl = entity.getIconUrl();
		if (iconUrl != null) {
			stmt.bindString(5, iconUrl);
		}

		Integer version = entity.getVersion();
		if (version != null) {
			stmt.bindLong(6, version);
		}

		String md5 = entity.getMd5();
		if (md5 != null) {
			stmt.bindString(7, md5);
		}

		String url = entity.getUrl();
		if (url != null) {
			stmt.bindString(8, url);
		}

		String localMd5 = entity.getLocalMd5();
		if (localMd5 != null) {
			stmt.bindString(9, localMd5);
		}

		Integer sfrom = entity.getFrom();
		if (sfrom != null) {
			stmt.bindLong(10, sfrom);
		}

		Integer status = entity.getStatus();
		if (status != null) {
			stmt.bindLong(11, status);
		}

		String localDir = entity.getLocalDir();
		if (localDir != null) {
			stmt.bindString(12, localDir);
		}

		Long downloadTime = entity.getDownloadTime();
		if (downloadTime != null) {
			stmt.bindLong(13, downloadTime);
		}

		Integer flag = entity.getFlag();
		if (flag != null) {
			stmt.bindLong(14, flag);
		}

		Integer showGuide = entity.getShowGuide();
		if (showGuide != null) {
			stmt.bindLong(15, showGuide);
		}

		Integer redDot = entity.getRedDot();
		if (redDot != null) {
			stmt.bindLong(16, redDot);
		}

		Integer clicked = entity.getClicked();
		if (clicked != null) {
			stmt.bindLong(17, clicked);
		}

		String display = entity.getDisplay();
		if (display != null) {
			stmt.bindString(18, display);
		}

		String hide = entity.getHide();
		if (hide != null) {
			stmt.bindString(19, hide);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is the first column of this entity's block. offset allows the row to carry other
		// columns before it, as in a join.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public StickerInfo readEntity(Cursor cursor, int offset) {
		// Arguments follow columns 0 to 18 in order. Each nullable column is checked with isNull,
		// because getInt and getLong return 0 for SQL NULL rather than null.
		StickerInfo entity = new StickerInfo( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getString(offset + 1), // name
				cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // index
				cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // groupId
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // iconUrl
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // version
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // md5
				cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // url
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localMd5
				cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // from
				cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // status
				cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // localDir
				cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // downloadTime
				cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // flag
				cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // showGuide
				cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // redDot
				cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // clicked
				cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // display
				cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // hide
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, StickerInfo entity, int offset) {
		// Refills an existing StickerInfo in place from the same columns, for callers that keep
		// the instance.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setName(cursor.getString(offset + 1));
		entity.setIndex(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
		entity.setGroupId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setIconUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setVersion(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
		entity.setMd5(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
		entity.setLocalMd5(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setFrom(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
		entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
		entity.setLocalDir(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setDownloadTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
		entity.setFlag(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
		entity.setShowGuide(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
		entity.setRedDot(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
		entity.setClicked(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
		entity.setDisplay(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		entity.setHide(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
	}

	@Override
	protected Long updateKeyAfterInsert(StickerInfo entity, long rowId) {
		// _id is INTEGER PRIMARY KEY, so the rowid from the insert is the id. Storing it lets a
		// later update find the row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(StickerInfo entity) {
		// Returns null for a null entity and also for one that has not yet been inserted.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Returning true marks StickerInfo as changeable through this DAO, which the in-place
		// readEntity relies on.
		return true;
	}

}
