/*
 * Opens one session over the mapping database, with four DAOs, each built on its own copy of the
 * DaoMaster config. The constructor needs an entry for each of the four DAO classes in
 * daoConfigMap. DaoMaster's constructor registers all four.
 */
package com.alterel.xcamera.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * One session on the "mapping-db" database, holding a DAO for each of its tables.
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig mappingGroupDaoConfig;
	private final DaoConfig mappingItemDaoConfig;
	private final DaoConfig mappingRelationDaoConfig;
	private final DaoConfig festivalBeanDaoConfig;

	private final MappingGroupDao mappingGroupDao;
	private final MappingItemDao mappingItemDao;
	private final MappingRelationDao mappingRelationDao;
	private final FestivalBeanDao festivalBeanDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Each config is cloned before initIdentityScope, so this session gets its own identity
		// scope of the chosen type.
		mappingGroupDaoConfig = daoConfigMap.get(MappingGroupDao.class).clone();
		mappingGroupDaoConfig.initIdentityScope(type);

		mappingItemDaoConfig = daoConfigMap.get(MappingItemDao.class).clone();
		mappingItemDaoConfig.initIdentityScope(type);

		mappingRelationDaoConfig = daoConfigMap.get(MappingRelationDao.class).clone();
		mappingRelationDaoConfig.initIdentityScope(type);

		festivalBeanDaoConfig = daoConfigMap.get(FestivalBeanDao.class).clone();
		festivalBeanDaoConfig.initIdentityScope(type);

		// Each DAO is built on its session config, so every load through it shares that scope.
		mappingGroupDao = new MappingGroupDao(mappingGroupDaoConfig, this);
		mappingItemDao = new MappingItemDao(mappingItemDaoConfig, this);
		mappingRelationDao = new MappingRelationDao(mappingRelationDaoConfig, this);
		festivalBeanDao = new FestivalBeanDao(festivalBeanDaoConfig, this);

		// Maps entity classes to DAOs, so the session's generic insert, load and delete pick the
		// right one: StickerGroup goes through MappingGroupDao and StickerInfo through
		// MappingItemDao.
		registerDao(StickerGroup.class, mappingGroupDao);
		registerDao(StickerInfo.class, mappingItemDao);
		registerDao(MappingRelation.class, mappingRelationDao);
		registerDao(FestivalInfo.class, festivalBeanDao);
	}

	/**
	 * Empties the cached entities of all four DAOs, so the next load reads rows from the database
	 * again instead of returning instances held from earlier.
	 */
	public void clearIdentityScopes() {
		mappingGroupDaoConfig.getIdentityScope().clear();
		mappingItemDaoConfig.getIdentityScope().clear();
		mappingRelationDaoConfig.getIdentityScope().clear();
		festivalBeanDaoConfig.getIdentityScope().clear();
	}

	public MappingGroupDao getMappingGroupDao() {
		return mappingGroupDao;
	}

	public MappingItemDao getMappingItemDao() {
		return mappingItemDao;
	}

	public MappingRelationDao getMappingRelationDao() {
		return mappingRelationDao;
	}

	public FestivalBeanDao getFestivalBeanDao() {
		return festivalBeanDao;
	}
}
