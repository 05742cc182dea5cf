/*
 * Maps StickerGroup objects to rows of the MAPPING_GROUP table through greenDAO's AbstractDao,
 * using the same bind and read pattern as the festival DAO: bind position is ordinal plus one, and
 * cursor offset is ordinal. addMissingColumns brings an older table up to date. It reads the
 * table's stored CREATE statement, drops the RED_DOT, CLICKED and TITLE columns that statement
 * already names, and adds the rest with ALTER TABLE. New tables made by createTable already
 * contain all three columns.
 */
package com.alterel.xcamera.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Iterator;

public class MappingGroupDao extends AbstractDao<StickerGroup, Long> {

	/**
	 * Used quoted in createTable and dropTable, and unquoted in addMissingColumns as both a query
	 * argument and part of the ALTER statement.
	 */
	public static final String TABLENAME = "MAPPING_GROUP";

	/**
	 * Properties of entity StickerGroup.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Name = new Property(1, String.class, "name", false, "NAME");
		public final static Property Index = new Property(2, Integer.class, "index", false, "INDEX");
		public final static Property IconUrl = new Property(3, String.class, "iconUrl", false, "ICON_URL");
		public final static Property RedDot = new Property(4, Integer.class, "redDot", false, "RED_DOT");
		public final static Property Clicked = new Property(5, Integer.class, "clicked", false, "CLICKED");
		public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
	}


	public MappingGroupDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// INDEX is an SQL keyword; quoting every column name lets it serve as a column here.
		db.execSQL("CREATE TABLE " + constraint + "'MAPPING_GROUP' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'NAME' TEXT NOT NULL UNIQUE ," + // 1: name
				"'INDEX' INTEGER," + // 2: index
				"'ICON_URL' TEXT," + // 3: iconUrl
				"'RED_DOT' INTEGER DEFAULT 0," + // 4: redDot
				"'CLICKED' INTEGER DEFAULT 0," + // 5: clicked
				"'TITLE' TEXT DEFAULT '' );"); // 6: title
	}

	/**
	 * Drops the underlying database table.
	 */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAPPING_GROUP'";
		db.execSQL(sql);
	}

	/**
	 * Returns true when every needed column exists or was added, and false if any step throws. A
	 * table created with only _id, NAME, INDEX and ICON_URL gets three ALTER statements. If the
	 * table does not exist, the cursor is empty, all three ALTERs are attempted, the first one
	 * throws, and the method returns false.
	 */
	public static boolean addMissingColumns(SQLiteDatabase db) {
		HashMap<String, String> availableColumns = new HashMap<>();
		availableColumns.put("RED_DOT", " INTEGER DEFAULT 0");
		availableColumns.put("CLICKED", " INTEGER DEFAULT 0");
		availableColumns.put("TITLE", " TEXT DEFAULT '' ");

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select sql from sqlite_master where type='table' and name=?", new String[]{TABLENAME});
			if (cursor != null && cursor.moveToFirst()) {

				String tableString = cursor.getString(0);
				if (!TextUtils.isEmpty(tableString)) {
					// The explicit Iterator is needed so that it.remove() can drop keys during the
					// loop without a ConcurrentModificationException.
					for (Iterator<String> it = availableColumns.keySet().iterator(); it.hasNext(); ) {
						String columnName = it.next();
						// Matches both the quoted form written by createTable ('RED_DOT') and the
						// unquoted form with a trailing space that SQLite records for a column
						// added by ALTER TABLE.
						if (tableString.contains(columnName + " ") || tableString.contains("'" + columnName + "'")) { // exist already
							it.remove();
						}
					}
				}
			}

			// HashMap order decides the ALTER order. If one ALTER fails, earlier ones stay
			// applied, and a later call skips those columns because they now appear in the stored
			// statement.
			for (Iterator<String> it = availableColumns.keySet().iterator(); it.hasNext(); ) {
				String columnName = it.next();
				StringBuffer addColumnSql = new StringBuffer();
				addColumnSql.append("ALTER TABLE ").append(TABLENAME);
				addColumnSql.append(" ADD COLUMN ").append(columnName);
				addColumnSql.append(" ").append(availableColumns.get(columnName));
				db.execSQL(addColumnSql.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("XCamera", "Upgrade Database failed.");
			return false;
		} finally {
			// Runs on both the success and the exception path, so the sqlite_master cursor is
			// always closed.
			if (cursor != null) {
				cursor.close();
			}
		}

		return true;
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, StickerGroup entity) {
		// Clears bindings left from the previously bound entity so that null fields become NULL.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindString(2, entity.getName());

		Integer index = entity.getIndex();
		if (index != null) {
			stmt.bindLong(3, index);
		}

		String iconUrl = entity.getIcon();
		if (iconUrl != null) {
			stmt.bindString(4, iconUrl);
		}

		// Group type and group sort are bound at positions 5 and 6, the RED_DOT and CLICKED
		// columns. readEntity reads them back from offsets 4 and 5, so both sides must change
		// together.
		Integer groupType = entity.getGroupType();
		if (groupType != null) {
			stmt.bindLong(5, groupType);
		}

		Integer groupSort = entity.getGroupSort();
		if (groupSort != null) {
			stmt.bindLong(6, groupSort);
		}

		String title = entity.getTitle();
		if (title != null) {
			stmt.bindString(7, title);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public StickerGroup readEntity(Cursor cursor, int offset) {
		// Arguments follow the StickerGroup constructor order. Only name skips the isNull check,
		// since the column is NOT NULL.
		StickerGroup entity = new StickerGroup( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getString(offset + 1), // name
				cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // index
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // iconUrl
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // groupType
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset+5),// groupSort
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6)// title

		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, StickerGroup entity, int offset) {
		// Refreshes an existing instance in place, using the same offsets as the constructor-based
		// readEntity.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setName(cursor.getString(offset + 1));
		entity.setIndex(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
		entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setGroupType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
		entity.setGroupSort(cursor.isNull(offset + 5) ? null : cursor.getInt( offset + 5));
		entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
	}

	@Override
	protected Long updateKeyAfterInsert(StickerGroup entity, long rowId) {
		// Copies the new row id into the entity so later updates and deletes can find the row by
		// key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(StickerGroup entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
