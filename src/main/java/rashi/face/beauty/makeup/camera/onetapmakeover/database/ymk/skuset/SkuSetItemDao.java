/*
 * Static access to the SkuSetItem table. Every read goes through querySkuSetItems, which maps rows
 * with cursorToSkuSetItem, logs any Throwable and then returns an immutable empty list.
 * insertSkuSetItem returns null when the insert reports failure and rethrows exceptions.
 * deleteBySkuSetId removes all items of one set.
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
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;

public class SkuSetItemDao
{
    private static final String TAG = "SkuSetItemDao";

    /**
     * Returns every item row for the id, or an immutable empty collection if there are none.
     */
    public static Collection<SkuSetItem> getBySkuSetId(SQLiteDatabase db,
                                                       String skuSetId)
    {
        String whereClause = "SkuSetId=?";
        String[] whereArgs = {skuSetId};
        return querySkuSetItems(db, whereClause, whereArgs, null);
    }

    /**
     * Returns early for a null or empty list, so the IN clause is only built when there is at
     * least one id. For ["a","b"] the selection becomes SkuSetId IN (...) with the list text from
     * CursorUtils.toSqlList, and no selection arguments are bound.
     */
    public static Collection<SkuSetItem> getBySkuSetIds(SQLiteDatabase db,
                                                        List<String> skuSetIdList)
    {
        if (CollectionUtils.isEmpty(skuSetIdList))
        {
            return Collections.emptyList();
        }
        String whereClause = "SkuSetId IN (" + CursorUtils.toSqlList(skuSetIdList) + ")";
        return querySkuSetItems(db, whereClause, null, null);
    }

    /**
     * Each ? in selection is filled from selectionArgs in order. limit is SQL LIMIT text, or null
     * for no limit. The do-while reads the current row before moving on. An error or an empty
     * cursor gives Collections.emptyList(), which cannot be changed.
     */
    public static Collection<SkuSetItem> querySkuSetItems(SQLiteDatabase db,
                                                          String selection,
                                                          String[] selectionArgs,
                                                          String limit)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("SkuSetItem", Contract.SkuSetItemFields.getFields(), selection, selectionArgs, null, null, null, limit);
            if (CursorUtils.hasRows(cursor))
            {
                Collection<SkuSetItem> result = new ArrayList<>();
                do
                {
                    result.add(cursorToSkuSetItem(cursor));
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
     * db.insert reports failure with -1, which makes this method return null. Exceptions are
     * logged and rethrown through Exceptions.propagate. On success the method returns the object
     * it was given.
     */
    public static SkuSetItem insertSkuSetItem(SQLiteDatabase db, SkuSetItem SkuSetItem)
    {
        ContentValues contentValues = SkuSetItem.toContentValues();
        try
        {
            long id = db.insert(YmkDatabase.queryString(db, "SkuSetItem"), null, contentValues);
            if (id < 0)
            {
                Log.d(TAG, "db.insert failed. id: " + id);
                return null;
            }
            return SkuSetItem;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "db.insert error", throwable);
            throw Exceptions.propagate(throwable);
        }
    }

    /**
     * Deletes every item row of the set and always returns true. The row count is only logged, and
     * zero deleted rows is a normal result.
     */
    public static boolean deleteBySkuSetId(SQLiteDatabase db, String skuSetId)
    {
        String whereClause = "SkuSetId = ?";
        String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(YmkDatabase.queryString(db, "SkuSetItem"), whereClause, whereArgs);
        Log.d(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return true;
    }


    /**
     * Resolves each column by name, so the field order in Contract.SkuSetItemFields does not
     * matter. The cursor must already be on a row.
     */
    private static SkuSetItem cursorToSkuSetItem(Cursor cursor)
    {
        final int skusetIdIdx = cursor.getColumnIndex("SkuSetId");
        final int skuGuidIdx = cursor.getColumnIndex("SkuGuid");
        final int itemGuidIdx = cursor.getColumnIndex("ItemGuid");
        final int metadataIdx = cursor.getColumnIndex("Metadata");

        final String skuSetId = cursor.getString(skusetIdIdx);
        final String skuGuid = cursor.getString(skuGuidIdx);
        final String itemGuid = cursor.getString(itemGuidIdx);
        final String metadata = cursor.getString(metadataIdx);

        return new SkuSetItem.SkuSetItemBuilder(skuSetId)
                .setSkuGuid(skuGuid)
                .setItemGuid(itemGuid)
                .setMetadata(metadata)
                .build();
    }
}
