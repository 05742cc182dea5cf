/*
 * Keeps festival entries in the FESTIVAL_BEAN table of the mapping-db SQLite database, opened
 * through the DAO layer. One instance, built with the application context and returned by
 * getInstance, serves the loader and the updater. syncBeans is the main path. Inside one
 * transaction it reads a festival's current rows and decides, for each incoming entry, whether it
 * is a bundled asset or a download and whether an earlier download still matches. It then writes
 * each row and deletes rows missing from the new list. queryBeans returns rows ordered by display
 * position, then id.
 */
package com.alterel.xcamera.festival.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alterel.xcamera.dao.DaoMaster;
import com.alterel.xcamera.dao.DaoSession;
import com.alterel.xcamera.dao.FestivalBeanDao;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.check.FestivalResChecker;
import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.LazyValue;
import com.cmcm.support.base.StringUtil;
import jp.co.cyberagent.app.context.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * festival 配置本地数据库
 */
public class MappingDatabase {
    /**
     * The writable handle opened in initDatabase; syncBeans uses it next to
     * daoSession.getDatabase() inside the same transaction.
     */
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private Context context;

    /**
     * Opens the database straight away, so building an instance does disk work; getInstance shares
     * one built with the application context.
     */
    public MappingDatabase(Context context) {
        this.context = context;
        initDatabase();
    }

    /**
     * create builds the instance from the application context, so AppContextHolder.context must be
     * set before getInstance is called.
     */
    private static LazyValue<MappingDatabase> sInstanceHolder = new LazyValue<MappingDatabase>() {
        @Override
        protected MappingDatabase create() {
            return createInstance();
        }

        protected MappingDatabase createInstance() {
            return new MappingDatabase(AppContextHolder.context.getApplicationContext());
        }
    };

    public static MappingDatabase getInstance() {
        return sInstanceHolder.get();
    }

    private void initDatabase() {
        // getWritableDatabase opens or creates the mapping-db file; any failure here propagates
        // out of the constructor.
        DaoMaster.UpgradeHelper upgradeHelper = new DaoMaster.UpgradeHelper(context, "mapping-db", null);
        db = upgradeHelper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public List<FestivalInfo> queryBeans(String festivalName) {
        List<FestivalInfo> list = new ArrayList<FestivalInfo>();
        Cursor cursor = null;
        try {
            // An empty name returns every festival's rows; otherwise the name is bound as a query
            // parameter.
            if (TextUtils.isEmpty(festivalName)) {
                String sql = "SELECT * FROM " + "FESTIVAL_BEAN"
                        + " ORDER BY " + FestivalBeanDao.Properties.display.columnName + " asc, "
                        + FestivalBeanDao.Properties.id.columnName + " asc";
                cursor = daoSession.getDatabase().rawQuery(sql, null);
            } else {
                String sql = "SELECT * FROM " + "FESTIVAL_BEAN"
                        + " where " + FestivalBeanDao.Properties.festival.columnName + "= ?"
                        + " ORDER BY " + FestivalBeanDao.Properties.display.columnName + " asc, "
                        + FestivalBeanDao.Properties.id.columnName + " asc";
                cursor = daoSession.getDatabase().rawQuery(sql, new String[]{festivalName});
            }

            if (cursor.moveToFirst()) {
                do {
                    FestivalInfo bean;
                    // The DAO reads each entity starting at column 0, so SELECT * must return
                    // columns in the DAO's order.
                    bean = daoSession.getFestivalBeanDao().readEntity(cursor, 0);
                    list.add(bean);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure is only printed, and the rows read so far are returned, so the result may
            // be partial or empty but is never null.
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        return list;
    }

    private void saveBean(final FestivalInfo fbean, ContentValues initialValues, boolean isExisted) {
        // One ContentValues is reused across entries and cleared first so values from the previous
        // entry do not carry over; nullable fields are left out when null.
        initialValues.clear();
        initialValues.put(FestivalBeanDao.Properties.name.columnName, fbean.getName());
        initialValues.put(FestivalBeanDao.Properties.iconUrl.columnName, fbean.getIconUrl());
        initialValues.put(FestivalBeanDao.Properties.festival.columnName, fbean.getFestival());
        initialValues.put(FestivalBeanDao.Properties.localDir.columnName, fbean.getLocalDir());
        initialValues.put(FestivalBeanDao.Properties.localMd5.columnName, fbean.getLocalMd5());
        initialValues.put(FestivalBeanDao.Properties.md5.columnName, fbean.getMd5());
        initialValues.put(FestivalBeanDao.Properties.url.columnName, fbean.getUrl());
        initialValues.put(FestivalBeanDao.Properties.title.columnName, fbean.getTitle());
        if (fbean.getSFrom() != null) {
            initialValues.put(FestivalBeanDao.Properties.sfrom.columnName, fbean.getSFrom());
        }

        if (fbean.getSFrom() != null) {
            initialValues.put(FestivalBeanDao.Properties.status.columnName, fbean.getStatus());
        }

        if (fbean.getDownloadTime() != null) {
            initialValues.put(FestivalBeanDao.Properties.downloadTime.columnName,
                    fbean.getDownloadTime());
        }

        if (fbean.getDisplay() != null) {
            initialValues.put(FestivalBeanDao.Properties.display.columnName,
                    fbean.getDisplay());
        }


        // Rows matched in syncBeans go through replace; new ones go through insert.
        if (isExisted) {
            daoSession.getDatabase().replace("FESTIVAL_BEAN", null, initialValues);
        } else {
            daoSession.getDatabase().insert("FESTIVAL_BEAN", null, initialValues);
        }
    }

    /**
     * synchronized plus one transaction. Either every insert, replace and delete of the call
     * commits, or none does on an exception, because endTransaction without
     * setTransactionSuccessful rolls back.
     */
    public synchronized void syncBeans(final List<FestivalInfo> syncBeans, String festivalName) {
        try {
            daoSession.getDatabase().beginTransaction();

            // Read inside the transaction. Matched rows are removed from this list, so what
            // remains at the end are orphans.
            List<FestivalInfo> localBeans = queryBeans(festivalName);

            ContentValues initialValues = new ContentValues();

            // The maximum display value across all festivals, not just this one; entries without a
            // display value take the following positions. For example, max 4 gives 5, then 6 and 7
            // as the loop advances.
            String getMaxDisplaySql = "SELECT max(" + FestivalBeanDao.Properties.display.columnName + ") from " + "FESTIVAL_BEAN";
            Cursor cursor = db.rawQuery(getMaxDisplaySql, null);
            int maxDisplayIndex = 0;
            if (cursor.moveToFirst()) {
                maxDisplayIndex = cursor.getInt(0);
                maxDisplayIndex++;
            }
            IoUtils.closeQuietly(cursor);

            for (FestivalInfo bean : syncBeans) {
                if (bean.getDisplay() == null) {
                    bean.setDisplay(maxDisplayIndex);
                }
                FestivalInfo match = findMatch(bean.getName(), bean.getFestival(), localBeans);
                boolean isInBuilt = FestivalResChecker.isBuiltinIcon(bean);
                // A bundled entry is saved only if its asset is really present. A skipped entry's
                // match stays in localBeans, so its old row is deleted as an orphan, and the
                // display counter does not advance for it.
                if (isInBuilt) {
                    boolean exists = isAssetExists(bean);
                    if (!exists) {
                        continue;
                    }

                    // Bundled entries get sFrom 0 and status 3, the same status a download with a
                    // matching md5 gets, and use url as their local directory.
                    bean.setSFrom(0);
                    bean.setStatus(3);
                    bean.setLocalDir(bean.getUrl());
                } else {
                    bean.setSFrom(1);
                    // A download keeps its earlier local md5, folder and time only when the new
                    // md5 equals the stored local md5 ignoring case. With no earlier row or a
                    // different md5, status is 0.
                    if (match != null && StringUtil.equalsIgnoreCase(bean.getMd5(), match.getLocalMd5())) {
                        bean.setStatus(3);
                        bean.setLocalMd5(match.getLocalMd5());
                        bean.setLocalDir(match.getLocalDir());
                        bean.setDownloadTime(match.getDownloadTime());
                    } else {
                        bean.setStatus(0);
                    }
                }

                if (match != null) {
                    localBeans.remove(match);
                }

                saveBean(bean, initialValues, match != null);
                // Advances for every saved entry, including those that kept their own display
                // value.
                maxDisplayIndex++;
            }

            // delete orphan data
            if (localBeans.size() != 0) {
                // Builds one DELETE with a (name = ? AND festival IS ?) pair for each leftover row
                // and binds two arguments per row; IS lets a null festival match rows whose
                // festival is null.
                StringBuilder s = new StringBuilder();
                String[] names = new String[localBeans.size() * 2];
                for (int i = 0; i < localBeans.size(); i++) {
                    if (i != 0) {
                        s.append(" OR ");
                    }
                    s.append("(" + FestivalBeanDao.Properties.name.columnName + " = ? AND "
                            + FestivalBeanDao.Properties.festival.columnName + " IS ?)");
                    names[i * 2] = localBeans.get(i).getName();
                    names[i * 2 + 1] = localBeans.get(i).getFestival();
                }
                String sql = "DELETE FROM " + "FESTIVAL_BEAN" + " WHERE " + s.toString();
                db.execSQL(sql, names);
            }
            daoSession.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers cannot tell whether the sync took
            // effect.
            e.printStackTrace();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }

    private boolean isAssetExists(FestivalInfo fbean) {
        boolean result = false;
        try {
            String[] fileNames = null;
            // Lists the asset folder named by url and looks for a file equal to the entry's name;
            // an error counts as not present.
            fileNames = AppContextHolder.context.getAssets().list(fbean.getUrl());
            if (fileNames != null) {
                for (String file : fileNames) {
                    if (file.equals(fbean.getName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private FestivalInfo findMatch(String name, String fest, List<FestivalInfo> localFbeanList) {
        // Returns the first row whose name and festival both match ignoring case, or null if none
        // does.
        for (FestivalInfo fbean : localFbeanList) {
            if (StringUtil.equalsIgnoreCase(name, fbean.getName())
                    && StringUtil.equalsIgnoreCase(fest, fbean.getFestival())) {
                return fbean;
            }
        }
        return null;
    }

    public void updateBean(FestivalInfo fbean) {
        // Writes through the DAO directly, outside syncBeans' lock and transaction; it does
        // nothing when the session or the DAO is null.
        if (daoSession != null && daoSession.getFestivalBeanDao() != null) {
            daoSession.getFestivalBeanDao().update(fbean);
        }
    }
}
