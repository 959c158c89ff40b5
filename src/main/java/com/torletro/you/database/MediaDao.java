/*
 * Keeps media records in SQLite, each row holding the media id, album id and the whole record as
 * JSON text. insert replaces any row that clashes with an existing one, and getMedia parses the
 * JSON back into a MediaRecord.
 */
package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.you.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and reads media records, one per media id.
 */
public class MediaDao {

    public boolean insert(MediaRecord record) {
        ContentValues values = new ContentValues();
        values.put("MediaId", record.getMediaId());
        values.put("AlbumId", record.getAlbumId());
        values.put("Record", record.toJson());
        // True unless insertWithOnConflict returns -1, its failure value.
        return DatabaseManager.getWritableDatabase2().insertWithOnConflict(SqliteHelper.TABLE_MEDIA, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The record stored under this id, or null.
     */
    public MediaRecord getMedia(long mediaId) {
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_MEDIA, new String[]{"Record"},
                "MediaId = ?", new String[]{String.valueOf(mediaId)}, null, null, null)) {
            // Only the first matching row is read; no match gives null.
            return cursor.moveToFirst() ? new MediaRecord(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException e) {
            // A stored record that is not valid JSON reads as absent instead of failing the
            // caller.
            e.printStackTrace();
            return null;
        }
    }
}
