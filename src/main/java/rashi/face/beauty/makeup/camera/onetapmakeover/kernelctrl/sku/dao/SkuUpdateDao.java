/*
 * Keeps a second store of SKUs in the table SkuUpdateDao, holding only guid, language and the
 * SKU's JSON. Callers can check whether the store is empty or holds a given guid and language, and
 * read one SKU or all SKUs of a language, either as a collection or as a guid-keyed map. They can
 * also insert a SKU unless that guid and language is already stored, and delete one. Reads rebuild
 * each SkuMetadata from JsonString with source type DOWNLOAD. Errors are logged under TAG and
 * turned into empty, null or false results.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Lists;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

public class SkuUpdateDao
{
    private static final String TAG = "SkuUpdateDao";

    /**
     * Errors count as empty, so a failed count returns true.
     */
    public static boolean isEmpty(final SQLiteDatabase db)
    {
        try
        {
            final long count = CursorUtils.getRowCount(db, "SkuUpdateDao");
            return count == 0;
        }
        catch (Throwable ignored)
        {
            Log.e(TAG, "isEmpty", ignored);
            return true;
        }
    }

    public static boolean existsByGuidAndLanguage(final SQLiteDatabase db, String guid,
                                                  String language)
    {
        final String[] columns = {"SkuGuid"};
        final String where = "SkuGuid=? and language=?";
        final String[] args = {guid, language};

        // True when the cursor has at least one row; a query error gives false.
        try (final Cursor cursor = db.query("SkuUpdateDao", columns, where, args, null, null, null, null))
        {
            return null != cursor && cursor.moveToFirst();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "check exists failed", e);
            return false;
        }
    }

    public static SkuMetadata getSkuByGuid(final SQLiteDatabase db, String guid,
                                           String language)
    {
        final List<SkuMetadata> list = querySkus(db, "SkuGuid=? and language=?", new String[]{guid, language});
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    public static Collection<SkuMetadata> getSkusByLanguage(final SQLiteDatabase db,
                                                            String language)
    {
        return querySkus(db, "language=?", new String[]{language});
    }

    /**
     * Maps guid to SKU for one language. If two rows share a guid, the one read later replaces the
     * earlier one in the map.
     */
    public static Map<String, SkuMetadata> getSkuMapByLanguage(final SQLiteDatabase db,
                                                               String language)
    {
        final Collection<SkuMetadata> skuSet = getSkusByLanguage(db, language);

        Map<String, SkuMetadata> skuMap = new HashMap<>();
        for (SkuMetadata sku : skuSet)
        {
            skuMap.put(sku.getSkuGuid(), sku);
        }
        return skuMap;
    }

    /**
     * When a SKU is already stored for this guid and language, returns that stored copy (not the
     * passed sku) and writes nothing. Otherwise inserts and returns the passed sku, or null when
     * the insert returns -1 or throws.
     */
    public static SkuMetadata insertIfAbsent(final SQLiteDatabase db, final SkuMetadata sku,
                                             String language, JSONObject json)
    {
        final SkuMetadata now = getSkuByGuid(db, sku.getSkuGuid(), language);
        if (null != now)
        {
            return now;
        }

        final ContentValues cv = toContentValues(sku, language, json);

        try
        {
            final long id = db.insert(YmkDatabase.queryString(db, "SkuUpdateDao"), null, cv);
            return id < 0L ? null : sku;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns true whenever no exception occurred, including when no row matched.
     */
    public static boolean deleteByGuidAndLanguage(final SQLiteDatabase db, String guid,
                                                  String language)
    {
        final String where = "SkuGuid=? and language=?";
        final String[] args = {guid, language};
        try
        {
            db.delete(YmkDatabase.queryString(db, "SkuUpdateDao"), where, args);
            return true;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Selects all columns but reads only JsonString. The rows store no deleted flag or source
     * type, so every SKU is built with source type DOWNLOAD. Unparsable JSON in any row empties
     * the whole result.
     */
    private static List<SkuMetadata> querySkus(final SQLiteDatabase db, String where,
                                               String[] args)
    {
        try (final Cursor cursor = db.query("SkuUpdateDao", null, where, args, null, null, null, null))
        {
            if (!CursorUtils.hasRows(cursor))
            {
                return Collections.emptyList();
            }

            List<SkuMetadata> skus = Lists.newArrayList();
            do
            {
                String jsonString = cursor.getString(cursor.getColumnIndex("JsonString"));
                skus.add(new SkuMetadata(new JSONObject(jsonString), "DOWNLOAD"));
            }
            while (cursor.moveToNext());
            return skus;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Type, dates and the deleted flag are not written as columns here; they are kept only as far
     * as the JSON holds them.
     */
    private static ContentValues toContentValues(final SkuMetadata sku,
                                                  String language, JSONObject json)
    {
        ContentValues cv = new ContentValues();
        cv.put("SkuGuid", sku.getSkuGuid());
        cv.put("language", language);
        cv.put("JsonString", json.toString());
        return cv;
    }
}
