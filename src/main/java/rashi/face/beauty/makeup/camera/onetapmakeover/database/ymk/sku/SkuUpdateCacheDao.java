/*
 * Loads every row of the SkuUpdateCache table as SkuRecord objects, each pairing the row's parsed
 * JSON with a SkuMetadata whose source is "DOWNLOAD". Unlike SkuCacheDao it reads no deletion
 * column, so every record is created as not deleted. Any failure while loading gives an empty
 * collection.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRecord;

@Deprecated
public final class SkuUpdateCacheDao {

    /**
     * Passes no selection and no ordering, so every row is returned in the order SQLite gives.
     */
    public static Collection<SkuRecord> loadAll(SQLiteDatabase sb) {
        return queryWithFilter(sb, null, null);
    }

    private static Collection<SkuRecord> queryWithFilter(SQLiteDatabase sb, String selection, String[] selectionArgs) {
        final List<SkuRecord> empty = Collections.emptyList();
        Cursor cursor = null;
        try {
            cursor = sb.query(
                    "SkuUpdateCache",
                    Contract.SkuUpdateCacheTable.getColumns(),
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null);
            // An empty table returns the shared immutable empty list.
            if (!CursorUtils.hasRows(cursor)) {
                return empty;
            }

            // 0 based, 0, 1, 2... column count - 1
            final int jsonIndex = cursor.getColumnIndex("JsonString");
            List<SkuRecord> skuRecords = new ArrayList<>();
            final int count = cursor.getCount();
            cursor.moveToFirst();
            // Iterates by row count from the first row, and advances the cursor after each row is
            // parsed.
            for (int i = 0; i < count; ++i) {
                final String jsonString = cursor.getString(jsonIndex);
                final JSONObject json = new JSONObject(jsonString);
                // The two-argument constructor sets deleted to false for every row.
                final SkuMetadata metadata = new SkuMetadata(json, "DOWNLOAD");
                skuRecords.add(new SkuRecord(json, metadata));
                cursor.moveToNext();
            }
            return skuRecords;
        } catch (Throwable t) {
            Log.e("SkuUpdateListCacheDao", t.getMessage(), t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return empty;
    }
}
