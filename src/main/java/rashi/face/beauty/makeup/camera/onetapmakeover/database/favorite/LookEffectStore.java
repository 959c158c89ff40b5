package rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * What a look brings beside its makeup: the fun filter downloaded with it, and the SKU tag it was
 * downloaded under, one row per look guid.
 */
public final class LookEffectStore {
    private static final String TABLE = "LookEffect";
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, LookGuid TEXT NOT NULL UNIQUE, FunFilterGuid TEXT, Tag TEXT)";

    private LookEffectStore() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    /** Links the fun filter to the look, replacing the one linked before. */
    public static void updateFunFilterGuid(SQLiteDatabase db, String lookGuid, String funFilterGuid) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("FunFilterGuid", funFilterGuid);
        if (db.update(TABLE, values, "LookGuid=?", new String[]{lookGuid}) == 0) {
            values.put("LookGuid", lookGuid);
            db.insert(TABLE, null, values);
        }
    }

    /** The fun filter linked to the look, or "" when none is. */
    public static String getFunFilterGuid(SQLiteDatabase db, String lookGuid) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"FunFilterGuid"}, "LookGuid=?", new String[]{lookGuid}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }

    /** Stores the SKU tag the look was downloaded under, replacing the one stored before. */
    public static void updateTag(SQLiteDatabase db, String lookGuid, String tag) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("Tag", tag);
        if (db.update(TABLE, values, "LookGuid=?", new String[]{lookGuid}) == 0) {
            values.put("LookGuid", lookGuid);
            db.insert(TABLE, null, values);
        }
    }

    /** Removes the looks downloaded under the SKU tag. */
    public static void removeByTag(SQLiteDatabase db, String tag) {
        createTable(db);
        db.delete(TABLE, "Tag=?", new String[]{tag});
    }
}
