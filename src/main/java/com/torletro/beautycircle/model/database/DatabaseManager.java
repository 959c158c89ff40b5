/*
 * Hands out process-wide SQLite handles and DAO singletons, each created lazily on first request.
 * Every getter is synchronized on the class, so concurrent first calls still create one instance.
 * Both database handles come from the same DatabaseHelper, which is built with the application
 * context from PfCommon.
 */
package com.torletro.beautycircle.model.database;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.beautycircle.model.database.dao.CacheDao;
import com.torletro.beautycircle.model.database.dao.CloudAlbumDao;
import com.torletro.beautycircle.model.database.dao.PostDao;
import com.pf.common.PfCommon;

public abstract class DatabaseManager {
    private static DatabaseHelper helper;
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    private static PostDao firstDao;
    private static CacheDao secondDao;
    private static CloudAlbumDao cloudAlbumDao;

    private static synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(PfCommon.getContext());
        }

        return helper;
    }

    public static synchronized SQLiteDatabase getReadableDb() {
        // Opened once and reused; nothing in this class closes it.
        if (readableDb == null) {
            readableDb = getHelper().getReadableDatabase();
        }

        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDb() {
        // Kept apart from the readable handle, though both come from the one helper.
        if (writableDb == null) {
            writableDb = getHelper().getWritableDatabase();
        }

        return writableDb;
    }

    public static class Placeholders {
        public static String buildPlaceholders(int count) {
            // count must be at least 1; the capacity fits exactly, so 3 gives "?,?,?" of length 5.
            StringBuilder ret = new StringBuilder(count * 2 - 1);
            ret.append('?');
            for (int i = 1; i < count; ++i) {
                ret.append(",?");
            }
            return ret.toString();
        }
    }

    /**
     * Each DAO getter returns the same instance on every call after the first.
     */
    public static synchronized PostDao getFirstDao() {
        if (firstDao == null) {
            firstDao = new PostDao();
        }

        return firstDao;
    }

    public static synchronized CacheDao getSecondDao() {
        if (secondDao == null) {
            secondDao = new CacheDao();
        }

        return secondDao;
    }

    public static synchronized CloudAlbumDao getCloudAlbumDao() {
        if (cloudAlbumDao == null) {
            cloudAlbumDao = new CloudAlbumDao();
        }

        return cloudAlbumDao;
    }
}
