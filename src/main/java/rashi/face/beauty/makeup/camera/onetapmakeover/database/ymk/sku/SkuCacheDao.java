/*
 * Reads every row of the SkuCache table into SkuRecord objects. Each record pairs the row's parsed
 * JSON with a SkuMetadata whose source is "DOWNLOAD" and whose deleted flag comes from the
 * IsDeleted column. Any failure while loading gives an empty list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRecord;

@Deprecated
public final class SkuCacheDao {

    /**
     * Passes no selection, arguments or ordering, so every row comes back in the order SQLite
     * returns it.
     */
    public static List<SkuRecord> loadAll(SQLiteDatabase sb) {
        return queryWithFilter(sb, null, null, null);
    }

    private static List<SkuRecord> queryWithFilter(SQLiteDatabase sb, String selection, String[] selectionArgs, String orderBy) {
        final List<SkuRecord> empty = Collections.emptyList();
        Cursor cursor = null;
        try {
            cursor = sb.query("SkuCache", Contract.SkuCacheTable.getColumns(), selection, selectionArgs, null, null, null, orderBy);
            // An empty table returns the shared immutable empty list, so callers must not add to
            // the result.
            if (!CursorUtils.hasRows(cursor)) {
                return empty;
            }
            // 0 based, 0, 1, 2... column count - 1
            final int jsonIndex = cursor.getColumnIndex("JsonString");

            // Only an IsDeleted value of 1 marks a record deleted; 0, 2 or any other integer
            // leaves it not deleted.
            final int isDeletedIndex = cursor.getColumnIndex("IsDeleted");

            List<SkuRecord> skuRecords = new ArrayList<>();

            final int count = cursor.getCount();
            // Iterates by row count from the first row, and advances only after a row has been
            // fully parsed.
            cursor.moveToFirst();
            for (int i = 0; i < count; ++i) {
                final String jsonString = cursor.getString(jsonIndex);
                final boolean isDeleted = cursor.getInt(isDeletedIndex) == 1;
                final JSONObject json = new JSONObject(jsonString);
                final SkuMetadata metadata = new SkuMetadata(json, isDeleted, "DOWNLOAD");
                skuRecords.add(new SkuRecord(json, metadata));
                cursor.moveToNext();
            }
            return skuRecords;
        } catch (Throwable t) {
            Log.e("SkuCacheDAO", t.getMessage(), t);
        } finally {
            // Runs on every path, including the early empty return, so the cursor is always
            // closed.
            IO.closeQuietly(cursor);
        }
        return empty;
    }
}
