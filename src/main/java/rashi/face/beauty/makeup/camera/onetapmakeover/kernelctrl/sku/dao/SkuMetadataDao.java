/*
 * Reads and writes SKU rows in the SkuMetadata table of an Android SQLite database; each row holds
 * a SKU's full JSON plus columns used for filtering: guid, language, type, start and end dates, a
 * soft-delete flag and a source type. Writers flatten a SkuMetadata and its JSON through
 * toContentValues. Readers select JsonString, IsDeleted and sourceType through querySkus or
 * querySkuRecords and rebuild objects from the stored JSON. Date-window and deleted filters are
 * added to queries at call time, with SkuConfig deciding whether dates are checked. Query, parse
 * and write errors are caught and turned into null, empty lists, false or a log line rather than
 * thrown.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class SkuMetadataDao
{
    /**
     * Returns SKUs of one type in one language. When date filtering is on, a row matches only if
     * its start date is at or before time and its end date is at or after it, with both ends
     * inclusive. When ignoreDeleted is false, soft-deleted rows are excluded. When it is true,
     * IsDeleted is not checked, so deleted rows are returned too.
     */
    public static Collection<SkuMetadata> getSkusByType(final SQLiteDatabase db, final String type,
                                                        final long time, final boolean ignoreDeleted, String language)
    {
        // Argument order must follow the placeholder order in selection, so the date values are
        // appended only together with their clause. Example: with dates on and ignoreDeleted
        // false, the selection is "language=? and SkuType=? and SkuStartDate<=? and SkuEndDate>=?
        // and IsDeleted = 0" with four args: language, type, time, time.
        List<String> values = Lists.newArrayList(language, type);
        String selection = "language=? and SkuType=?";

        if (!SkuConfig.isDateFilterDisabled())
        {
            selection += " and SkuStartDate<=? " + " and SkuEndDate>=?";
            values.add(String.valueOf(time));
            values.add(String.valueOf(time));
        }

        if (!ignoreDeleted)
        {
            // This clause has no placeholder, so nothing is added to values.
            selection += " and IsDeleted = 0";
        }

        String[] selectionArgs = new String[values.size()];
        values.toArray(selectionArgs);

        List<SkuMetadata> skus = querySkus(db, selection, selectionArgs);

        ConsultationModeUnit.logTestMessage("SkuMetadataDao", "getSkuByType type=" + type + ", date=" + time + ", ignoreDeleted=" +
            ignoreDeleted + ", language=" + language + ", return skus=" + skus);
        return skus;
    }

    /**
     * Looks up one guid in one language with no date or deleted filter. Returns the first row, or
     * null when none match or the query failed.
     */
    public static SkuMetadata getSkuByGuid(final SQLiteDatabase db, final String guid,
                                           String language)
    {
        final List<SkuMetadata> list = querySkus(db, "SkuGuid=? and language=?",
                new String[]{guid, language});
        SkuMetadata skuMetadata = CollectionUtils.isEmpty(list) ? null : list.get(0);

        ConsultationModeUnit.logTestMessage("SkuMetadataDao", "get guid=" + guid + ", language=" + language +
                ", return sku=" + skuMetadata);
        return skuMetadata;
    }

    /**
     * Like getSkuByGuid, but also applies the inclusive date window, so an expired or
     * not-yet-started SKU yields null. Soft-deleted rows are not filtered out.
     */
    public static SkuMetadata getValidSkuByGuid(final SQLiteDatabase db, final String guid,
                                                final long time, String language)
    {
        String selection = "SkuGuid=? and language=?";
        if (!SkuConfig.isDateFilterDisabled())
        {
            selection += " and SkuStartDate<=? " +
                    " and SkuEndDate>=?";
        }

        // isDateFilterDisabled is read a second time here. It must give the same answer as the
        // check above, or the argument count will not match the placeholders in selection.
        final List<SkuMetadata> list = querySkus(db, selection,
                SkuConfig.isDateFilterDisabled() ?
                new String[]{guid, language} :
                new String[]{guid, language, String.valueOf(time), String.valueOf(time)});
        SkuMetadata skuMetadata = CollectionUtils.isEmpty(list) ? null : list.get(0);

        ConsultationModeUnit.logTestMessage("SkuMetadataDao", "getValidSku guid=" + guid + ", date=" +
                time + ", language=" + language + ", return sku=" + skuMetadata);
        return skuMetadata;
    }

    /** The languages the stored SKUs are in (each once); empty when none are stored or the read fails. */
    public static List<String> getLanguages(final SQLiteDatabase db)
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables("SkuMetadata");
        List<String> languages = new ArrayList<>();
        try (Cursor cursor = queryBuilder.query(db, new String[]{"language"}, null, null, null, null, null, null))
        {
            while (cursor.moveToNext())
            {
                languages.add(cursor.getString(0));
            }
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "getLanguages error", e);
        }
        return languages;
    }

    /**
     * Returns the distinct guids stored for one language. With no matching rows, reading the first
     * row throws, and the catch returns an empty list, as it does for any query error.
     */
    public static List<String> getIdsByLanguage(final SQLiteDatabase db, String language)
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables("SkuMetadata");
        final String[] columns = {"SkuGuid"};

        try (Cursor cursor = queryBuilder.query(db, columns, "language=?",
                new String[]{language}, null, null, null, null))
        {
            cursor.moveToFirst();
            List<String> ids = new ArrayList<>();
            do
            {
                String id = cursor.getString(cursor.getColumnIndex("SkuGuid"));
                ids.add(id);
            } while (cursor.moveToNext());

            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "getAllIds language=" + language + ", return ids=" + ids);
            return ids;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "getAllIds error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the distinct guids of soft-deleted rows across all languages. An empty result or an
     * error gives an empty list.
     */
    public static List<String> getDeletedIds(final SQLiteDatabase db)
    {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables("SkuMetadata");
        final String[] columns = {"SkuGuid"};

        try (Cursor cursor = queryBuilder.query(db, columns, "IsDeleted = 1",
                null, null, null, null))
        {
            cursor.moveToFirst();
            List<String> ids = new ArrayList<>();
            do
            {
                String id = cursor.getString(cursor.getColumnIndex("SkuGuid"));
                ConsultationModeUnit.logTestMessage("SkuMetadataDao", "getIdsByIsDeleted " +
                        " return ids=" + ids);
                ids.add(id);
            } while (cursor.moveToNext());

            return ids;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "getIdsByIsDeleted error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Inserts with source type DOWNLOAD.
     */
    public static void insert(final SQLiteDatabase db, final SkuMetadata sku,
                              String language, JSONObject json)
    {
        insertWithSourceType(db, sku, language, json, "DOWNLOAD");
    }

    /**
     * Inserts one row built by toContentValues. A failed insert (id -1) or an exception is only
     * logged, and the caller gets no result to check.
     */
    public static void insertWithSourceType(final SQLiteDatabase db, final SkuMetadata sku,
                                            String language, JSONObject json, String sourceType)
    {
        try
        {
            ContentValues cv = toContentValues(sku, language, json, sourceType);
            final long id = db.insert(YmkDatabase.queryString(db, "SkuMetadata"), null, cv);
            if (id < 0L)
            {
                ConsultationModeUnit.logTestMessage("SkuMetadataDao", "insert " + sku.getSkuGuid() + " failed");
            }
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "insert " + sku.getSkuGuid() + " failed", e);
        }
    }

    /**
     * Removes the guid's rows in every language, since the where clause has no language. Returns
     * true whenever no exception occurred, even if nothing matched.
     */
    public static boolean deleteByGuid(final SQLiteDatabase db, final String guid)
    {
        try
        {
            String[] args = {guid};
            db.delete(YmkDatabase.queryString(db, "SkuMetadata"),
                    "SkuGuid=?",
                    args);

            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "delete guid=" + guid);
            return true;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "delete error", e);
            return false;
        }
    }

    /**
     * Deletes every row except those with source type MAKEUP_COLLECTION. In SQL, != against NULL
     * is not true, so rows whose sourceType is NULL are kept as well.
     */
    public static boolean deleteAll(final SQLiteDatabase db)
    {
        try
        {
            String[] args = {"MAKEUP_COLLECTION"};
            db.delete(YmkDatabase.queryString(db, "SkuMetadata"),
                    "sourceType!=?",
                    args);

            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "deleteAll");
            return true;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "deleteAll error", e);
            return false;
        }
    }

    /**
     * Sets the soft-delete flag for the given guids in all languages, so readers that filter on
     * IsDeleted = 0 then skip them. The IN list text comes from CursorUtils.toInClause and is
     * spliced into the statement.
     */
    public static boolean markAsDeleted(final SQLiteDatabase db, final List<String> guids)
    {
        try
        {
            db.execSQL("UPDATE " + YmkDatabase.queryString(db, "SkuMetadata") + " SET IsDeleted = 1 WHERE SkuGuid IN (" + CursorUtils.toInClause(guids) + ")");
            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "markAsDeleted guids=" + guids);
            return true;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "markAsDeleted error", e);
            return false;
        }
    }

    /**
     * Reverses markAsDeleted for the given guids in all languages.
     */
    public static boolean unmarkDeleted(final SQLiteDatabase db, final List<String> guids)
    {
        try
        {
            db.execSQL("UPDATE " + YmkDatabase.queryString(db, "SkuMetadata") + " SET IsDeleted = 0 WHERE SkuGuid IN (" + CursorUtils.toInClause(guids) + ")");
            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "unmarkDeleted guids=" + guids);
            return true;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "unmarkDeleted error", e);
            return false;
        }
    }

    /**
     * Overwrites every column of the row matching the SKU's guid and language, including the JSON,
     * the deleted flag and sourceType.
     */
    public static boolean update(final SQLiteDatabase db, final SkuMetadata sku,
                                 String language, JSONObject json, String sourceType)
    {
        final String where = "SkuGuid=? and language=?";
        final String[] args = {sku.getSkuGuid(), language};
        return updateRow(db, where, args, sku, language, json, sourceType);
    }

    /**
     * Like getSkuByGuid, but returns a SkuRecord that pairs the parsed JSON with the SkuMetadata
     * built from it, or null when nothing matched.
     */
    public static SkuRecord getSkuRecord(final SQLiteDatabase db, final String guid,
                                               String language)
    {
        final List<SkuRecord> list = querySkuRecords(db, "SkuGuid=? and language=?",
                new String[]{guid, language});
        SkuRecord skuRecord = CollectionUtils.isEmpty(list) ? null : list.get(0);

        ConsultationModeUnit.logTestMessage("SkuMetadataDao", "get guid=" + guid + ", language=" + language +
                ", success=" + (skuRecord != null));
        return skuRecord;
    }

    /**
     * Runs the same query as querySkus but keeps each JSONObject alongside its SkuMetadata. Any
     * error, including malformed JSON in a single row, makes the whole result empty, and nothing
     * is logged.
     */
    private static List<SkuRecord> querySkuRecords(final SQLiteDatabase db, String where, String[] args)
    {
        final String[] columns = new String[]{"JsonString", "IsDeleted", "sourceType"};
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables("SkuMetadata");

        try (final Cursor cursor = queryBuilder.query(db, columns, where, args, null, null, null))
        {
            cursor.moveToFirst();

            List<SkuRecord> skuRecords = new ArrayList<>();
            do
            {
                final String jsonStr = cursor.getString(cursor.getColumnIndex("JsonString"));
                boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1;
                String sourceType = cursor.getString(cursor.getColumnIndex("sourceType"));
                JSONObject json = new JSONObject(jsonStr);
                SkuRecord skuRecord = new SkuRecord(json, new SkuMetadata(json, isDeleted, sourceType));
                skuRecords.add(skuRecord);
            }
            while (cursor.moveToNext());

            return skuRecords;
        }
        catch (Throwable e)
        {
            return Collections.emptyList();
        }
    }

    /**
     * Writes the toContentValues output into the rows matched by where and args. db.update returns
     * the number of rows changed, so a match count of zero still returns true. Exceptions are
     * logged with the SKU id and guid and give false.
     */
    private static boolean updateRow(final SQLiteDatabase db, final String where,
                                     final String[] args, final SkuMetadata sku,
                                     String language, JSONObject json,
                                     String sourceType)
    {
        try
        {
            final ContentValues updateValue = toContentValues(sku, language, json, sourceType);
            final long affectedRowId = db.update(YmkDatabase.queryString(db, "SkuMetadata"),
                    updateValue,
                    where,
                    args);
            if (affectedRowId < 0)
            {
                throw new RuntimeException("update failed");
            }
            ConsultationModeUnit.logTestMessage("SkuMetadataDao", "update guid=" + sku.getSkuGuid());
            return true;
        }
        catch (Throwable e)
        {
            ConsultationModeUnit.logTestError("SkuMetadataDao", "update id: " + sku.getSkuId() + ", guid: " + sku.getSkuGuid() +
                    " failed", e);
        }
        return false;
    }

    /**
     * Flattens a SKU into one row. The filter columns come from the SkuMetadata while JsonString
     * comes from the json argument, so columns and stored JSON agree only if the caller passes a
     * matching pair. The Boolean deleted flag is bound as 1 or 0, which the readers compare
     * against 1.
     */
    private static ContentValues toContentValues(final SkuMetadata sku, String language,
                                                 JSONObject json, String sourceType)
    {
        ContentValues cv = new ContentValues();
        cv.put("SkuGuid", sku.getSkuGuid());
        cv.put("language", language);
        cv.put("SkuType", sku.getType());
        cv.put("SkuStartDate", Long.valueOf(sku.getStartDate()));
        cv.put("SkuEndDate", Long.valueOf(sku.getEndDate()));
        cv.put("IsDeleted", Boolean.valueOf(sku.isDeleted()));
        cv.put("JsonString", json.toString());
        cv.put("sourceType", sourceType);
        return cv;
    }

    /**
     * Runs a DISTINCT select over JsonString, IsDeleted and sourceType, so rows equal in all three
     * columns collapse into one. Each row's JSON is parsed into a SkuMetadata carrying that row's
     * deleted flag and source type. An empty result makes the first read throw. That, a query
     * error or one unparsable JSON string all return an empty list without logging.
     */
    private static List<SkuMetadata> querySkus(final SQLiteDatabase db, String selection,
                                               String[] selectionArgs)
    {
        final String[] projection = new String[]{"JsonString", "IsDeleted", "sourceType"};
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables("SkuMetadata");

        try (final Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null))
        {
            cursor.moveToFirst();

            List<SkuMetadata> skusList = new ArrayList<>();
            do
            {
                final String jsonStr = cursor.getString(cursor.getColumnIndex("JsonString"));
                final boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1;
                String sourceType = cursor.getString(cursor.getColumnIndex("sourceType"));
                final JSONObject json = new JSONObject(jsonStr);
                final SkuMetadata sku = new SkuMetadata(json, isDeleted, sourceType);
                skusList.add(sku);
            }
            while (cursor.moveToNext());

            return skusList;
        }
        catch (Throwable e)
        {
            return Collections.emptyList();
        }
    }

}
