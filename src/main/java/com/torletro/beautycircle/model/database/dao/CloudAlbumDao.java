/*
 * Tracks file names in the CLOUD_ALBUM table. isCached reports whether any row has the given name,
 * insert writes or replaces a row built from a CloudAlbumRecord, and reset drops and recreates the
 * table, discarding every row.
 */
package com.torletro.beautycircle.model.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torletro.beautycircle.model.database.Contract;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;

public class CloudAlbumDao {

    private final SQLiteDatabase readableDb = DatabaseManager.getReadableDb();
    private final SQLiteDatabase writableDb = DatabaseManager.getWritableDb();

    public boolean isCached(String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;

        Cursor cursor = null;
        try {
            String[] projection = Contract.CLOUD_ALBUM.getProjection();
            String selection = Contract.CLOUD_ALBUM.fileName.columnName + " = ?";
            String[] selectionArgs = new String[] {
                    fileName
            };
            cursor = readableDb.query(
                    false,
                    Contract.CLOUD_ALBUM.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null, null, null);
            // True when at least one row matches; a null cursor or an exception gives false, and
            // the finally block still closes the cursor after this return.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Log.d("CloudAlbumDao", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public void insert(String fileName, long createdTime, int state) {
        if (TextUtils.isEmpty(fileName)) return;
        // A null or empty name writes nothing; otherwise replace overwrites any row that conflicts
        // on a unique constraint.
        writableDb.replace(Contract.CLOUD_ALBUM.TABLE_NAME, null, Contract.CLOUD_ALBUM.toContentValues(new CloudAlbumRecord(fileName, createdTime, state)));
    }

    public void reset() {
        writableDb.execSQL("DROP TABLE IF EXISTS " + Contract.CLOUD_ALBUM.TABLE_NAME);
        // The create command runs right after the drop, so the table exists again before the next
        // read or write.
        writableDb.execSQL(Contract.CLOUD_ALBUM.CREATE_TABLE_COMMAND);
    }

    /**
     * The int state passed to the constructor widens into a long field; STATE_ADDED and
     * STATE_DELETED are the two named values.
     */
    public static class CloudAlbumRecord extends Model {
        public static final int STATE_ADDED = 0;
        public static final int STATE_DELETED = 1;
        public String fileName = "";
        public long createdTime = 0;
        // 0: added / 1: deleted
        public long state = 0;

        public CloudAlbumRecord(String fileName, long createdTime, int state) {
            this.fileName = fileName;
            this.createdTime = createdTime;
            this.state = state;
        }
    }
}
