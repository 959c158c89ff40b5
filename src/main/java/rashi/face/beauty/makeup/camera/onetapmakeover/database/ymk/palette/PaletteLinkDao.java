package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.PaletteInfo.PaletteStyleRecord;

/**
 * The links of palettes to the styles they are drawn with (PaletteStyleInfo: palette_guid,
 * style_guid, and the style's inner ratio, feather strength and shine intensity for the palette),
 * which PaletteInfoDao.getLipstickGuids joins on. The table is made and written in the live
 * database when the union connection has it attached. Values go in as query parameters.
 */
public final class PaletteLinkDao {
    static final String TABLE = "PaletteStyleInfo";

    private PaletteLinkDao() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, palette_guid TEXT NOT NULL, style_guid TEXT,"
                + " inner_ratio INTEGER, feather_strength INTEGER, shine_intensity INTEGER)");
    }

    public static long insert(SQLiteDatabase db, PaletteStyleRecord link) {
        createTable(db);
        return db.insert(YmkDatabase.queryString(db, TABLE), null, link.toContentValues());
    }

    /** The first style link of the palette, or null when it has none. */
    public static PaletteStyleRecord findRecord(SQLiteDatabase db, String paletteGuid) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"palette_guid", "style_guid", "inner_ratio", "feather_strength", "shine_intensity"},
                "palette_guid=?", new String[]{paletteGuid}, null, null, "_id ASC", "1")) {
            return cursor.moveToFirst() ? new PaletteStyleRecord(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getInt(4)) : null;
        }
    }

    /** Removes the links of the palettes. */
    public static void deleteByPaletteIds(SQLiteDatabase db, Collection<String> paletteGuids) {
        createTable(db);
        for (String paletteGuid : paletteGuids) {
            db.delete(YmkDatabase.queryString(db, TABLE), "palette_guid=?", new String[]{paletteGuid});
        }
    }
}
