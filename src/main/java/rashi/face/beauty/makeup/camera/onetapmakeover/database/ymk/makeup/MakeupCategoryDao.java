package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;

/**
 * The makeup categories the category service sent, cached by id with whether their version
 * changed since the stored copy.
 */
public final class MakeupCategoryDao {
    private static final String TABLE = "MakeupCategory";
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (CategoryId INTEGER PRIMARY KEY, JsonString TEXT NOT NULL, IsUpdated INTEGER DEFAULT 0)";

    private MakeupCategoryDao() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    private static ContentValues valuesOf(MakeupCategory category) {
        ContentValues values = new ContentValues();
        values.put("JsonString", category.toJson().toString());
        values.put("IsUpdated", category.isUpdated() ? 1 : 0);
        return values;
    }

    /** Stores the category under the id, replacing what was stored under it. */
    public static void insert(SQLiteDatabase db, long id, MakeupCategory category) {
        createTable(db);
        ContentValues values = valuesOf(category);
        values.put("CategoryId", id);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Rewrites the stored copy of the category; nothing is stored when it has none. */
    public static void update(SQLiteDatabase db, MakeupCategory category) {
        createTable(db);
        db.update(TABLE, valuesOf(category), "CategoryId=?", new String[]{String.valueOf(category.getId())});
    }

    /** The category stored under the id, or null. */
    public static MakeupCategory get(SQLiteDatabase db, long id) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString", "IsUpdated"}, "CategoryId=?",
                new String[]{String.valueOf(id)}, null, null, null, DatabaseHub.valueOne)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MakeupCategory category = new MakeupCategory(new JSONObject(cursor.getString(0)));
            category.setUpdated(cursor.getInt(1) == 1);
            return category;
        } catch (Exception e) {
            Log.e("MakeupCategoryDao", "get " + id, e);
            return null;
        }
    }

    public static void deleteAll(SQLiteDatabase db) {
        createTable(db);
        db.delete(TABLE, null, null);
    }
}
