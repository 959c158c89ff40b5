package com.pf.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import com.pf.common.android.AndroidHelper;
import com.pf.common.database.dao.CacheDao;
import com.pf.common.utility.Log;

/**
 * CacheDatabase manages a single SQLiteOpenHelper and its SQLiteDatabase instances.
 */
public abstract class CacheDatabase {

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class: CacheOpenHelper
    ///////////////////////////////////////////////////////////////////////////
    
    private static class CacheOpenHelper extends SQLiteOpenHelper {
        public CacheOpenHelper(Context context) {
            // A stored version other than 3 triggers onUpgrade or onDowngrade, and both of those
            // discard every cached row.
            super(context, "pfcommon.sqlite", null, 3);
        }

        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            if (AndroidHelper.shouldSkipPragmas())
                return;

            // With synchronous OFF, SQLite does not wait for writes to reach storage, so a crash
            // can lose recent writes in exchange for faster writes.
            db.execSQL("PRAGMA synchronous = OFF;");
            db.execSQL("PRAGMA temp_store = MEMORY;");
            db.execSQL("PRAGMA cache_size = 20000;");

            // onCreate swallows exceptions and rolls back, which can leave the file without the
            // table; this check recreates it on the next open.
            ensureTable(db, Contract.CACHE);
        }

        private void ensureTable(SQLiteDatabase db, Contract.TABLE table) {
            Cursor cursor = null;
            try {
                final String sqlCmd = "SELECT name FROM sqlite_master WHERE type=? AND name=?;";
                // The type and name are bound as arguments, and the table exists when at least one
                // row matches.
                cursor = db.rawQuery(sqlCmd, new String[] {"table", table.TABLE_NAME});
                if (cursor.getCount() <= 0)
                    db.execSQL(table.CREATE_TABLE_COMMAND);
            } finally {
                if (cursor != null) {
                    // A failure while closing is ignored so it cannot replace an exception thrown
                    // by the query.
                    try {
                        cursor.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                Log.i("database.CacheOpenHelper", "creating schema");
                // If this throws, the exception is only logged, setTransactionSuccessful is
                // skipped, and endTransaction rolls the creation back.
                createSchema(db);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("database.CacheOpenHelper", "Exception: " + e.getMessage());
            } finally {
                Log.i("database.CacheOpenHelper", "end transaction");
                db.endTransaction();
            }
        }

        private void createSchema(SQLiteDatabase db) {
            db.execSQL(Contract.CACHE.CREATE_TABLE_COMMAND);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e("database.CacheOpenHelper", "Downgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The table is dropped before onCreate so that the CREATE command runs on an empty
            // schema.
            db.execSQL("DROP TABLE IF EXISTS " + Contract.CACHE.TABLE_NAME);
            Log.e("database.CacheOpenHelper", "Downgrading done.");
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("database.CacheOpenHelper", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + Contract.CACHE.TABLE_NAME);
            Log.d("database.CacheOpenHelper", "Upgrading done.");

            onCreate(db);
        }
    }

    /**
     * Shared static state for the whole process: each field is created on first request and never
     * reset in this class.
     */
    private static CacheOpenHelper openHelper;
    private static SQLiteDatabase readableDatabase;
    private static SQLiteDatabase writableDatabase;
    private static CacheDao cacheDao;

    ///////////////////////////////////////////////////////////////////////////
    // Public Method
    ///////////////////////////////////////////////////////////////////////////

    private static synchronized CacheOpenHelper helper() {
        if (openHelper == null)
            openHelper = new CacheOpenHelper(Globals.getAppContext());
        return openHelper;
    }

    /**
     * The first call opens the handle through the helper, and every later call returns that same
     * cached object.
     */
    public static synchronized SQLiteDatabase getReadableDatabase() {
        if (readableDatabase == null)
            readableDatabase = helper().getReadableDatabase();
        return readableDatabase;
    }

    public static synchronized SQLiteDatabase getWritableDatabase() {
        if (writableDatabase == null)
            writableDatabase = helper().getWritableDatabase();
        return writableDatabase;
    }

    public static synchronized CacheDao getCacheDao() {
        if (cacheDao == null)
            cacheDao = new CacheDao();
        return cacheDao;
    }

    public static class SqlPlaceholders {
        /**
         * This builds count comma-separated placeholders, e.g. count=3 gives "?,?,?" with capacity
         * 5. A count of 0 or less makes the capacity negative, which throws.
         */
        public static String placeholders(int count) {
            StringBuilder placeholders = new StringBuilder(count * 2 - 1); // "?,?,...,?,?"
            placeholders.append('?');
            // The loop starts at 1 because the first '?' is already appended without a comma, so a
            // count of 1 gives just "?".
            for (int j = 1; j < count; j++) {
                placeholders.append(",?");
            }
            return placeholders.toString();
        }
    }
}
