/*
 * Keeps one ItemRecord row per guid, writing each field to its own column and rebuilding the
 * record from those columns on read. Writes use CONFLICT_REPLACE against the unique Guid, so
 * storing a guid again removes the old row and inserts a fresh one with a new _id. Each method
 * creates the table first if it is absent. A shorter insert builds a record from a TemplateItem
 * and its folder, and deletes can remove many guids at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import java.io.File;
import java.util.Collection;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.unzipped.UnzippedTemplate;

/**
 * The downloaded items, one row per guid: a later download of the same guid replaces the row.
 */
public final class ItemRecordDao {
    private static final String TABLE = "ItemRecord";
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Guid TEXT NOT NULL UNIQUE, ItemType TEXT,"
            + " MetadataId INTEGER, DownloadTime INTEGER, Folder TEXT, FolderVersion INTEGER, CategoryId INTEGER,"
            + " Name TEXT, Description TEXT, BuiltIn INTEGER DEFAULT 0, Ext1 TEXT)";
    /**
     * This column order fixes the cursor indexes getByGuid reads: 0 is ItemType, 1 is Guid, 6 is
     * CategoryId and 10 is Ext1.
     */
    private static final String[] COLUMNS = {"ItemType", "Guid", "MetadataId", "DownloadTime", "Folder",
            "FolderVersion", "CategoryId", "Name", "Description", "BuiltIn", "Ext1"};

    private ItemRecordDao() {
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE);
    }

    /** Stores the record under its guid; false when the insert failed. */
    public static boolean insert(SQLiteDatabase db, ItemRecord record) {
        createTable(db);
        ContentValues values = new ContentValues();
        values.put("ItemType", record.getItemType());
        values.put("Guid", record.getGuid());
        values.put("MetadataId", record.getMetadataId());
        values.put("DownloadTime", record.getDownloadTime());
        values.put("Folder", record.getTemplate().getFolder().getAbsolutePath());
        values.put("FolderVersion", record.getTemplate().getVersion());
        // A null category leaves CategoryId unset, so it stays NULL and getByGuid reads it back as
        // a null type.
        if (record.getCategoryType() != null) {
            values.put("CategoryId", record.getCategoryType().id());
        }
        values.put("Name", record.getName());
        values.put("Description", record.getDescription());
        // BuiltIn is kept as 1 or 0, and any non-zero value reads back as true.
        values.put("BuiltIn", record.isBuiltIn() ? 1 : 0);
        values.put("Ext1", record.getExtra());
        long rowId = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId < 0) {
            Log.e("ItemRecordDao", "insert failed: " + record.getGuid());
        }
        // insertWithOnConflict returns -1 on failure, so a negative id gives false.
        return rowId >= 0;
    }

    /**
     * Records a template item of the template service downloaded into the folder. Its id is the
     * item id of its metadata.
     */
    public static boolean insert(SQLiteDatabase db, File folder, TemplateItem item) {
        // The record gets the current time, folder version 0, no category, an empty name,
        // description and extra, and is not built-in.
        return insert(db, new ItemRecord(item.getType(), item.getGuid(), parseId(item.getId()),
                System.currentTimeMillis(), new UnzippedTemplate(folder.getAbsoluteFile(), 0), null, "", "",
                false, ""));
    }

    private static long parseId(String id) {
        try {
            // For example, "42" gives 42, while a non-numeric id is logged and stored as -1.
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            Log.e("ItemRecordDao", "not an item id: " + id);
            return -1;
        }
    }

    /** The record of the guid, or null. */
    public static ItemRecord getByGuid(SQLiteDatabase db, String guid) {
        createTable(db);
        try (Cursor cursor = db.query(TABLE, COLUMNS, "Guid=?", new String[]{guid}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CategoryType type = cursor.isNull(6) ? null : CategoryType.fromId(cursor.getLong(6));
            return new ItemRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                    new UnzippedTemplate(new File(cursor.getString(4)), cursor.getInt(5)), type,
                    cursor.getString(7), cursor.getString(8), cursor.getInt(9) != 0, cursor.getString(10));
        } catch (Exception e) {
            // Any failure while reading the row is logged and gives null, so null means either no
            // such guid or a row that could not be read.
            Log.e("ItemRecordDao", "getByGuid " + guid, e);
            return null;
        }
    }

    /** Removes the records of the palettes' guids. */
    public static void deleteByPaletteIds(SQLiteDatabase db, Collection<String> paletteIds) {
        createTable(db);
        if (paletteIds.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        // One placeholder per guid, so two guids give "?,?", matched in count and order by the
        // array from toArray.
        for (int i = 0; i < paletteIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        db.delete(TABLE, "Guid IN (" + in + ")", paletteIds.toArray(new String[0]));
    }
}
