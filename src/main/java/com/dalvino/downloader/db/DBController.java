/*
 * Singleton data-access layer for the DownloadEntry table, built on the OrmLite helper. Each
 * method gets the DAO from the helper and runs one insert, update, query or delete, keyed by the
 * id or a column value. Failures never reach the caller: writes print the stack trace, reads log
 * through Trace or stay silent, and lookups give null. The write methods lock the one shared
 * instance, so saves and deletes don't interleave, while reads take no lock.
 */
package com.dalvino.downloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.utilities.Trace;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBController {

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built controller.
     */
    private static volatile DBController instance;
    private OrmDBHelper dbHelper;
    /**
     * Opening the writable database in the constructor makes the helper create or upgrade the
     * schema at once, before the first DAO call.
     */
    private SQLiteDatabase database;

    private DBController(Context context) {
        this.dbHelper = new OrmDBHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Only the first context passed is used; later calls return the existing controller and ignore
     * their argument.
     */
    public static DBController getInstance(Context context) {
        if (null == instance) {
            synchronized (DBController.class) {
                if (null == instance) instance = new DBController(context);
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once; it never creates the controller
     * itself.
     */
    public static DBController getInstance() {
        return instance;
    }

    /**
     * 保存下载实体,失败时最多重试5次
     */
    public synchronized void save(DownloadEntry entry) {
        boolean success = false;
        // The result is discarded: if all five attempts fail, the entry stays unsaved and the
        // caller is not told.
        for (int i = 0; i < 5; i++) {
            success = createOrUpdate(entry);
            if (success) {
                break;
            }
        }
    }

    /**
     * OrmLite's createOrUpdate inserts when no row has this id and updates that row otherwise, so
     * id must be set first. Any exception becomes false, which is what ends or continues the loop
     * in save; the lock is reentrant, so save can call it.
     */
    public synchronized boolean createOrUpdate(DownloadEntry entry) {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            downloadEntryDao.createOrUpdate(entry);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unfiltered query over every row; returns null, not an empty list, when it fails.
     */
    public ArrayList<DownloadEntry> queryAll() {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            QueryBuilder<DownloadEntry, String> builder = downloadEntryDao.queryBuilder();
            PreparedQuery<DownloadEntry> prepare = builder.prepare();
            List<DownloadEntry> query = downloadEntryDao.query(prepare);
            return (ArrayList<DownloadEntry>) query;
        } catch (Exception e) {
            Trace.error(e.getMessage());
        }
        return null;
    }

    /**
     * Looks up by the primary key; null both when no row exists and when the lookup throws, so the
     * two cases look the same.
     */
    public DownloadEntry getById(String id) {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            return downloadEntryDao.queryForId(id);
        } catch (Exception e) {
            Trace.error(e.getMessage());
        }
        return null;
    }

    /**
     * Exact match on the url column; if several rows share a url, only the first the DAO returns
     * is given. SQL errors give null.
     */
    public DownloadEntry queryByUrl(String url) {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            List<DownloadEntry> list = downloadEntryDao.queryForEq("url", url);
            if (list != null && list.size() > 0)
                return list.get(0);
        } catch (SQLException e) {
        }
        return null;
    }

    /**
     * Scans all rows in memory, and the first entry whose packName matches wins. A failed query
     * gives null, and rows without a packName never match.
     */
    public DownloadEntry findByPackName(String packName) {
        ArrayList<DownloadEntry> all = queryAll();
        if (all == null) return null;
        for (DownloadEntry entry : all) {
            if (entry.packName != null && entry.packName.equals(packName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A missing row and a failed lookup both report idle, the same default a new DownloadEntry
     * has.
     */
    public DownloadStatus getStatus(String id) {
        DownloadEntry entry = getById(id);
        if (null != entry) {
            return entry.status;
        }
        return DownloadStatus.idle;
    }

    public synchronized void delete(DownloadEntry entry) {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            downloadEntryDao.delete(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are only printed, the same as delete.
     */
    public synchronized void deleteById(String id) {
        try {
            Dao<DownloadEntry, String> downloadEntryDao = dbHelper.getDao(DownloadEntry.class);
            downloadEntryDao.deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
