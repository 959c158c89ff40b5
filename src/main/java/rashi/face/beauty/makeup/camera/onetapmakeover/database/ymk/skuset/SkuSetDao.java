/*
 * Static access to the SkuSet table. Full-row reads go through querySkuSets, which turns each
 * cursor row into a SkuSet with cursorToSkuSet. The read methods catch every Throwable, log it and
 * return an immutable empty list or map, or false. replaceSkuSet returns null when the write
 * reports failure and rethrows any exception. resetIsDeletedFlags works with getDeletedSkuSetIds
 * to clear the IsDeleted flag on listed ids.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;

public class SkuSetDao
{
    private static final String TAG = "SkuSetDao";

    /**
     * Returns null when no row matches, including when the query failed inside querySkuSets. If
     * the id appears more than once, it logs that and returns the first row found.
     */
    public static SkuSet getById(SQLiteDatabase db,
                                 String skuSetId)
    {
        String whereClause = "SkuSetID=?";
        String[] whereArgs = {skuSetId};
        Collection<SkuSet> skuSets = querySkuSets(db, whereClause, whereArgs, null);
        // querySkuSets never returns null, so this check only catches an empty result.
        if (CollectionUtils.isEmpty(skuSets))
        {
            return null;
        }
        if (skuSets.size() != 1)
        {
            Log.d(TAG, "There are same sku set id in the db");
        }

        // Duplicates are tolerated; the first row wins.
        SkuSet result = null;
        for (SkuSet item : skuSets)
        {
            if (result == null)
            {
                result = item;
            }
        }
        return result;
    }

    /**
     * limit is passed into the SQL LIMIT clause as text, for example "10"; null means no limit.
     * The result may be the immutable empty list.
     */
    public static List<SkuSet> getByType(SQLiteDatabase db,
                                         String skuSetType,
                                         String limit)
    {
        String whereClause = "Type=?";
        String[] whereArgs = {skuSetType};

        return querySkuSets(db, whereClause, whereArgs, limit);
    }

    /**
     * The do-while reads the current row before calling moveToNext, so the first row is read
     * without a separate move. Any failure falls through to Collections.emptyList(), which is
     * immutable, so callers must not add to the result.
     */
    private static List<SkuSet> querySkuSets(SQLiteDatabase db, String whereClause,
                                             String[] whereArgs, String limit)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("SkuSet", Contract.SkuSetFields.getFields(), whereClause, whereArgs, null, null, null, limit);
            if (CursorUtils.hasRows(cursor))
            {
                List<SkuSet> result = new ArrayList<>();
                do
                {
                    result.add(cursorToSkuSet(cursor));
                }
                while (cursor.moveToNext());
                return result;
            }
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "", throwable);
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * Reads only the id, LastModified and IsDeleted columns. The SkuSets in the map therefore have
     * null type, vendor, customerId and metadata, and makeupVersion 0. If an id appears twice,
     * HashMap.put keeps the later row.
     */
    public static Map<String, SkuSet> getLastModifiedMap(SQLiteDatabase db)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("SkuSet", new String[]{"SkuSetID", "LastModified", "IsDeleted"},
                    null, null, null, null, null, null);
            if (CursorUtils.hasRows(cursor))
            {
                Map<String, SkuSet> result = new HashMap<>();
                do
                {
                    final String skusetId = cursor.getString(cursor.getColumnIndex("SkuSetID"));
                    final long lastModified = cursor.getLong(cursor.getColumnIndex("LastModified"));
                    // Any stored value above 0 counts as deleted, matching the 1/0 that
                    // SkuSet.toContentValues writes.
                    final boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) > 0;
                    SkuSet skuSet = new SkuSet.SkuSetBuilder(skusetId)
                            .setLastModified(lastModified)
                            .setDeleted(isDeleted)
                            .build();
                    result.put(skusetId, skuSet);
                }
                while (cursor.moveToNext());
                return result;
            }
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "", throwable);
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
        return Collections.emptyMap();
    }

    /**
     * db.replace runs INSERT OR REPLACE and reports failure with -1, which makes this method
     * return null. Any exception is logged and rethrown through Exceptions.propagate. On success
     * it returns the same object it was given.
     */
    public static SkuSet replaceSkuSet(SQLiteDatabase db, SkuSet skuSet)
    {
        ContentValues contentValues = skuSet.toContentValues();
        try
        {
            long id = db.replace(YmkDatabase.queryString(db, "SkuSet"), null, contentValues);
            if (id < 0)
            {
                Log.d(TAG, "db.insert failed. id: " + id);
                return null;
            }
            return skuSet;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "db.insert error", throwable);
            throw Exceptions.propagate(throwable);
        }
    }

    /**
     * The first argument true makes the query DISTINCT, so each deleted id is listed once even if
     * rows repeat.
     */
    public static List<String> getDeletedSkuSetIds(SQLiteDatabase db)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query(
                    true,
                    "SkuSet",
                    new String[]{"SkuSetID"},
                    "IsDeleted = 1",
                    null,
                    null,
                    null,
                    null,
                    null);

            if (CursorUtils.hasRows(cursor))
            {
                List<String> result = new ArrayList<>();
                do
                {
                    result.add(cursor.getString(cursor.getColumnIndex("SkuSetID")));
                }
                while (cursor.moveToNext());
                return result;
            }
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "getSkuSetIdsByIsDeleted", throwable);
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
        return Collections.emptyList();
    }

    /**
     * The ids are put into the SQL text through CursorUtils.toSqlList rather than bound as
     * arguments. The method returns true whenever execSQL does not throw, even if no row matched.
     * Errors are logged and give false.
     */
    public static boolean resetIsDeletedFlags(SQLiteDatabase db, List<String>
            skuSetIdList)
    {
        try
        {
            String sql = "UPDATE " + YmkDatabase.queryString(db, "SkuSet")
                    + " SET IsDeleted = 0"
                    + " WHERE SkuSetID IN (" + CursorUtils.toSqlList(skuSetIdList) + ")";
            db.execSQL(sql);
            return true;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "resetIsDeletedFlag", throwable);
        }
        return false;
    }

    /**
     * Exceptions from db.delete are not caught here. The method returns true only when exactly one
     * row was deleted. Zero matches give false, and so do duplicate ids, even though those rows
     * were still deleted.
     */
    public static boolean deleteById(SQLiteDatabase db, String skuSetId)
    {
        String whereClause = "SkuSetID = ?";
        String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(YmkDatabase.queryString(db, "SkuSet"), whereClause, whereArgs);
        if (rowsAffected != 1)
        {
            Log.d(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
            return false;
        }
        return true;
    }

    /**
     * Fetches only the id column. moveToFirst succeeds when at least one row exists. A null cursor
     * or a query error both give false.
     */
    public static boolean existsById(SQLiteDatabase db, final String skuSetId)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("SkuSet", new String[]{"SkuSetID"},
                              "SkuSetID=?",
                              new String[]{skuSetId}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                return true;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Something wrong when check if the sku set id exists.", e);
            return false;
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
        return false;
    }

    /**
     * Looks up each column index by name, so the order of the fields in Contract.SkuSetFields does
     * not matter. The cursor must already be on a row.
     */
    private static SkuSet cursorToSkuSet(Cursor cursor)
    {
        final int skusetIdIdx = cursor.getColumnIndex("SkuSetID");
        final int typeIdx = cursor.getColumnIndex("Type");
        final int vendorIdx = cursor.getColumnIndex("Vendor");
        final int customerIdIdx = cursor.getColumnIndex("CustomerId");
        final int lastModifiedIdx = cursor.getColumnIndex("LastModified");
        final int makeUpVersionIdx = cursor.getColumnIndex("MakeupVersion");
        final int metadataIdx = cursor.getColumnIndex("Metadata");
        final int isDeletedIdx = cursor.getColumnIndex("IsDeleted");

        final String skuSetId = cursor.getString(skusetIdIdx);
        final String type = cursor.getString(typeIdx);
        final String vendor = cursor.getString(vendorIdx);
        final String customerId = cursor.getString(customerIdIdx);
        final long lastModified = cursor.getLong(lastModifiedIdx);
        final int makeupVersion = cursor.getInt(makeUpVersionIdx);
        final String metadata = cursor.getString(metadataIdx);
        final boolean isDeleted = cursor.getInt(isDeletedIdx) > 0;

        SkuSet skuSet = new SkuSet.SkuSetBuilder(skuSetId)
                .setType(type)
                .setVendor(vendor)
                .setCustomerId(customerId)
                .setLastModified(lastModified)
                .setMakeupVersion(makeupVersion)
                .setMetadata(metadata)
                .setDeleted(isDeleted)
                .build();
        return skuSet;
    }
}
