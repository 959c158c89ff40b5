/*
 * Links events to template GUIDs in the EventTemplate table, with one row per event and template
 * pair. getTemplateGuids collects the GUIDs for one event, insert stores an EventTemplateRow's
 * values, and delete removes one pair. Read and delete failures are logged and turned into an
 * empty set or false, while insert logs and rethrows.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;

public class EventTemplateDao {
   

    public static Collection<String> getTemplateGuids(SQLiteDatabase db, String eventId) {
        Cursor cursor = null;
        try {
            cursor = db.query("EventTemplate", Contract.EventTemplate.getAllColumns(), "EventId=?", new String[]{eventId}, null, null, null);
            // With no first row, callers get an empty immutable set rather than null.
            if (!CursorUtils.moveToFirst(cursor)) {
                return Collections.emptySet();
            }
            // A HashSet drops duplicate GUIDs, so two rows linking the same template to one event
            // give one entry.
            Collection<String> templateGUIDs = new HashSet();
            do {
                templateGUIDs.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
            } while (cursor.moveToNext());
            return templateGUIDs;
        } catch (Throwable t) {
            Log.e("EventTemplateDao", t.getMessage(), t);
            return Collections.emptySet();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    public static EventTemplateRow insert(SQLiteDatabase db, EventTemplateRow row) {
        ContentValues values = row.toContentValues();
        try {
            Log.v("EventTemplateDao", "db.insert to EventTemplate: " + values);
            String table = YmkDatabase.queryString(db, "EventTemplate");
            long rowId = db.insert(table, null, values);
            // A negative row id means the insert failed, which returns null instead of throwing.
            if (rowId < 0) {
                Log.e("EventTemplateDao", "db.insert failed. id: " + rowId);
                return null;
            }
            return row;
        } catch (Throwable t) {
            Log.e("EventTemplateDao", "db.insert exception: " + t.getMessage());
            throw Exceptions.propagate(t);
        }
    }

    public static boolean delete(SQLiteDatabase db, String eventId, String tmplGUID) {
        try {
            String table = YmkDatabase.queryString(db, "EventTemplate");
            String whereClause = "EventId=? AND TemplateGUID=?";
            String[] whereArgs = new String[]{eventId, tmplGUID};
            int rowsAffected = db.delete(table, whereClause, whereArgs);
            // Only exactly one removed row counts as success, so zero matches or duplicate links
            // both return false even though duplicates are still deleted.
            if (rowsAffected != 1) {
                Log.d("EventTemplateDao", "[delete] " + " delete event id: " + eventId + ", templateGUID: " + tmplGUID + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.e("EventTemplateDao", t.getMessage(), t);
            return false;
        }
    }
}
