package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;
import com.pf.ymk.template.LookTemplate;
import com.pf.ymk.template.PatternInfo;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * The pattern rows of the templates (PatternInfo): one {@link LookTemplate} a row, by its GUID.
 * A row whose IsDeleted is 1 is soft-deleted; the lookups that do not ignore deletion skip it.
 * Values go in as query parameters. The table is made and written in the live database when the
 * union connection has it attached, so what is stored lasts.
 */
public final class PatternInfoDao {
    static final String TABLE = "PatternInfo";
    private static final String COLUMNS_SQL = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT NOT NULL, Category TEXT, Name TEXT, Thumbnail TEXT,"
            + " Source TEXT, MakeupMode TEXT, Version REAL, Downloaded INTEGER, SkuGUID TEXT, Configuration TEXT,"
            + " DefaultColor TEXT, DefaultColorGUID TEXT, TextureSupportedMode TEXT, HiddenInRoom TEXT,"
            + " IsDefault INTEGER, Position INTEGER, Premium INTEGER, IsDeleted INTEGER DEFAULT 0)";
    private static final String[] COLUMNS = {"GUID", "Category", "Name", "Thumbnail", "Source", "MakeupMode",
            "Version", "Downloaded", "SkuGUID", "Configuration", "DefaultColor", "DefaultColorGUID",
            "TextureSupportedMode", "HiddenInRoom", "IsDefault", "Position", "Premium"};

    private PatternInfoDao() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE) + COLUMNS_SQL);
        db.execSQL("CREATE INDEX IF NOT EXISTS " + YmkDatabase.queryString(db, "PatternInfo_GUID") + " ON " + TABLE + " (GUID)");
    }

    /** Stores the pattern, replacing a row of the same GUID. */
    public static long insert(SQLiteDatabase db, LookTemplate pattern) {
        createTable(db);
        db.delete(YmkDatabase.queryString(db, TABLE), "GUID=?", new String[]{pattern.getGuid()});
        ContentValues values = pattern.toContentValues();
        values.put("IsDeleted", 0);
        return db.insert(YmkDatabase.queryString(db, TABLE), null, values);
    }

    /** Whether a row of the GUID is there, deleted or not. */
    public static boolean exists(SQLiteDatabase db, String guid) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"GUID"}, "GUID=?", new String[]{guid}, null, null, null, "1")) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.e("PatternInfoDao", "exists " + guid, e);
            return false;
        }
    }

    /**
     * The source (SourceType name) of the pattern, or null when there is no row; with
     * ignoreDeleted false a soft-deleted row counts as none.
     */
    public static String getSourceType(SQLiteDatabase db, String guid, boolean ignoreDeleted) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"Source"}, ignoreDeleted ? "GUID=?" : "GUID=? AND IsDeleted=0",
                new String[]{guid}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            Log.e("PatternInfoDao", "getSourceType " + guid, e);
            return null;
        }
    }

    /** The pattern of the GUID, or null. */
    public static PatternInfo getById(SQLiteDatabase db, String guid) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, COLUMNS, "GUID=?", new String[]{guid}, null, null, null, "1")) {
            return cursor.moveToFirst() ? read(cursor) : null;
        } catch (Exception e) {
            Log.e("PatternInfoDao", "getById " + guid, e);
            return null;
        }
    }

    /** Takes the soft-deletion off the pattern's row; false when there is no row of the GUID. */
    public static boolean unmarkDeleted(SQLiteDatabase db, String guid) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 0);
        return db.update(YmkDatabase.queryString(db, TABLE), values, "GUID=?", new String[]{guid}) > 0;
    }

    /** Every pattern that is not soft-deleted, in stored order. */
    public static List<PatternInfo> queryAll(SQLiteDatabase db) {
        createTable(db);
        List<PatternInfo> patterns = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, COLUMNS, "IsDeleted=0", null, null, null, "_id ASC")) {
            while (cursor.moveToNext()) {
                patterns.add(read(cursor));
            }
        } catch (Exception e) {
            Log.e("PatternInfoDao", "queryAll", e);
        }
        return patterns;
    }

    /**
     * The patterns that effects name (their GUID in an effect's ExtraData): these cannot be
     * removed. Empty when there are none or the query fails.
     */
    public static List<String> getNotRemovablePatternIds(SQLiteDatabase db) {
        createTable(db);
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT PatternInfo.GUID FROM " + YmkDatabase.queryString(db, TABLE)
                + " AS PatternInfo, " + YmkDatabase.queryString(db, "EffectInfo")
                + " AS EffectInfo WHERE EffectInfo.ExtraData LIKE '%' || PatternInfo.GUID || '%'", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e("PatternInfoDao", "getNotRemovablePatternIds", e);
        }
        return ids;
    }

    /** The SKUs of the patterns of the GUIDs, each once. Empty when the query fails. */
    public static List<String> getSkuIds(SQLiteDatabase db, List<String> guids) {
        createTable(db);
        List<String> skuIds = new ArrayList<>();
        if (guids.isEmpty()) {
            return skuIds;
        }
        StringBuilder in = new StringBuilder("?");
        for (int i = 1; i < guids.size(); i++) {
            in.append(",?");
        }
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT SkuGUID FROM " + YmkDatabase.queryString(db, TABLE)
                + " WHERE GUID IN (" + in + ")", guids.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                skuIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e("PatternInfoDao", "getSkuIds", e);
        }
        return skuIds;
    }

    private static PatternInfo read(Cursor cursor) {
        return new PatternInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getFloat(6), cursor.getInt(7) != 0,
                cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                cursor.getString(12), cursor.getString(13), cursor.getInt(14) != 0, cursor.getInt(15),
                cursor.getInt(16) != 0);
    }
}
