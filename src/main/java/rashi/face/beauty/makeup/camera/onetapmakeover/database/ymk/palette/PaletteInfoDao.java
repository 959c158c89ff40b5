/*
 * Reads and writes palette rows in the PaletteInfo table through static methods that each take an
 * open SQLiteDatabase. Lookups return palette GUIDs, color-set GUIDs, SKU GUIDs or full
 * PaletteMetadata. They filter by category (stored in Ext1), source, color count, SKU or tags
 * (Ext3), or by joins with color, pattern, style and effect tables. Many of them skip rows whose
 * Ext4 column holds the string 'true', the soft-delete flag written by markDeleted. insert
 * replaces an existing row and adds its pattern records, and deletion also clears linked rows in
 * other stores. Read failures are logged and become null, 0, false or an empty list rather than
 * exceptions.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.common.collect.Lists;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Exceptions;
import com.pf.ymk.template.Contract;
import com.pf.ymk.template.PaletteItem;
import com.pf.ymk.template.PaletteMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecordDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;

/**
 * Holds no state and begins no transactions; every method works only on the database handle passed
 * in.
 */
public class PaletteInfoDao {


    /**
     * Builds metadata from the row the cursor is on, so the cursor must already be positioned on a
     * row and contain every column named here. isNew is stored as an integer, and any value above
     * 0 reads as true.
     */
    private static PaletteMetadata readPaletteInfo(Cursor cursor){
        return new PaletteMetadata(
                cursor.getString(cursor.getColumnIndex("GUID")),
                cursor.getString(cursor.getColumnIndex("ColorSetGUID")),
                cursor.getInt(cursor.getColumnIndex("ColorCount")),
                cursor.getString(cursor.getColumnIndex("Name")),
                cursor.getString(cursor.getColumnIndex("Thumbnail")),
                cursor.getString(cursor.getColumnIndex("Source")),
                cursor.getFloat(cursor.getColumnIndex("Version")),
                cursor.getInt(cursor.getColumnIndex("PaletteOrder")),
                cursor.getInt(cursor.getColumnIndex("isNew")) > 0,
                cursor.getString(cursor.getColumnIndex("SkuGUID")),
                cursor.getString(cursor.getColumnIndex("Ext1")),
                cursor.getString(cursor.getColumnIndex("Ext2")),
                cursor.getString(cursor.getColumnIndex("Ext3"))
        );
    }

    /**
     * Gives the largest ColorCount among non-deleted palettes of one category and source, or 0 if
     * the query throws.
     */
    public static int getMaxColorCount(SQLiteDatabase db, String category, String source) {
        Cursor cursor = null;
        try {
            String sql = "SELECT MAX(ColorCount) FROM PaletteInfo WHERE Ext1 = ? AND Source = ? AND Ext4 != 'true'";
            cursor = CursorUtils.toFirst(db.rawQuery(sql, new String[]{category, source}));
            // The query selects a single aggregate column, so index 0 is the MAX value.
            return cursor.getInt(0);
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
            return 0;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Looks up one palette by its GUID, deleted-flagged rows included, and returns null when
     * nothing matches or the query fails.
     */
    public static PaletteMetadata getById(SQLiteDatabase db, String id) {
        Cursor cursor = null;
        try {
            cursor = db.query("PaletteInfo", Contract.Palette.projection(), "GUID=?", new String[]{id}, null, null, null, DatabaseHub.valueOne);
            // A miss is logged at info level and returns null rather than throwing, so callers
            // must null-check.
            if (!CursorUtils.hasFirst(cursor)) {
                Log.i("PaletteInfoDao", "getById: Failed to query, GUID: " + id);
                return null;
            }
            return PaletteInfoDao.readPaletteInfo(cursor);
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getById, id: " + id, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Like getById, but keyed on the color-set GUID; only the first matching row is read, even if
     * several palettes share the set.
     */
    public static PaletteMetadata getByColorSetId(SQLiteDatabase db, String colorSetGuid) {
        Cursor cursor = null;
        try {
            cursor = db.query("PaletteInfo", Contract.Palette.projection(), "ColorSetGUID=?", new String[]{colorSetGuid}, null, null, null, DatabaseHub.valueOne);
            if (!CursorUtils.hasFirst(cursor)) {
                return null;
            }
            return PaletteInfoDao.readPaletteInfo(cursor);
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getByColorSetId, colorSetGuid: " + colorSetGuid, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Maps palette GUIDs to their color-set GUIDs, one entry per matching row, with unknown GUIDs
     * simply absent. The empty result on a miss or failure is an immutable list, while a hit
     * returns a mutable ArrayList.
     */
    public static List<String> getColorSetIds(SQLiteDatabase db, List<String> ids) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ColorSetGUID FROM "
                    + YmkDatabase.queryString(db, "PaletteInfo")
                    + " WHERE GUID IN (" + CursorUtils.toInClause(ids) + ")", null);
            if (!CursorUtils.hasFirst(cursor)) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<String>();
            // The loop reads the current row before advancing, so it relies on hasFirst having
            // left the cursor on the first row.
            do {
                result.add(cursor.getString(cursor.getColumnIndex("ColorSetGUID")));
            } while (cursor.moveToNext());
            return result;
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getColorSetIds", t);
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Finds a palette GUID linked both to the given pattern, through PatternPaletteInfo, and to a
     * color set containing the given color code. Returns null when there is no match or on
     * failure.
     */
    public static String getIdByPatternIdAndColorCode(SQLiteDatabase db, String patternId, String colorCode) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = "PatternGUID=? AND Color=?";
            String[] selectionArgs = new String[]{patternId, colorCode};
            String limit = DatabaseHub.valueOne;

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            // DISTINCT collapses the duplicate rows the joins produce when one palette has several
            // colors or pattern links.
            builder.setDistinct(true);
            builder.setTables("PaletteInfo LEFT JOIN PatternPaletteInfo ON PaletteInfo.GUID = PatternPaletteInfo.PaletteGUID LEFT JOIN ColorInfo ON ColorInfo.Set_GUID = PaletteInfo.ColorSetGUID");
            cursor = builder.query(db, projection, selection, selectionArgs, null, null, null, limit);

            if (!CursorUtils.hasFirst(cursor)) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("GUID"));
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getIdByPatternIdAndColorCode", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Same idea as the pattern lookup, but matches on PatternType and joins only ColorInfo, so no
     * pattern link is needed.
     */
    public static String getIdByTypeAndColorCode(SQLiteDatabase db, String patternType, String colorCode) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = "PatternType=? AND Color=?";
            String[] selectionArgs = new String[]{patternType, colorCode};
            String limit = DatabaseHub.valueOne;

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setDistinct(true);
            builder.setTables("PaletteInfo LEFT JOIN ColorInfo ON PaletteInfo.ColorSetGUID = ColorInfo.Set_GUID");
            cursor = builder.query(db, projection, selection, selectionArgs, null, null, null, limit);

            if (!CursorUtils.hasFirst(cursor)) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("GUID"));
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getIdByTypeAndColorCode", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Collects distinct GUIDs of non-deleted palettes from one source. On failure it returns
     * whatever was gathered before the error, possibly an empty list.
     */
    public static Collection<String> getGuidsBySource(SQLiteDatabase db, String source) {
        Collection<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = "Source=? AND Ext4!='true'";
            String[] selectionArgs = new String[]{source};

            cursor = db.query(true, "PaletteInfo", projection, selection, selectionArgs, null, null, null, null);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Asks queryGuids for at most one row; the loop returns the first element if there is one,
     * otherwise the method falls through to null.
     */
    public static String getFirstGuid(SQLiteDatabase db, String category, String source, int colorCount) {
        List<String> guids = PaletteInfoDao.queryGuids(db, category, source, colorCount, 1);
        for (String guid : guids) {
            return guid;
        }
        return null;
    }

    /**
     * A limit of 0 tells queryGuids to apply no LIMIT, so every match is returned.
     */
    public static List<String> getGuids(SQLiteDatabase db, String category, String source, int colorCount) {
        return PaletteInfoDao.queryGuids(db, category, source, colorCount, 0);
    }

    /**
     * Returns GUIDs of non-deleted palettes matching category, source and color count, ordered by
     * _id (insertion order). A positive limit caps the count.
     */
    public static List<String> queryGuids(SQLiteDatabase db, String category, String source, int colorCount, int limit) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = "Ext1=? AND Source=? AND ColorCount=? AND Ext4!='true'";
            String[] selectionArgs = new String[]{category, source, String.valueOf(colorCount)};
            String groupBY = null;
            String having = null;
            String orderBy = "_id";
            // Any limit of 0 or below becomes a null LIMIT, for example limit 1 yields "1" and
            // limit 0 yields no limit.
            String limit_s = limit > 0 ? String.valueOf(limit) : null;

            cursor = db.query("PaletteInfo", projection, selection, selectionArgs, groupBY, having, orderBy, limit_s);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Lists palette GUIDs whose text appears anywhere inside some effect's ExtraData, regardless
     * of the Ext4 flag.
     */
    public static List<String> getGuidsReferencedByEffects(SQLiteDatabase db) {
        String paletteInfoTable = YmkDatabase.queryString(db, "PaletteInfo");
        String effectInfoTable = YmkDatabase.queryString(db, "EffectInfo");
        String sql = "SELECT PaletteInfo.GUID FROM "
                + paletteInfoTable + ", " + effectInfoTable
                + " WHERE EffectInfo.ExtraData LIKE '%' || PaletteInfo.GUID || '%'";
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns distinct non-deleted palette GUIDs for one SKU, optionally limited to palettes whose
     * Ext3 equals any of the given tags.
     */
    public static List<String> getGuidsBySkuAndTags(SQLiteDatabase db, String skuGuid, List<String> tags) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            List<String> paramsBuilder = new ArrayList<String>();
            String selection = "SkuGUID=? AND Ext4!='true'";
            paramsBuilder.add(skuGuid);

            // With tags ["a","b"] the selection grows to "SkuGUID=? AND Ext4!='true' AND (Ext3 = ?
            // OR Ext3 = ?)" with arguments [sku, "a", "b"]. With an empty list only the SKU filter
            // remains.
            if (!tags.isEmpty()) {
                selection += " AND (";
            }
            for (int i = 0; i < tags.size(); i++) {
                selection += "Ext3 = ?";
                if (i < tags.size() - 1) {
                    selection += " OR ";
                }
                paramsBuilder.add(tags.get(i));
            }
            if (!tags.isEmpty()) {
                selection += ")";
            }
            String[] selectionArgs = paramsBuilder.toArray(new String[paramsBuilder.size()]);

            cursor = db.query(true, "PaletteInfo", projection, selection, selectionArgs, null, null, null, null);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Single-SKU convenience form of the list overload below.
     */
    public static List<String> getGuidsBySkuIds(SQLiteDatabase db, String id) {
        return PaletteInfoDao.getGuidsBySkuIds(db, Collections.singletonList(id));
    }

    /**
     * Returns the GUIDs of every palette whose SkuGUID is in the list, deleted-flagged rows
     * included, with an immutable empty list on a miss or failure.
     */
    public static List<String> getGuidsBySkuIds(SQLiteDatabase db, List<String> ids) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT GUID FROM "
                    + YmkDatabase.queryString(db, "PaletteInfo")
                    + " WHERE SkuGUID IN (" + CursorUtils.toInClause(ids) + ")", null);
            if (!CursorUtils.hasFirst(cursor)) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<String>();
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
            return result;
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getIdsBySkuId", t);
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Builds the list of palettes offered for a category and color count. Only certain sources are
     * admitted, palettes whose color set is used by an effect are hidden, and palettes are
     * de-duplicated by color.
     */
    public static List<String> getPaletteGuids(SQLiteDatabase db, String category, int colorCount, boolean isPremiumUser) {
        List<String> sources = Lists.newArrayList();
        sources.add("='DEFAULT'");

        // Downloaded palettes are never offered for the face_contour_pattern category.
        if (!category.equals("face_contour_pattern")) {
            sources.add("='DOWNLOAD'");
        }

        if (isPremiumUser) {
            sources.add("='MAKEUP_COLLECTION'");
            sources.add("='MAKEUP_PREMIUM'");
        }

        // One source needs no parentheses. For a non-premium user in category
        // "face_contour_pattern" this yields " AND PaletteInfo.Source='DEFAULT'". Otherwise the
        // result is, for example, " AND (PaletteInfo.Source='DEFAULT' OR
        // PaletteInfo.Source='DOWNLOAD')".
        StringBuilder sourceBuilder = new StringBuilder(sources.size() == 1 ? " AND " : " AND (");
        for (String s : sources) {
            sourceBuilder.append("PaletteInfo.Source");
            sourceBuilder.append(s);
            // indexOf finds the element's own position because every entry in sources is distinct,
            // so " OR " goes between entries and never after the last.
            if (sources.indexOf(s) < sources.size() - 1) {
                sourceBuilder.append(" OR ");
            }
        }
        if (sources.size() > 1) {
            sourceBuilder.append(")");
        }

        // GROUP BY ColorInfo.Color returns one row per color, so palettes sharing a color collapse
        // into one entry. Groups are ordered by their best source rank (DEFAULT 1, DOWNLOAD 2,
        // others 3) and then by _id.
        String selection = "SELECT DISTINCT PaletteInfo.GUID FROM PaletteInfo "
                + "INNER JOIN ColorInfo ON PaletteInfo.ColorSetGUID = ColorInfo.Set_GUID "
                + "WHERE PaletteInfo.Ext1=? AND PaletteInfo.ColorCount=? AND PaletteInfo.Ext4!='true'"
                + sourceBuilder.toString()
                + " AND NOT EXISTS(SELECT PaletteInfo.ColorSetGUID FROM EffectInfo WHERE EffectInfo.ColorSetGUID = PaletteInfo.ColorSetGUID)"//Don't display palette that has effects
                + " AND PaletteInfo.GUID != ''"

                + " GROUP BY ColorInfo.Color"
                + " ORDER BY MIN(CASE PaletteInfo.Source WHEN 'DEFAULT' THEN 1 WHEN 'DOWNLOAD' THEN 2 ELSE 3 END), PaletteInfo._id ASC";

        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try{
            // colorCount is bound as text, matching the placeholder after PaletteInfo.ColorCount.
            cursor = db.rawQuery(selection, new String[]{category, String.valueOf(colorCount)});
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }

            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns distinct color-set GUIDs of non-deleted palettes for a category, source and color
     * count, ordered by _id.
     */
    public static List<String> getColorSetGuids(SQLiteDatabase db, String category, String source, int colorCount) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"ColorSetGUID"};
            String selection = "Ext1=? AND Source=? AND ColorCount=? AND Ext4!='true'";
            String[] selectionArgs = new String[]{category, source, String.valueOf(colorCount)};
            String groupBY = null;
            String having = null;
            String orderBy = "_id";
            String limit = null;

            cursor = db.query(true, "PaletteInfo", projection, selection, selectionArgs, groupBY, having, orderBy, limit);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("ColorSetGUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns the distinct SkuGUID values of the given palettes, with an immutable empty list on a
     * miss or failure.
     */
    public static List<String> getSkuIds(SQLiteDatabase db, List<String> ids) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT SkuGUID FROM "
                    + YmkDatabase.queryString(db, "PaletteInfo")
                    + " WHERE GUID IN (" + CursorUtils.toInClause(ids) + ")", null);
            if (!CursorUtils.hasFirst(cursor)) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<String>();
            do {
                result.add(cursor.getString(cursor.getColumnIndex("SkuGUID")));
            } while (cursor.moveToNext());
            return result;
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "getSkuIds", t);
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Falls back to the literal "Perfect" when the palette has no row; with several SKUs, the
     * first row returned wins.
     */
    public static String getSkuIdOrDefault(SQLiteDatabase db, String id) {
        List<String> skuIds = PaletteInfoDao.getSkuIds(db, Collections.singletonList(id));
        return skuIds.isEmpty() ? "Perfect" : skuIds.get(0);
    }

    /**
     * The inverse of the usual filter: lists distinct GUIDs of every palette whose Ext4 is 'true'.
     */
    public static List<String> getGuidsMarkedDeleted(SQLiteDatabase db) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = "Ext4='true'";

            cursor = db.query(true, "PaletteInfo", projection, selection, null, null, null, null, null);
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }
            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Soft delete: the row stays, and queries that filter on Ext4 stop returning it.
     */
    public static boolean markDeleted(SQLiteDatabase db, String id) {
        return setDeletedFlag(db, id, true);
    }

    /**
     * Clears the soft-delete flag by writing the string "false".
     */
    public static boolean unmarkDeleted(SQLiteDatabase db, String id) {
        return setDeletedFlag(db, id, false);
    }

    /**
     * Writes "true" or "false" into Ext4 for the given GUID. Returns true if at least one row
     * changed and false when none matched or the update threw.
     */
    private static boolean setDeletedFlag(SQLiteDatabase db, String id, boolean set) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("Ext4", Boolean.toString(set));

            String[] whereArgs = new String[]{id};
            int numUpdated = db.update(YmkDatabase.queryString(db, "PaletteInfo"), cv, "GUID = ?", whereArgs);

            return numUpdated > 0;
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
            return false;
        }
    }

    /**
     * True only for a palette that exists and is not flagged deleted.
     */
    public static boolean existsNotDeleted(SQLiteDatabase db, String id) {
        return PaletteInfoDao.queryExists(db, id, false);
    }

    /**
     * True for any row with this GUID, soft-deleted ones included.
     */
    public static boolean exists(SQLiteDatabase db, String id) {
        return PaletteInfoDao.queryExists(db, id, true);
    }

    // ignoreDeleted: also match rows whose Ext4 deletion flag is set
    private static boolean queryExists(SQLiteDatabase db, String id, boolean ignoreDeleted) {
        // The result is simply whether the query produced a first row, and an exception falls
        // through to false.
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"GUID"};
            String selection = ignoreDeleted ? "GUID=?" : "GUID=? AND Ext4!='true'";

            cursor = db.query("PaletteInfo", projection, selection, new String[]{id}, null, null, null, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Returns the Source of one palette, or null when it is missing, flagged deleted (unless
     * ignoreDeleted), or the query fails.
     */
    public static String getSource(SQLiteDatabase db, String id, boolean ignoreDeleted) {
        Cursor cursor = null;
        try {
            cursor = db.query("PaletteInfo", new String[]{"Source"}, ignoreDeleted ? "GUID=?" : "GUID=? AND Ext4!='true'", new String[]{id}, null, null, null, null);
            if (!CursorUtils.hasFirst(cursor)) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("Source"));
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Stores a palette and its pattern records, replacing any existing row with the same GUID.
     * Returns the palette passed in on success, or null when the row insert is rejected.
     */
    public static PaletteItem insert(SQLiteDatabase db, PaletteItem palette, List<PatternRecord> patterns) {
        // exists() also matches soft-deleted rows, so a re-insert replaces a flagged palette too.
        // keepEffects=true leaves that palette's pattern records in place while its row, links,
        // item records and color set are removed.
        if(PaletteInfoDao.exists(db, palette.getGuid())){
            PaletteInfoDao.deleteByIdOptionally(db, palette.getGuid(), true);
        }

        // The content values come entirely from the palette object, so its GUID must be the same
        // one checked above.
        ContentValues cv = palette.toContentValues();

        try{
            Log.v("PaletteInfoDao", "db.insert to PaletteInfo: " + cv);
            long rowId = db.insert(YmkDatabase.queryString(db, "PaletteInfo"), null, cv);
            // SQLiteDatabase.insert reports failure with -1. Returning here skips the pattern
            // inserts, so no pattern records are written for a palette row that was not stored.
            if(rowId < 0){
                Log.d("PaletteInfoDao", "db.insert failed. id: " + rowId);
                return null;
            }

            // Pattern records are added only after the palette row is stored.
            for (PatternRecord pattern : patterns) {
                PanelRecordStore.insert(db, pattern);
            }
        }catch (Throwable t){
            Log.e("PaletteInfoDao", "db.insert exception: " + t.getMessage());
            // Unlike the read methods, an insert error is rethrown to the caller after logging.
            throw Exceptions.propagate(t);
        }

        return palette;
    }

    /**
     * Full delete that also removes pattern records.
     */
    public static boolean deletePalettes(SQLiteDatabase db, List<String> ids){
        return deletePaletteIds(db, ids, false);
    }
    /**
     * Hard-deletes the given palettes and their dependent rows. Returns true when every step
     * finished without throwing, and false after logging otherwise.
     */
    public static boolean deletePaletteIds(SQLiteDatabase db, List<String> ids, boolean keepEffects) {
        try {
            // Color-set GUIDs must be read before the PaletteInfo rows are deleted, because that
            // lookup goes through those very rows.
            List<String> colorSetIds = PaletteInfoDao.getColorSetIds(db, ids);

            db.execSQL("DELETE FROM " + YmkDatabase.queryString(db, "PaletteInfo")
                    + " WHERE GUID IN (" + CursorUtils.toInClause(ids) + ")");
            PaletteLinkDao.deleteByPaletteIds(db, ids);
            ItemRecordDao.deleteByPaletteIds(db, ids);

            // When keepEffects is set, the pattern records for these palettes survive; insert
            // relies on this when replacing a palette.
            if (!keepEffects) {
                PanelRecordStore.deleteByPaletteIds(db, ids);
            }

            // The color rows go last, using the set GUIDs captured at the start.
            ColorInfoDao.deleteBySetIds(db, colorSetIds);
            return true;

        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "delete by ids", t);
        }
        return false;
    }

    /**
     * Single-GUID delete that also removes pattern records.
     */
    public static boolean deleteById(SQLiteDatabase db, String id) {
        return PaletteInfoDao.deletePaletteIds(db, Collections.singletonList(id), false);
    }

    /**
     * Single-GUID delete where the caller chooses whether pattern records are kept.
     */
    public static boolean deleteByIdOptionally(SQLiteDatabase db, String id, boolean keepEffects) {
        return PaletteInfoDao.deletePaletteIds(db, Collections.singletonList(id), keepEffects);
    }

    /**
     * Writes the given string into isNew for one GUID. It succeeds only when exactly one row
     * changed, so zero or several updated rows return false, and the several rows stay updated.
     */
    public static boolean updateIsNew(SQLiteDatabase db, String id, String isNew) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("isNew", isNew);

            String[] whereArgs = new String[]{id};
            int rowAffected = db.update(YmkDatabase.queryString(db, "PaletteInfo"), cv, "GUID = ?", whereArgs);

            if(rowAffected != 1){
                Log.d("PaletteInfoDao", "update id: " + id + "+ rowsAffected != 1, rowsAffected: " + rowAffected);
                return false;
            }
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
            return false;
        }
        return true;
    }

    /**
     * Lists lipstick palettes with exactly 2 colors linked to a style through PaletteStyleInfo,
     * filtered by the same source rules as getPaletteGuids.
     */
    public static List<String> getLipstickGuids(SQLiteDatabase db, String styleGuid, boolean isPremiumUser) {
        List<String> sources = Lists.newArrayList();
        sources.add("='DEFAULT'");
        sources.add("='DOWNLOAD'");
        if (isPremiumUser) {
            sources.add("='MAKEUP_COLLECTION'");
            sources.add("='MAKEUP_PREMIUM'");
        }

        // There are always at least two sources here, DEFAULT and DOWNLOAD, so the clause is
        // always wrapped in parentheses.
        StringBuilder sourceBuilder = new StringBuilder(" AND (");
        for (String s : sources) {
            sourceBuilder.append("PaletteInfo.Source");
            sourceBuilder.append(s);
            if (sources.indexOf(s) < sources.size() - 1) {
                sourceBuilder.append(" OR ");
            }
        }
        sourceBuilder.append(")");

        String sql = "SELECT DISTINCT PaletteInfo.GUID FROM PaletteInfo "
                + "INNER JOIN PaletteStyleInfo ON PaletteInfo.GUID = PaletteStyleInfo.palette_guid "
                + "WHERE PaletteInfo.Ext1=? AND PaletteInfo.ColorCount=? AND PaletteInfo.Ext4!='true'"
                + (sourceBuilder.toString()) + " AND PaletteStyleInfo.style_guid=?"
                + " AND PaletteInfo.GUID != ''"
                + " GROUP BY PaletteInfo.GUID"
                + " ORDER BY MIN(CASE PaletteInfo.Source WHEN 'DEFAULT' THEN 1 WHEN 'DOWNLOAD' THEN 2 ELSE 3 END), PaletteInfo._id ASC";

        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try{
            // The category is fixed to "lipstick" and the color count to 2; only the style GUID
            // comes from the caller.
            cursor = db.rawQuery(sql, new String[]{"lipstick", String.valueOf(2), styleGuid});
            if (!CursorUtils.hasFirst(cursor)) {
                return result;
            }

            do {
                result.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Tells whether any palette thumbnail path starts with the given folder name, deleted-flagged
     * rows included.
     */
    public static boolean isFolderReferred(SQLiteDatabase db, String folderName) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"Thumbnail"};
            String selection = "Thumbnail LIKE ?";
            // A trailing % makes this a prefix match. Under SQLite's LIKE rules, any % or _ in
            // folderName also acts as a wildcard, and ASCII letters match case-insensitively.
            String[] selectionArgs = new String[]{(folderName + "%")};
            cursor = db.query("PaletteInfo", projection, selection, selectionArgs, null,null,null, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable t) {
            Log.e("PaletteInfoDao", "isFolderBeingReferred", t);
            return false;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
