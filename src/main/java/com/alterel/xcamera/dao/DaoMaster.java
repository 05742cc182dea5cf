/*
 * Defines version 2 of the mapping database: its four tables, how they are created on a new or
 * older file, and the DAO configs that each DaoSession copies.
 */
package com.alterel.xcamera.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the "mapping-db" schema: creates the tables and opens sessions on one database.
 */
public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Passed to SQLiteOpenHelper; a database stored under a lower version number goes through
	 * onUpgrade.
	 */
	public static final int SCHEMA_VERSION = 2;

	/** Creates underlying database table using DAOs. */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		MappingGroupDao.createTable(db, ifNotExists);
		MappingItemDao.createTable(db, ifNotExists);
		MappingRelationDao.createTable(db, ifNotExists);
		FestivalBeanDao.createTable(db, ifNotExists);
	}

	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new database gets plain CREATE TABLE statements, so a table that already exists
			// makes this throw.
			createAllTables(db, false);
		}
	}

	/**
	 * Keeps the stored rows on upgrade: adds the tables and group columns that an older database
	 * lacks.
	 */
	public static class UpgradeHelper extends OpenHelper {
		public UpgradeHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// IF NOT EXISTS keeps existing tables and their rows and creates only the missing
			// ones. New columns on an existing table come only from addMissingColumns, which
			// covers the group table.
			createAllTables(db, true);
			MappingGroupDao.addMissingColumns(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		// Each registration adds a DaoConfig to daoConfigMap, which newSession hands to
		// DaoSession.
		registerDaoClass(MappingGroupDao.class);
		registerDaoClass(MappingItemDao.class);
		registerDaoClass(MappingRelationDao.class);
		registerDaoClass(FestivalBeanDao.class);
	}

	public DaoSession newSession() {
		// Session scope caches loaded entities by key for the life of that session.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
