package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * The table that links each pattern to the palettes it can be worn with (PatternPaletteInfo):
 * one {@link PatternRecord} a row, with the intensities and the extra makeup settings of that
 * pair. Values go in as query parameters.
 */
public final class PanelRecordStore {

    static final String TABLE = "PatternPaletteInfo";

    private static final String[] COLUMNS = {"PatternGUID", "PaletteGUID", "PaletteColorIndex", "Source",
            "ColorCount", "ColorIntensities", "Radius", "HiddenIntensity", "extra"};

    private PanelRecordStore() {
    }

    /** Makes the table (in the live database when the union connection has it attached) if it is not there. */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PatternGUID TEXT NOT NULL, PaletteGUID TEXT, PaletteColorIndex TEXT,"
                + " Source TEXT, ColorCount INTEGER, ColorIntensities TEXT, Radius TEXT, HiddenIntensity TEXT, extra TEXT)");
    }

    // ---- writing ----

    public static long insert(SQLiteDatabase db, PatternRecord record) {
        createTable(db);
        return db.insert(YmkDatabase.queryString(db, TABLE), null, record.toContentValues());
    }

    /** Replaces the row of the record's pattern and palette. */
    public static int update(SQLiteDatabase db, PatternRecord record) {
        createTable(db);
        return db.update(YmkDatabase.queryString(db, TABLE), record.toContentValues(), "PatternGUID=? AND PaletteGUID=?",
                new String[]{record.getPatternGuid(), record.getPaletteGuid()});
    }

    public static void deleteByPaletteIds(SQLiteDatabase db, Collection<String> paletteGuids) {
        createTable(db);
        for (String paletteGuid : paletteGuids) {
            db.delete(YmkDatabase.queryString(db, TABLE), "PaletteGUID=?", new String[]{paletteGuid});
        }
    }

    // ---- records ----

    public static List<PatternRecord> queryAll(SQLiteDatabase db) {
        return queryRecords(db, null, null);
    }

    /** The records of a palette, of one source when it is given. */
    public static List<PatternRecord> queryRecords(SQLiteDatabase db, String paletteGuid, YMKPrimitiveData.SourceType source) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (paletteGuid != null) {
            where.append("PaletteGUID=?");
            args.add(paletteGuid);
        }
        if (source != null) {
            where.append(where.length() > 0 ? " AND " : "").append("Source=?");
            args.add(source.name());
        }
        return readRecords(db, where.length() > 0 ? where.toString() : null, args.toArray(new String[0]));
    }

    public static List<PatternRecord> findByPalette(SQLiteDatabase db, String paletteGuid) {
        return queryRecords(db, paletteGuid, null);
    }

    /** The record of the pattern and palette, or null. */
    public static PatternRecord findByPaletteAndPattern(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        List<PatternRecord> records = readRecords(db, "PatternGUID=? AND PaletteGUID=?",
                new String[]{patternGuid, paletteGuid});
        return records.isEmpty() ? null : records.get(0);
    }

    /** The extra makeup settings of the pattern and palette; {@link PatternRecord#EMPTY} when there are none. */
    public static PatternRecord.MakeupParams getParams(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        return readParams(db, patternGuid, paletteGuid);
    }

    public static PatternRecord.MakeupParams queryEditParams(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        return readParams(db, patternGuid, paletteGuid);
    }

    public static String getColorIntensities(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        return readColumn(db, "ColorIntensities", patternGuid, paletteGuid);
    }

    /** The shine intensities (the "Radius" column) of the pattern and palette. */
    public static String getRadius(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        return readColumn(db, "Radius", patternGuid, paletteGuid);
    }

    // ---- guids ----

    /** The patterns of a palette, of one source when it is given. */
    public static List<String> getPatternGuids(SQLiteDatabase db, String paletteGuid, YMKPrimitiveData.SourceType source) {
        List<String> guids = new ArrayList<>();
        for (PatternRecord record : queryRecords(db, paletteGuid, source)) {
            guids.add(record.getPatternGuid());
        }
        return guids;
    }

    /**
     * The patterns of a palette (of one source when it is given), keeping, when modes are given, only
     * those whose PatternInfo texture mode is one of them. The sku item and pattern type are not
     * columns of these tables, so they do not narrow the result.
     */
    public static List<String> getPatternKeys(SQLiteDatabase db, String paletteGuid, String skuItemGuid,
            YMKPrimitiveData.SourceType source, YMKPrimitiveData.PatternType type,
            Collection<YMKPrimitiveData.TextureSupportedMode> modes) {
        List<String> keys = new ArrayList<>();
        for (String patternGuid : getPatternGuids(db, paletteGuid, source)) {
            if (modes == null || hasTextureMode(db, patternGuid, modes)) {
                keys.add(patternGuid);
            }
        }
        return keys;
    }

    private static boolean hasTextureMode(SQLiteDatabase db, String patternGuid,
            Collection<YMKPrimitiveData.TextureSupportedMode> modes) {
        try (Cursor cursor = db.query(PatternInfoDao.TABLE, new String[]{"TextureSupportedMode"}, "GUID=?",
                new String[]{patternGuid}, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            for (YMKPrimitiveData.TextureSupportedMode mode : modes) {
                if (mode.getValue().equalsIgnoreCase(cursor.getString(0))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static List<String> queryPatternGuids(SQLiteDatabase db, String paletteGuid, YMKPrimitiveData.SourceType source) {
        return getPatternGuids(db, paletteGuid, source);
    }

    /** The palettes of a pattern, of one source when it is given. */
    public static List<String> getPaletteGuids(SQLiteDatabase db, String patternGuid, YMKPrimitiveData.SourceType source) {
        String where = source != null ? "PatternGUID=? AND Source=?" : "PatternGUID=?";
        String[] args = source != null ? new String[]{patternGuid, source.name()} : new String[]{patternGuid};
        List<String> guids = new ArrayList<>();
        for (PatternRecord record : readRecords(db, where, args)) {
            guids.add(record.getPaletteGuid());
        }
        return guids;
    }

    /** The palettes linked to any of the patterns, each once. */
    public static List<String> getPaletteIds(SQLiteDatabase db, Collection<String> patternGuids) {
        Set<String> result = new LinkedHashSet<>();
        for (String patternGuid : patternGuids) {
            result.addAll(getPaletteGuids(db, patternGuid, null));
        }
        return new ArrayList<>(result);
    }

    /** The patterns linked to any of the palettes, each once. */
    public static List<String> getPatternIds(SQLiteDatabase db, Collection<String> paletteGuids) {
        Set<String> result = new LinkedHashSet<>();
        for (String paletteGuid : paletteGuids) {
            result.addAll(getPatternGuids(db, paletteGuid, null));
        }
        return new ArrayList<>(result);
    }

    /**
     * A palette of the pattern with that many colours; with no pattern, any palette with that many
     * colours. Null when there is none.
     */
    public static String findRecordId(SQLiteDatabase db, String patternGuid, int colorCount) {
        List<PatternRecord> records = patternGuid != null
                ? readRecords(db, "PatternGUID=? AND ColorCount=?", new String[]{patternGuid, String.valueOf(colorCount)})
                : readRecords(db, "ColorCount=?", new String[]{String.valueOf(colorCount)});
        return records.isEmpty() ? null : records.get(0).getPaletteGuid();
    }

    // ---- reading ----

    private static PatternRecord.MakeupParams readParams(SQLiteDatabase db, String patternGuid, String paletteGuid) {
        return PatternRecord.fromJson(readColumn(db, "extra", patternGuid, paletteGuid));
    }

    private static String readColumn(SQLiteDatabase db, String column, String patternGuid, String paletteGuid) {
        try (Cursor cursor = db.query(TABLE, new String[]{column}, "PatternGUID=? AND PaletteGUID=?",
                new String[]{patternGuid, paletteGuid}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static List<PatternRecord> readRecords(SQLiteDatabase db, String where, String[] args) {
        try (Cursor cursor = db.query(TABLE, COLUMNS, where, args, null, null, "rowid")) {
            if (cursor.getCount() == 0) {
                return Collections.emptyList();
            }
            List<PatternRecord> records = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                records.add(new PatternRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), PatternRecord.fromJson(cursor.getString(8))));
            }
            return records;
        }
    }
}
