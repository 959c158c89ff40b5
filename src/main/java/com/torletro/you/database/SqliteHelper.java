package com.torletro.you.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torletro.you.DatabaseManager;

/**
 * Creates the chat module's database: the messages of every chat and the media records that
 * messages and albums point at.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "u2.sqlite";

    static final String TABLE_MESSAGE = "Message";
    static final String TABLE_MEDIA = "Media";

    public SqliteHelper(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_NAME, null, Integer.parseInt(DatabaseManager.VERSION), errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ("
                + "MessageId TEXT PRIMARY KEY, "
                + "ChatId TEXT NOT NULL, "
                + "SenderId TEXT, "
                + "MessageType TEXT NOT NULL, "
                + "Content TEXT, "
                + "CreateTime INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX MessageChatIndex ON " + TABLE_MESSAGE + " (ChatId, CreateTime)");
        db.execSQL("CREATE TABLE " + TABLE_MEDIA + " ("
                + "MediaId INTEGER PRIMARY KEY, "
                + "AlbumId TEXT, "
                + "Record TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
