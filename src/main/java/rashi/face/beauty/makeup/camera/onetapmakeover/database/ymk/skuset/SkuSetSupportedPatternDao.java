/*
 * Static access to the SkuSetSupportedPattern table. querySupportedPatterns turns rows into
 * objects with cursorToPattern and returns an immutable empty collection on error or when there
 * are no rows. insertPattern and replacePattern both return null when SQLite reports failure and
 * rethrow exceptions. They differ in how a conflicting row is handled. deleteBySkuSetId clears all
 * patterns of one set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;

public class SkuSetSupportedPatternDao
{
    private static final String TAG = "SkuSetSupportedPatternDao";

    /**
     * Returns every pattern row for the sku set, or an immutable empty collection if there are
     * none.
     */
    public static Collection<SkuSetSupportedPattern> getBySkuSetId(SQLiteDatabase db,
                                                                   String skuSetId)
    {
        String whereClause = "SkuSetId=?";
        String[] whereArgs = {skuSetId};
        return querySupportedPatterns(db, whereClause, whereArgs, null);
    }

    /**
     * The selection placeholders are bound from selectionArgs in order. The do-while reads the
     * current row before advancing. Any Throwable is logged and then falls through to the empty
     * result.
     */
    public static Collection<SkuSetSupportedPattern> querySupportedPatterns(SQLiteDatabase db,
                                                                            String selection,
                                                                            String[] selectionArgs,
                                                                            String limit)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("SkuSetSupportedPattern",
                              Contract.SkuSetSupportedPatternFields.getFields(), selection, selectionArgs, null, null, null, limit);
            if (CursorUtils.hasRows(cursor))
            {
                Collection<SkuSetSupportedPattern> result = new ArrayList<>();
                do
                {
                    result.add(cursorToPattern(cursor));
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
     * Plain INSERT: if the row breaks a table constraint, SQLite reports -1 and this returns null
     * instead of overwriting.
     */
    public static SkuSetSupportedPattern insertPattern(SQLiteDatabase db,
                                                       SkuSetSupportedPattern supportedPattern)
    {
        ContentValues contentValues = supportedPattern.toContentValues();
        try
        {
            long id = db.insert(YmkDatabase.queryString(db, "SkuSetSupportedPattern"), null, contentValues);
            if (id < 0)
            {
                Log.d(TAG, "db.insert failed. id: " + id);
                return null;
            }
            return supportedPattern;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "db.insert error", throwable);
            throw Exceptions.propagate(throwable);
        }
    }

    /**
     * INSERT OR REPLACE: a row that conflicts on a unique key is removed and the new one is
     * written. -1 still gives null, and exceptions are rethrown through Exceptions.propagate.
     */
    public static SkuSetSupportedPattern replacePattern(SQLiteDatabase db,
                                                        SkuSetSupportedPattern supportedPattern)
    {
        ContentValues contentValues = supportedPattern.toContentValues();
        try
        {
            long id = db.replace(YmkDatabase.queryString(db, "SkuSetSupportedPattern"), null, contentValues);
            if (id < 0)
            {
                Log.d(TAG, "db.replace failed. id: " + id);
                return null;
            }
            return supportedPattern;
        }
        catch (Throwable throwable)
        {
            Log.e(TAG, "db.replace error", throwable);
            throw Exceptions.propagate(throwable);
        }
    }

    /**
     * Removes every pattern of the set and returns true no matter how many rows were deleted, zero
     * included. The count is only logged.
     */
    public static boolean deleteBySkuSetId(SQLiteDatabase db, String skuSetId)
    {
        String whereClause = "SkuSetId = ?";
        String[] whereArgs = {skuSetId};
        int rowsAffected = db.delete(YmkDatabase.queryString(db, "SkuSetSupportedPattern"), whereClause, whereArgs);
        Log.d(TAG, "[delete] delete id: " + skuSetId + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return true;
    }

    /**
     * Looks up columns by name, so field order in Contract.SkuSetSupportedPatternFields does not
     * matter. The cursor must already be on a row.
     */
    private static SkuSetSupportedPattern cursorToPattern(Cursor cursor)
    {
        final int skusetIdIdx = cursor.getColumnIndex("SkuSetId");
        final int patternGuidIdx = cursor.getColumnIndex("PatternGuid");
        final int metadataIdx = cursor.getColumnIndex("Metadata");

        final String skuSetId = cursor.getString(skusetIdIdx);
        final String patternGuid = cursor.getString(patternGuidIdx);
        final String metadata = cursor.getString(metadataIdx);

        return new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder(skuSetId)
                .setPatternGuid(patternGuid)
                .setMetadata(metadata)
                .build();
    }
}
