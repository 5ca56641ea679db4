/*
 * SQLite open helper that tells OrmLite how to build the one DownloadEntry table in the fixed
 * database file. Android calls onCreate when the file is first created and onUpgrade when the
 * stored version is lower than DATABASE_VERSION.
 */
package com.dalvino.downloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvino.downloader.entities.DownloadEntry;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class OrmDBHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "kuaisou_downloader";
    /**
     * Raising this number makes existing databases run onUpgrade, which wipes the table.
     */
    public static final int DATABASE_VERSION = 11;


    public OrmDBHelper(Context context, String databaseName,
                       SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    public OrmDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DownloadEntry.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Every upgrade discards all stored downloads: the table is dropped, with errors ignored
        // if it is absent, then rebuilt from the current entity fields.
        try {
            TableUtils.dropTable(connectionSource, DownloadEntry.class, true);
            onCreate(database, connectionSource);
        } catch (java.sql.SQLException e) {
            // Unlike onCreate, which only prints, a failure here is rethrown, so opening the
            // database fails.
            throw new RuntimeException(e);
        }
    }

}
