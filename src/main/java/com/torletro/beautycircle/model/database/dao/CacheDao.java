/*
 * Reads and writes rows of the CACHE table, each with an id, a last-modified time, a type and a
 * data string. getCache wraps one id in a list and delegates to getCaches, which runs a single IN
 * query and returns the rows in the order the ids were requested. Writes use the writable handle:
 * a batch insert through the table contract, an insert-or-replace of one row, or an update matched
 * on id.
 */
package com.torletro.beautycircle.model.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torletro.beautycircle.model.database.Contract;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.renvivel.model.Cache;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CacheDao {
    private final SQLiteDatabase readableDb = DatabaseManager.getReadableDb();
    private final SQLiteDatabase writableDb = DatabaseManager.getWritableDb();

    public Cache getCache(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        List<String> ids = new ArrayList<String>();
        ids.add(id);
        List<Cache> result = getCaches(ids);
        return result.isEmpty() ? null : result.get(0);
    }

    public List<Cache> getCaches(final List<String> ids) {
        List<Cache> result = new ArrayList<Cache>();
        // Never returns null: empty input, a null cursor, no rows, a missing column or an
        // exception all end in an empty or partly filled list.
        if (CollectionUtils.isEmpty(ids)) {
            return result;
        }

        Cursor cursor = null;
        try {
            String[] projection = Contract.CACHE.getProjection();
            // The placeholder count must equal ids.size(), since each id is bound in order through
            // selectionArgs; duplicate ids match a row only once, so the result can be shorter
            // than ids.
            String selection = Contract.CACHE.id.columnName + " IN (" + DatabaseManager.Placeholders.buildPlaceholders(ids.size()) + ")";
            String[] selectionArgs = ids.toArray(new String[ids.size()]);
            cursor = readableDb.query(
                    false,
                    Contract.CACHE.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null, null, null, null);

            if (cursor == null) {
                Log.d("Failed to query: cursor is null");
                return result;
            } else {
                if (!cursor.moveToFirst()) {
                    Log.d("Failure of cursor.moveToFirst().");
                    return result;
                }

                final int idIdx = cursor.getColumnIndex(Contract.CACHE.id.columnName);
                final int lastModifiedIdx = cursor.getColumnIndex(Contract.CACHE.lastModified.columnName);
                final int typeIdx = cursor.getColumnIndex(Contract.CACHE.type.columnName);
                final int dataIdx = cursor.getColumnIndex(Contract.CACHE.data.columnName);
                if (idIdx < 0 || lastModifiedIdx < 0 || typeIdx < 0 || dataIdx < 0) {
                    Log.d("cursor.getColumnIndex() returned negative number");
                    return result;
                }

                do {
                    Cache cache = new Cache();
                    cache.id = cursor.getString(idIdx);
                    cache.lastModified = new Date(cursor.getLong(lastModifiedIdx));
                    cache.type = cursor.getString(typeIdx);
                    cache.data = cursor.getString(dataIdx);
                    result.add(cache);
                } while(cursor.moveToNext());

                // Keep the order of the requested ids
                Collections.sort(result, new Comparator<Cache>() {
                    @Override
                    public int compare(Cache lhs, Cache rhs) {
                        // indexOf gives each id's first position: for ids [b, a] and rows read as
                        // a then b, a sorts at 1 and b at 0, giving [b, a].
                        return Integer.valueOf(ids.indexOf(lhs.id)).compareTo(ids.indexOf(rhs.id));
                    }
                });
            }
        } catch (Exception e) {
            // An exception in the row loop keeps the rows already added and skips the sort, so a
            // partial, unordered list is returned.
            Log.d("Exception: ", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void insertCaches(final Cache[] caches) {
        Contract.CACHE.insertAll(writableDb, caches);
    }

    public void insertCache(final Cache cache) {
        // replace inserts, or replaces a row that conflicts on a unique constraint instead of
        // failing.
        writableDb.replace(Contract.CACHE.TABLE_NAME, null, Contract.CACHE.toContentValues(cache));
    }

    public void updateCache(final Cache cache) {
        final String where = Contract.CACHE.id.columnName + " = ?";
        // A null id becomes the text "null"; if no row matches, nothing is written and no row is
        // created.
        final String[] whereArgs = {String.valueOf(cache.id)};
        writableDb.update(Contract.CACHE.TABLE_NAME, Contract.CACHE.toContentValues(cache), where, whereArgs);
    }
}
