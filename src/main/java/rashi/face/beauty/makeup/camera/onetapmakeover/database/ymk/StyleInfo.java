package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * Style rows of a template: the inner ratio and feather strength a lipstick palette is drawn with.
 */
public final class StyleInfo {

    private StyleInfo() {
    }

    /**
     * A style keeps inner_ratio and feather_strength as the raw strings of the template. The
     * template parser passes empty strings for the second and the last three values; no caller
     * reads them back, so they are not kept.
     */
    public static final class StyleRecord {
        private final String guid;
        private final String innerRatio;
        private final String featherStrength;

        public StyleRecord(String guid, String unused1, String innerRatio, String featherStrength,
                           String unused2, String unused3, String unused4) {
            this.guid = guid;
            this.innerRatio = innerRatio;
            this.featherStrength = featherStrength;
        }

        public String getGuid() {
            return guid;
        }

        public String getInnerRatio() {
            return innerRatio;
        }

        public String getFeatherStrength() {
            return featherStrength;
        }

        /** The row as the StyleInfo table stores it. */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("guid", guid);
            values.put("inner_ratio", innerRatio);
            values.put("feather_strength", featherStrength);
            return values;
        }
    }

    /**
     * The styles of the templates (StyleInfo), one {@link StyleRecord} a guid. The table is made and
     * written in the live database when the union connection has it attached. Values go in as query
     * parameters.
     */
    public static final class StyleDao {
        static final String TABLE = "StyleInfo";

        private StyleDao() {
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE)
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                    + " inner_ratio TEXT, feather_strength TEXT)");
        }

        public static long insert(SQLiteDatabase db, StyleRecord style) {
            createTable(db);
            return db.insert(YmkDatabase.queryString(db, TABLE), null, style.toContentValues());
        }

        /** The style of the guid, or null. */
        public static StyleRecord findStyle(SQLiteDatabase db, String guid) {
            createTable(db);
            try (Cursor cursor = db.query(TABLE, new String[]{"guid", "inner_ratio", "feather_strength"}, "guid=?",
                    new String[]{guid}, null, null, null)) {
                return cursor.moveToFirst() ? new StyleRecord(cursor.getString(0), "", cursor.getString(1),
                        cursor.getString(2), "", "", "") : null;
            }
        }
    }
}
