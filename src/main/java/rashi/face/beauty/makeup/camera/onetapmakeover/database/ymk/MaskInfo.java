package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * Mask rows of a template: the masks a pattern draws with (tattoo masks among them).
 */
public final class MaskInfo {

    private MaskInfo() {
    }

    /**
     * One mask of a pattern, with the same first fields as a pattern item: the pattern it belongs
     * to, the mask id (its 1-based place in the pattern), its image, the shape as JSON, a
     * thumbnail and the default colour group.
     */
    public static final class MaskRecord {
        private final String patternGuid;
        private final String maskId;
        private final String srcPath;
        private final String shapeJson;
        private final String thumbnailPath;
        private final String defaultColorGroup;

        public MaskRecord(String patternGuid, String maskId, String srcPath, String shapeJson,
                          String thumbnailPath, String defaultColorGroup) {
            this.patternGuid = patternGuid;
            this.maskId = maskId;
            this.srcPath = srcPath;
            this.shapeJson = shapeJson;
            this.thumbnailPath = thumbnailPath;
            this.defaultColorGroup = defaultColorGroup;
        }

        public String getSrcPath() {
            return srcPath;
        }

        public String getShapeJson() {
            return shapeJson;
        }

        /** The row as the MaskInfo table stores it. */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("PatternGUID", patternGuid);
            values.put("MaskID", maskId);
            values.put("Src", srcPath);
            values.put("Shape", shapeJson);
            values.put("Thumbnail", thumbnailPath);
            values.put("DefaultColorGroup", defaultColorGroup);
            return values;
        }
    }

    /**
     * The tattoo masks of the templates' patterns (MaskInfo), one {@link MaskRecord} a row. The table
     * is made and written in the live database when the union connection has it attached. Values go
     * in as query parameters.
     */
    public static final class MaskDao {
        static final String TABLE = "MaskInfo";
        private static final String[] COLUMNS = {"PatternGUID", "MaskID", "Src", "Shape", "Thumbnail", "DefaultColorGroup"};

        private MaskDao() {
        }

        static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE)
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT NOT NULL, MaskID TEXT, Src TEXT, Shape TEXT,"
                    + " Thumbnail TEXT, DefaultColorGroup TEXT)");
        }

        public static long insert(SQLiteDatabase db, MaskRecord mask) {
            createTable(db);
            return db.insert(YmkDatabase.queryString(db, TABLE), null, mask.toContentValues());
        }

        /** Removes the masks of the pattern. */
        public static void deleteByPatternId(SQLiteDatabase db, String patternGuid) {
            createTable(db);
            db.delete(YmkDatabase.queryString(db, TABLE), "PatternGUID=?", new String[]{patternGuid});
        }

        /** The masks of the pattern, in stored order; empty when it has none. */
        public static List<MaskRecord> getMasks(SQLiteDatabase db, String patternGuid) {
            createTable(db);
            List<MaskRecord> masks = new ArrayList<>();
            try (Cursor cursor = db.query(TABLE, COLUMNS, "PatternGUID=?", new String[]{patternGuid}, null, null, "_id ASC")) {
                while (cursor.moveToNext()) {
                    masks.add(new MaskRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5)));
                }
            }
            return masks;
        }
    }
}
