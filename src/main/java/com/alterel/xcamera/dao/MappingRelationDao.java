package com.alterel.xcamera.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping of MappingRelation to MAPPING_RELATION: which item names each group lists, in
 * _id order.
 */
public class MappingRelationDao extends AbstractDao<MappingRelation, Long> {

	public static final String TABLENAME = "MAPPING_RELATION";

	/**
	 * Properties of entity MappingRelation.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		public final static Property RelationId = new Property(0, Long.class, "relationId", true, "_id");
		public final static Property GroupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
		public final static Property ItemName = new Property(2, String.class, "itemName", false, "ITEM_NAME");
	}


	/**
	 * Properties' ordinals and column names must stay in step with createTable, bindValues and
	 * readEntity, which all rely on the same order: _id, GROUP_NAME, ITEM_NAME.
	 */
	public MappingRelationDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the underlying database table.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// AUTOINCREMENT on _id means a row inserted without an id gets a new one from SQLite,
		// which updateKeyAfterInsert then copies into the entity.
		db.execSQL("CREATE TABLE " + constraint + "'MAPPING_RELATION' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: relationId
				"'GROUP_NAME' TEXT," + // 1: groupName
				"'ITEM_NAME' TEXT);"); // 2: itemName
	}

	/**
	 * Drops the underlying database table.
	 */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAPPING_RELATION'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, MappingRelation entity) {
		// Null fields are skipped below, so clearing first makes their parameters NULL instead of
		// keeping a value bound for an earlier entity on a reused statement.
		stmt.clearBindings();

		Long relationId = entity.getRelationId();
		if (relationId != null) {
			// Bind indices are 1-based while cursor offsets are 0-based, so parameter 1 is column
			// offset 0.
			stmt.bindLong(1, relationId);
		}

		String groupName = entity.getGroupName();
		if (groupName != null) {
			stmt.bindString(2, groupName);
		}

		String itemName = entity.getItemName();
		if (itemName != null) {
			stmt.bindString(3, itemName);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this entity's first column sits in the cursor, so the key is read from
		// offset + 0, matching Properties.RelationId.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public MappingRelation readEntity(Cursor cursor, int offset) {
		// Each column is read at offset plus its Properties ordinal; a SQL NULL becomes a null
		// field rather than 0 or an empty string.
		MappingRelation entity = new MappingRelation( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // relationId
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // itemName
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, MappingRelation entity, int offset) {
		// Same reads as the constructing overload, but they fill an existing entity in place.
		entity.setRelationId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setItemName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
	}

	@Override
	protected Long updateKeyAfterInsert(MappingRelation entity, long rowId) {
		// Writes the SQLite row id into the entity so a later update or delete can find the row by
		// its key.
		entity.setRelationId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(MappingRelation entity) {
		// A null entity yields a null key instead of failing.
		if (entity != null) {
			return entity.getRelationId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
