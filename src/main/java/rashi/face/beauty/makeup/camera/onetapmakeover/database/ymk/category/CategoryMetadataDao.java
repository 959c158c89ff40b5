/*
 * Caches the category list as rows holding a position and the item's JSON text, and rebuilds
 * CategoryItem objects from that text when read. Each method first runs the CREATE IF NOT EXISTS
 * statement, so callers need no setup step.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The beauty tip categories the category service sent, cached with their place in its list.
 */
public final class CategoryMetadataDao {
    private static final String TABLE = "CategoryMetadata";
    /**
     * Position has no unique constraint, so a second insert at the same position adds a row beside
     * the first instead of replacing it.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (Position INTEGER NOT NULL, JsonString TEXT NOT NULL)";

    private CategoryMetadataDao() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    public static void insert(SQLiteDatabase db, int position, CategoryItem item) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("Position", position);
        values.put("JsonString", item.toJson().toString());
        db.insert(TABLE, null, values);
    }

    /** Every stored category, in list order; a row that does not read is left out. */
    public static List<CategoryItem> getAll(SQLiteDatabase db) {
        createTable(db);
        List<CategoryItem> items = new ArrayList<>();
        // Sorting by Position gives list order; rows that share a position come back in no set
        // order.
        try (Cursor cursor = db.query(TABLE, new String[]{"JsonString"}, null, null, null, null, "Position")) {
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse or lacks categoryId is logged and skipped, and
                // the loop goes on with the next row.
                try {
                    items.add(new CategoryItem(new JSONObject(cursor.getString(0))));
                } catch (Exception e) {
                    Log.e("CategoryMetadataDao", "getAll", e);
                }
            }
        }
        return items;
    }

    public static void deleteAll(SQLiteDatabase db) {
        createTable(db);
        db.delete(TABLE, null, null);
    }
}
