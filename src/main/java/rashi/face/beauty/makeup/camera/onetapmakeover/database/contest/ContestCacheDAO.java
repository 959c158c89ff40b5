/*
 * Caches contests as JSON in a ContestCache table, keyed by their guid. save looks the guid up
 * through loadContests first, then either updates the existing row or inserts a new one.
 * loadContests binds the requested guids into an IN clause built by buildInClause and rebuilds
 * each contest from its stored JSON. Failures are logged and reported as null, an empty or partial
 * list, or false, never thrown.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.contest;

import android.content.ContentValues;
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
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ContestListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;

public class ContestCacheDAO {
    /**
     * Save ContestListResponse.Contest2
     *
     * @return Contest2 if succeeded, null if failed.
     */

    public static ContestListResponse.Contest2 save(SQLiteDatabase db, ContestListResponse.Contest2 contest) {
        // A row already cached under the same guid turns the save into an update instead of a
        // second insert.
        List<ContestListResponse.Contest2> result = loadContests(db, Collections.singletonList(contest.guid));
        if(!result.isEmpty()) {
            return update(db, contest);
        }

        ContentValues values = contest.toContentValues();
        try {
            // insert reports failure as a negative id rather than throwing. Both that case and any
            // thrown error yield null, while success returns the caller's own contest object.
            long id = db.insert(YmkDatabase.queryString(db, "ContestCache"), null, values);
            if (id < 0) {
                Log.d("ContestsDAO", "db.insert failed. id: " + id);
                return null;
            }
        } catch (Throwable e) {
            Log.e("ContestsDAO", "db.insert exception: " + e.getMessage(), e);
            return null;
        }
        return contest;
    }

    public static ContestListResponse.Contest2 update(SQLiteDatabase db, ContestListResponse.Contest2 contest) {
        ContentValues values = contest.toContentValues();
        try {
            String[] args = new String[1];
            args[0] = contest.guid;
            // Rows are matched by guid through a bound argument, so the guid is never spliced into
            // the SQL text.
            long id = db.update(YmkDatabase.queryString(db, "ContestCache"), values, "ContestGUID=?", args);
            if (id < 0) {
                Log.e("ContestsDAO", "db.insert id: " + contest.guid, new Throwable());
                return null;
            }
        } catch (Throwable e) {
            Log.e("ContestsDAO", "db.insert exception: " + e.getMessage(), e);
            return null;
        }
        return contest;
    }

    public static List<ContestListResponse.Contest2> loadContests(SQLiteDatabase db, List<String> contestIds) {
        Cursor c = null;
        List<ContestListResponse.Contest2> result = new ArrayList<>();
        try {
            final String[] contestCacheColumns = Contract.ContestCache.getColumns();
            // For ids [a, b, c] this gives "ContestGUID IN (?,?,?)". The ids are copied below in
            // the same order, so each placeholder binds the matching id.
            String sql = buildInClause("ContestGUID IN ", contestIds);
            String[] strings = new String[contestIds.size()];
            for (int i = 0; i < contestIds.size(); i++) {
                strings[i] = contestIds.get(i);
            }
            c = db.query("ContestCache", contestCacheColumns, sql, strings, null, null, null, null);
            // An invalid cursor yields the empty list rather than null.
            if (!CursorUtils.isValid(c)) {
                return result;
            }
            int cacheSize = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < cacheSize; i++) {
                int indexJsonString = c.getColumnIndex("JsonString");
                if (indexJsonString < 0) {
                    Log.e("ContestsDAO", "cursor.getColumnIndex() returned negative number");
                    continue;
                }
                String jsonString = c.getString(indexJsonString);
                // Each contest is rebuilt solely from its stored JSON column, not from the other
                // columns.
                result.add(new ContestListResponse.Contest2(new JSONObject(jsonString)));
                c.moveToNext();
            }

        } catch (Throwable t) {
            // Any failure, such as malformed JSON in a row, is logged, and the contests parsed
            // before it are still returned.
            Log.e("ContestsDAO", t.getMessage(), t);
        } finally {
            // Runs on every path, including the early return, so the cursor is released even when
            // parsing throws.
            IO.closeQuietly(c);
        }

        return result;
    }


    private static String buildInClause(String prefix, Collection<String> items) {
        String item = "(";
        // Emits one placeholder per item, comma-separated: two items give "(?,?)", and an empty
        // collection gives "()".
        for (int i = 0; i < items.size(); i++) {
            item += "?";
            if (i < items.size() - 1) {
                item += ",";
            }
        }

        item += ")";
        item = prefix + item;

        return item;
    }


    public static boolean clearAll(SQLiteDatabase db) {
        try {
            // A null where clause deletes every row. The method returns false only when delete
            // throws.
            db.delete(YmkDatabase.queryString(db, "ContestCache"), null, null);
            return true;
        } catch (Throwable t) {
            Log.e("ContestsDAO", t.getMessage(), t);
        }
        return false;
    }
}
