package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;
import com.pf.ymk.template.PatternItem;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * Mask rows of the templates' patterns (AccessoryInfo): the images a pattern draws with, their
 * shapes, and the 3D model files of accessory patterns. The table is made and written in the live
 * database when the union connection has it attached.
 */
public final class AccessoryInfo {

    private AccessoryInfo() {
    }

    /** The mask rows, one {@link PatternItem} a row, by the pattern they belong to. Values go in as query parameters. */
    public static final class AccessoryDao {
        static final String TABLE = "AccessoryInfo";
        private static final String COLUMNS_SQL = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT NOT NULL, MaskID TEXT, Src TEXT, Shape TEXT,"
                + " Thumbnail TEXT, DefaultColorGroup TEXT, ObbPath TEXT, OccluderPath TEXT, HairWarpingStrength INTEGER)";
        private static final String[] COLUMNS = {"PatternGUID", "MaskID", "Src", "Shape", "Thumbnail",
                "DefaultColorGroup", "ObbPath", "OccluderPath", "HairWarpingStrength"};

        private AccessoryDao() {
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE) + COLUMNS_SQL);
            db.execSQL("CREATE INDEX IF NOT EXISTS " + YmkDatabase.queryString(db, "AccessoryInfo_PatternGUID") + " ON " + TABLE
                    + " (PatternGUID)");
        }

        public static long insert(SQLiteDatabase db, PatternItem item) {
            createTable(db);
            return db.insert(YmkDatabase.queryString(db, TABLE), null, item.toContentValues());
        }

        /** Removes the mask rows of the pattern. */
        public static void deleteByPatternId(SQLiteDatabase db, String patternGuid) {
            createTable(db);
            db.delete(YmkDatabase.queryString(db, TABLE), "PatternGUID=?", new String[]{patternGuid});
        }

        /** The masks of the pattern, in stored order; empty when it has none. */
        public static List<PatternItem> getPatternItems(SQLiteDatabase db, String patternGuid) {
            createTable(db);
            List<PatternItem> items = new ArrayList<>();
            try (Cursor cursor = db.query(TABLE, COLUMNS, "PatternGUID=?", new String[]{patternGuid}, null, null,
                    "_id ASC")) {
                while (cursor.moveToNext()) {
                    items.add(new PatternItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getInt(8)));
                }
            } catch (Exception e) {
                Log.e("AccessoryDao", "getPatternItems " + patternGuid, e);
            }
            return items;
        }
    }
}
