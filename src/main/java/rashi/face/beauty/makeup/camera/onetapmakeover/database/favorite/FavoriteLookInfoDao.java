/*
 * Reads and writes the FavoriteLook table, whose rows are written here with just a GUID and joined
 * to LookInfo on GUID to filter by support mode or by the ExtStr1 flag. Each static method works
 * on the caller's open SQLiteDatabase and closes any cursor it opens. insert calls exists and
 * deleteByGuid before adding a row, so re-favoriting a GUID gives it a fresh row and moves it to
 * the end of the ascending-_id order that getGuidsForModes returns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public class FavoriteLookInfoDao {
    /**
     * Returns the GUIDs of favorites whose LookInfo row matches any of the given modes. Any error,
     * including a query failure, is logged and yields an empty list instead of an exception.
     */
    public static Collection<String> getGuidsForModes(SQLiteDatabase db, Iterable<PanelDataCenter.SupportMode> supportModes) {
        Cursor cursor = null;
        Collection<String> list;
        try {
            String sql = "SELECT B.GUID FROM LookInfo A INNER JOIN FavoriteLook B ON A.GUID = B.GUID WHERE " + buildModeCondition(supportModes) + " ORDER BY B._id ASC";
            list = new ArrayList<String>();
            cursor = db.rawQuery(sql, new String[0]);
            // With no rows the empty list is returned. Otherwise the do-while reads the row that
            // moveToFirst positioned on before advancing.
            if (!CursorUtils.moveToFirst(cursor)) {
                return list;
            }
            do {
                list.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());
        } catch (Throwable t) {
            Log.e("FavoriteLookInfoDao", "", t);
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Joins one equality test per mode with OR, using each enum constant's name upper-cased. For
     * example, modes named one and two give A.SupportMode = 'ONE' OR A.SupportMode = 'TWO'.
     */
    private static StringBuilder buildModeCondition(Iterable<PanelDataCenter.SupportMode> supportModes) {
        StringBuilder sb = new StringBuilder();
        for (PanelDataCenter.SupportMode mode : supportModes) {
            // The separator goes before every term but the first, so the condition never starts or
            // ends with OR.
            if (sb.length() != 0) {
                sb.append(" OR ");
            }
            sb.append("A.SupportMode = '");
            sb.append(mode.name().toUpperCase());
            sb.append("'");
        }
        return sb;
    }

    /**
     * Wraps the GUID in a FavoriteLookInfo and returns insert's result, which is null when the
     * insert fails.
     */
    public static FavoriteLookInfo insertFavorite(SQLiteDatabase db, String lookGuid) {
        return insert(db, new FavoriteLookInfo.Builder(lookGuid).build());
    }

    public static FavoriteLookInfo insert(SQLiteDatabase db, FavoriteLookInfo favoriteLookInfo) {
        // An existing entry is removed first, so the look gets a new row id
        if (exists(db, favoriteLookInfo.getGuid())) {
            deleteByGuid(db, favoriteLookInfo.getGuid());
        }
        ContentValues cv = favoriteLookInfo.toContentValues();
        try {
            long id = db.insert(YmkDatabase.queryString(db, "FavoriteLook"), null, cv);
            // SQLiteDatabase.insert reports failure with a negative id rather than throwing. A
            // thrown error is instead logged and rethrown through Exceptions.propagate.
            if (id < 0) {
                Log.d("FavoriteLookInfoDao", "db.insert failed. id: " + id);
                return null;
            }
            return favoriteLookInfo;
        } catch (Throwable e) {
            Log.e("FavoriteLookInfoDao", "db.insert exception: " + e.getMessage());
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Returns true only when exactly one row was removed. With zero matches, or several rows for
     * the GUID (all of which are still deleted), it logs and returns false. insert ignores this
     * result.
     */
    public static boolean deleteByGuid(SQLiteDatabase db, String guid) {
        int rowsAffected = db.delete(YmkDatabase.queryString(db, "FavoriteLook"), "GUID = ?", new String[]{guid});
        if (rowsAffected == 1) {
            return true;
        }
        Log.d("FavoriteLookInfoDao", "[delete]  delete id: " + guid + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return false;
    }

    public static boolean exists(SQLiteDatabase db, String lookGuid) {
        Cursor cursor = null;
        try {
            // Checks the table alone, without a join to LookInfo. An error returns false, which
            // makes insert skip the delete.
            cursor = db.query("FavoriteLook", new String[]{"GUID"}, "GUID=?", new String[]{lookGuid}, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e("FavoriteLookInfoDao", e.getMessage(), e);
            return false;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Unlike exists, the inner join requires a matching LookInfo row.
     */
    public static boolean isLookFavorited(SQLiteDatabase db, String lookGuid, boolean isBuiltInLook) {
        Cursor cursor = null;
        try {
            String sql = "SELECT B.GUID FROM LookInfo A INNER JOIN FavoriteLook B ON A.GUID = B.GUID WHERE B.GUID = ?";
            if (!isBuiltInLook) {
                // Under SQL comparison rules, a NULL ExtStr1 also fails this test.
                sql = sql + " AND A.ExtStr1 != 'true'";
            }
            cursor = db.rawQuery(sql, new String[]{lookGuid});
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e("FavoriteLookInfoDao", e.getMessage(), e);
            return false;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
