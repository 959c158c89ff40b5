/*
 * Caches makeup items in an SQLite table keyed by item id, each row holding the JSON written by
 * MakeupItemMetadata.toJson and read back through its JSON constructor. Every method first runs
 * CREATE TABLE IF NOT EXISTS, so no call has to come first. The lookups log a failure and return
 * null instead of throwing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;

/**
 * The makeup items the item service sent, cached by item id as their JSON.
 */
public final class MakeupItemDao {
    private static final String TABLE = "MakeupItem";
    /**
     * ItemId is the primary key, so at most one row exists per id.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (ItemId INTEGER PRIMARY KEY, JsonString TEXT NOT NULL)";

    private MakeupItemDao() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    /** Stores the item under the id, replacing what was stored under it. */
    public static void insert(SQLiteDatabase db, long id, MakeupItemMetadata item) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("ItemId", id);
        values.put("JsonString", item.toJson().toString());
        // CONFLICT_REPLACE makes a second insert under the same id overwrite the earlier row
        // instead of failing.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The item stored under the id, or null. */
    public static MakeupItemMetadata getById(SQLiteDatabase db, long id) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString"}, "ItemId=?", new String[]{String.valueOf(id)},
                null, null, null, DatabaseHub.valueOne)) {
            // A stored JSON without a GUID makes the constructor throw ParseException, which the
            // catch below turns into a logged null.
            return cursor.moveToFirst() ? new MakeupItemMetadata(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            Log.e("MakeupItemDao", "getById " + id, e);
            return null;
        }
    }

    /** The stored item whose GUID is the one given, or null. */
    public static MakeupItemMetadata get(SQLiteDatabase db, String guid) {
        createTable(db);
        // The GUID exists only inside the JSON, so every row is parsed in turn until one matches,
        // and the cost grows with the table.
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // A row that fails to parse ends the whole scan with null rather than being
                // skipped, even if a later row would match.
                MakeupItemMetadata item = new MakeupItemMetadata(new JSONObject(cursor.getString(0)));
                // equals is called on the argument, so a null guid throws inside the try and also
                // ends as a logged null.
                if (guid.equals(item.getGuid())) {
                    return item;
                }
            }
        } catch (Exception e) {
            Log.e("MakeupItemDao", "get " + guid, e);
        }
        return null;
    }

    public static void deleteAll(SQLiteDatabase db) {
        createTable(db);
        db.delete(TABLE, null, null);
    }
}
