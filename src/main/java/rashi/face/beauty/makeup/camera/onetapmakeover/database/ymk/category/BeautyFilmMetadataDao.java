package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;

/**
 * The beauty films of each category that the film list service sent, cached at their place in
 * the category's list.
 */
public final class BeautyFilmMetadataDao {
    private static final String TABLE = "BeautyFilmMetadata";
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (CategoryId INTEGER NOT NULL, Position INTEGER NOT NULL, JsonString TEXT NOT NULL, UNIQUE (CategoryId, Position))";

    private BeautyFilmMetadataDao() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    /** Stores the film at the position of the category's list, replacing the film there. */
    public static void insert(SQLiteDatabase db, int position, long categoryId, BeautyFilm film) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("CategoryId", categoryId);
        values.put("Position", position);
        values.put("JsonString", film.toJson().toString());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The film at the position of the category's list, or null. */
    public static BeautyFilm get(SQLiteDatabase db, int position, long categoryId) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString"}, "CategoryId=? AND Position=?",
                new String[]{String.valueOf(categoryId), String.valueOf(position)}, null, null, null, DatabaseHub.valueOne)) {
            return cursor.moveToFirst() ? new BeautyFilm(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            Log.e("BeautyFilmMetadataDao", "get " + categoryId + "/" + position, e);
            return null;
        }
    }

    public static void deleteByCategory(SQLiteDatabase db, long categoryId) {
        createTable(db);
        db.delete(TABLE, "CategoryId=?", new String[]{String.valueOf(categoryId)});
    }
}
