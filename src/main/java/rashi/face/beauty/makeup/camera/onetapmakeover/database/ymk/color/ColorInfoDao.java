/*
 * Stores template colours in ColorInfo and reads them back as ColorEntry objects by colour set.
 * Each method first creates the table and its Set_GUID index if absent. Inserts take the row from
 * TemplateItem.toContentValues, lookups filter on Set_GUID and sort by _id, and deletes take
 * several set guids at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;
import com.pf.ymk.template.TemplateItem;
import com.pf.ymk.template.ColorEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

/**
 * The colour rows of the templates, by the colour set (Set_GUID) they belong to, in the order they
 * were stored. PaletteInfoDao joins its palettes to them on PaletteInfo.ColorSetGUID = ColorInfo.Set_GUID.
 */
public final class ColorInfoDao {
    static final String TABLE = "ColorInfo";
    /**
     * _id is AUTOINCREMENT, so it grows with each insert and sorting by it replays insertion
     * order.
     */
    private static final String COLUMNS_SQL = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Set_GUID TEXT NOT NULL, Category TEXT, Color TEXT,"
            + " Intensity TEXT, Source TEXT, ColorData TEXT, GUID TEXT, Ext1 TEXT)";
    private static final String[] COLUMNS = {"Set_GUID", "Category", "Color", "Intensity", "Source", "ColorData",
            "GUID", "Ext1"};

    private ColorInfoDao() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + YmkDatabase.queryString(db, TABLE) + COLUMNS_SQL);
        // The index on Set_GUID serves the Set_GUID filters of findColors and deleteBySetIds.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + YmkDatabase.queryString(db, "ColorInfo_Set_GUID") + " ON " + TABLE + " (Set_GUID)");
    }

    /** Stores a colour of a set. */
    public static long insert(SQLiteDatabase db, TemplateItem color) {
        createTable(db);
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return db.insert(YmkDatabase.queryString(db, TABLE), null, color.toContentValues());
    }

    /** The colours of the set, in stored order; empty when it has none. */
    public static List<ColorEntry> findColors(SQLiteDatabase db, String colorSetGuid) {
        createTable(db);
        List<ColorEntry> colors = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, COLUMNS, "Set_GUID=?", new String[]{colorSetGuid}, null, null,
                "_id ASC")) {
            while (cursor.moveToNext()) {
                // Cursor indexes follow COLUMNS, from 0 for Set_GUID to 7 for Ext1, and go to
                // ColorEntry in that order.
                colors.add(new ColorEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7)));
            }
        } catch (Exception e) {
            // A failure is logged rather than thrown; the colours read before it stay in the
            // returned list.
            Log.e("ColorInfoDao", "findColors " + colorSetGuid, e);
        }
        return colors;
    }

    /** Removes the colours of the sets. */
    public static void deleteBySetIds(SQLiteDatabase db, Collection<String> colorSetGuids) {
        createTable(db);
        // An empty collection deletes nothing, though the table is still created above.
        if (colorSetGuids.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        // Builds one placeholder per guid, so three guids give "?,?,?", bound in the collection's
        // iteration order by toArray.
        for (int i = 0; i < colorSetGuids.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        db.delete(YmkDatabase.queryString(db, TABLE), "Set_GUID IN (" + in + ")", colorSetGuids.toArray(new String[0]));
    }
}
