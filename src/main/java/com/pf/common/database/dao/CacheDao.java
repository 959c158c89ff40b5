/*
 * Stores string payloads in the cache table, keyed by id, using CacheDatabase's shared handles.
 * Writes go through insert, which uses replace semantics. Reads go through findByIds, which runs
 * one IN query and re-sorts the rows into the caller's id order. The URL helpers use
 * request.getFullUrl() as the id and tag rows with a fixed type string, and the flag helpers store
 * "true" or "false" as text. Sweeping deletes rows whose lastModified is before a cutoff, and logs
 * the summed data length before and after.
 */
package com.pf.common.database.dao;

import android.database.Cursor;
import android.text.TextUtils;

import com.renvivel.model.Cache;
import com.pf.common.database.CacheDatabase;
import com.pf.common.database.Contract;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CacheDao {

    ///////////////////////////////////////////////////////////////////////////
    // Public Method
    ///////////////////////////////////////////////////////////////////////////

    public Cache findById(String id) {
        // A null or empty id returns null without querying the database.
        if (TextUtils.isEmpty(id))
            return null;

        final List<String> ids = new ArrayList<String>();
        ids.add(id);
        final List<Cache> caches = findByIds(ids);
        // Only the first row is returned, and null means no row was found or the query failed.
        return (!caches.isEmpty()) ? caches.get(0) : null;
    }

    /** The data stored under id, or null when there is none. */
    public String get(String id) {
        final Cache cache = findById(id);
        // This is also null when the row exists but its data is null; unlike getData, an empty
        // string is returned as it is.
        return cache != null ? cache.data : null;
    }

    public List<Cache> findByIds(final List<String> ids) {

        final List<Cache> caches = new ArrayList<Cache>();

        // Returning early also keeps placeholders(0) from being called, because that call would
        // throw on a negative capacity.
        if (CollectionUtils.isEmpty(ids))
            return caches;

        Cursor cursor = null;
        try {
            final String[] columns = Contract.CACHE.getAllColumns();
            // For example, ids ["a","b"] give "<id column> IN (?,?)", with each id bound as its
            // own argument.
            final String selection = Contract.CACHE.id.columnName + " IN ("
                    + CacheDatabase.SqlPlaceholders.placeholders(ids.size()) + ")";
            final String[] selectionArgs = ids.toArray(new String[ids.size()]);

            cursor = CacheDatabase.getReadableDatabase().query(false, Contract.CACHE.TABLE_NAME, columns, selection,
                    selectionArgs, null, null, null, null);
            if (null == cursor) {
                Log.d("CacheDao", "Failed to query: cursor is null");
                return caches;
            }

            // When no row matches, the method logs and returns the empty list.
            if (!cursor.moveToFirst()) {
                Log.d("CacheDao", "Failure of cursor.moveToFirst().");
                return caches;
            }

            // retrieve the indexes of the cache columns
            int cacheIdIndex = cursor.getColumnIndex(Contract.CACHE.id.columnName);
            int lastModifiedIndex = cursor.getColumnIndex(Contract.CACHE.lastModified.columnName);
            int typeIndex = cursor.getColumnIndex(Contract.CACHE.type.columnName);
            int dataIndex = cursor.getColumnIndex(Contract.CACHE.data.columnName);

            // If any expected column is absent from the cursor, the method returns an empty list
            // instead of partial objects.
            if ((cacheIdIndex < 0) || (lastModifiedIndex < 0) || (typeIndex < 0) || (dataIndex < 0)) {
                Log.d("CacheDao", "cursor.getColumnIndex() returned negative number");
                return caches;
            }

            // iterate to get each dataItem
            Cache cache = null;
            do {
                cache = new Cache();
                cache.id = cursor.getString(cacheIdIndex);
                // lastModified is stored as epoch milliseconds and read back into a Date.
                cache.lastModified = new Date(cursor.getLong(lastModifiedIndex));
                cache.type = cursor.getString(typeIndex);
                cache.data = cursor.getString(dataIndex);
                caches.add(cache);
            } while (cursor.moveToNext());

            // Sort the result: caches follow the same order as ids
            Collections.sort(caches, new Comparator<Cache>() {
                public int compare(Cache c1, Cache c2) {
                    // Rows are ordered by their id's first position in ids: for ids ["b","a"],
                    // rows a and b come back as b, then a. indexOf scans the whole list, so each
                    // comparison costs time linear in ids.size().
                    return Integer.valueOf(ids.indexOf(c1.id)).compareTo(ids.indexOf(c2.id));
                }
            });

        } catch (Exception e) {
            // The exception is swallowed, and rows read before the failure are discarded.
            Log.d("Exception: ", e.getMessage());
            caches.clear();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return caches;
    }

    public void insert(Cache cache) {
        // Writes the row with SQLite replace semantics; a row from put() reaches this with type
        // left null.
        CacheDatabase.getWritableDatabase().replace(Contract.CACHE.TABLE_NAME, null,
                Contract.CACHE.toContentValues(cache));
    }

    /** Stores data under id, replacing what was there. */
    public void put(String id, String data) {
        final Cache cache = new Cache();
        cache.id = id;
        // Unlike putData, type is not set here.
        cache.lastModified = new Date();
        cache.data = data;
        insert(cache);
    }

    public void deleteById(String id) {
        final String selection = Contract.CACHE.id.columnName + " = ?";
        // String.valueOf turns a null id into the text "null", so the delete targets rows whose id
        // is literally "null".
        final String[] selectionArgs = {String.valueOf(id)};
        CacheDatabase.getWritableDatabase().delete(Contract.CACHE.TABLE_NAME, selection, selectionArgs);
    }

    /** Deletes every cached row. */
    public void clear() {
        CacheDatabase.getWritableDatabase().delete(Contract.CACHE.TABLE_NAME, null, null);
    }

    public void deleteByPrefix(String idPrefix) {
        final String selection = Contract.CACHE.id.columnName + " LIKE ?";
        // The appended '%' makes this a prefix match, and any '%' or '_' inside idPrefix also acts
        // as a LIKE wildcard.
        final String[] selectionArgs = {idPrefix + "%"};
        CacheDatabase.getWritableDatabase().delete(Contract.CACHE.TABLE_NAME, selection, selectionArgs);
    }

    private long totalSize() {
        long result = 0;
        Cursor cursor = null;
        try {
            // The aggregate adds up LENGTH of every data value and returns a single row.
            final String[] columns = new String[] {"SUM( LENGTH(" + Contract.CACHE.data.columnName + ") ) AS totalSize"};
            cursor = CacheDatabase.getReadableDatabase().query(false, Contract.CACHE.TABLE_NAME, columns, null, null,
                    null, null, null, null);
            if (null == cursor) {
                Log.d("CacheDao", "Failed to query: cursor is null");
                return 0;
            }

            if (!cursor.moveToFirst()) {
                Log.d("CacheDao", "Failure of cursor.moveToFirst().");
                return 0;
            }

            int totalSizeIndex = cursor.getColumnIndex("totalSize");
            if (totalSizeIndex < 0) {
                Log.d("CacheDao", "cursor.getColumnIndex() returned negative number");
                return 0;
            }

            // iterate to get each dataItem
            do {
                // The aggregate yields one row, so this loop reads its value once.
                result = cursor.getLong(totalSizeIndex);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.d("Exception: ", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Every failure path, whether a null cursor, no row, a missing column or an exception,
        // yields 0.
        return result;
    }

    public void sweep() {
        // The cutoff is the current time, so every row modified before this millisecond is
        // deleted.
        sweepOlderThan(0);
    }

    public void sweepOlderThan(long milliseconds) {
        // totalSize runs an extra full-table query before and after the delete, only to log the
        // result.
        Log.d("CacheDao", "BEFORE sweep: " + totalSize());

        final String selection = Contract.CACHE.lastModified.columnName + " < ?";
        // Example: milliseconds = 86400000 gives a cutoff of now minus one day, which deletes rows
        // last modified more than a day ago.
        final String[] selectionArgs = {String.valueOf(System.currentTimeMillis() - milliseconds)};

        CacheDatabase.getWritableDatabase().delete(Contract.CACHE.TABLE_NAME, selection, selectionArgs);

        Log.d("CacheDao", "AFTER sweep: " + totalSize());
    }

    public void putDataFor(HttpRequest request, String data) {
        if (request != null) {
            // The full URL is the key, so requests with the same full URL read and write the same
            // row.
            String id = request.getFullUrl();
            putData(id, data);
        }
    }

    public void putData(String id, String data) {
        Cache cache = new Cache();
        cache.id = id;
        cache.lastModified = new Date();
        // This fixed type marks rows written through the URL and flag helpers; no method in this
        // class filters on it.
        cache.type = "com.pf.common.database.dao.UrlCacheDao";
        cache.data = data;

        insert(cache);
    }

    public String getDataFor(HttpRequest request) {
        String result = null;
        if (request != null) {
            String id = request.getFullUrl();
            result = getData(id);
        }
        return result;
    }

    public String getData(String id) {
        String result = null;
        Cache cache = findById(id);
        // Empty or null data is treated as absent, so the method returns null.
        if (cache != null && cache.data != null && !cache.data.isEmpty()) {
            result = cache.data;
        }
        return result;
    }

    public Cache getCacheFor(HttpRequest request) {
        Cache result = null;
        if (request != null) {
            String id = request.getFullUrl();
            result = getCache(id);
        }
        return result;
    }

    public Cache getCache(String id) {
        Cache cache = findById(id);
        if (cache != null && cache.data != null && !cache.data.isEmpty()) {
            return cache;
        } else {
            return null;
        }

    }

    public void deleteFor(HttpRequest request) {
        if (request != null) {
            String id = request.getFullUrl();
            deleteById(id);
        }
    }

    public void putFlag(String flagName, boolean flag) {
        // The flag is stored as text through putData, so it carries the same type tag and is read
        // back with getBoolean.
        putData(flagName, flag ? "true" : "false");
    }

    public boolean getBoolean(String id) {
        boolean result = false;
        Cache cache = getCache(id);
        if (cache != null && !TextUtils.isEmpty(cache.data)) {
            // parseBoolean gives true only for "true" in any letter case; any other text, or a
            // missing row, gives false.
            result = Boolean.parseBoolean(cache.data);
        }
        return result;
    }

}
