package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Small helpers for cursors, transactions and the lists the DAOs put into SQL. */
public final class CursorUtils {

    private CursorUtils() {
    }

    /** The cursor is open. */
    public static boolean isValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }

    /** The cursor has rows. */
    public static boolean hasRows(Cursor cursor) {
        return isValid(cursor) && cursor.getCount() > 0;
    }

    /** The media store still has the image with this id. */
    public static boolean checkPhotoExists(android.content.Context context, long imageId) {
        try (Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Images.Media._ID},
                android.provider.MediaStore.Images.Media._ID + "=?",
                new String[]{String.valueOf(imageId)}, null)) {
            return hasRows(cursor);
        }
    }

    /** The cursor has rows and is moved to the first. */
    public static boolean hasFirst(Cursor cursor) {
        return hasRows(cursor) && cursor.moveToFirst();
    }

    public static boolean moveToFirst(Cursor cursor) {
        return hasFirst(cursor);
    }

    /** Moves the cursor to its first row and hands it back. */
    public static Cursor toFirst(Cursor cursor) {
        if (isValid(cursor)) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /** Runs the work in one transaction: all of it is written, or none if it throws. */
    public static void runInTransaction(SQLiteDatabase db, Runnable work) {
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The values as SQL string literals, quoted and escaped, joined by commas. */
    public static String toInClause(Iterable<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, String.valueOf(value));
        }
        return sb.toString();
    }

    public static String toSqlList(Iterable<?> values) {
        return toInClause(values);
    }

    public static long getRowCount(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    public static List<String> getTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=?", new String[]{"table"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
