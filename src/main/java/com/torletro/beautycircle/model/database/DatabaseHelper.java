package com.torletro.beautycircle.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the Beauty Circle database and makes its tables. Its content is a cache of the server,
 * so a new schema version starts it empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "BeautyCircle.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Contract.CACHE.CREATE_TABLE_COMMAND);
        db.execSQL(Contract.CLOUD_ALBUM.CREATE_TABLE_COMMAND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Contract.CACHE.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Contract.CLOUD_ALBUM.TABLE_NAME);
        onCreate(db);
    }
}
