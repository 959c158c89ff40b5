/*
 * Opens the chat module's SQLite database u2.sqlite through SQLiteOpenHelper, which calls onCreate
 * on the first open on a device without that file, to build six tables and one index. The DAOs of
 * this package reach the tables by the name constants below.
 */
package com.torletro.you.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torletro.you.DatabaseManager;

/**
 * Creates the chat module's database: the messages of every chat, the media records that messages
 * and albums point at, the users met in chats, the members of each chat, the chats themselves and
 * the user's sticker packs.
 */
public class SqliteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "u2.sqlite";

    /**
     * These names are package-private, shared with this package's DAOs such as ProfileDao and
     * TaskDao; only the sticker pack table's name is public.
     */
    static final String TABLE_MESSAGE = "Message";
    static final String TABLE_MEDIA = "Media";
    static final String TABLE_USER = "User";
    static final String TABLE_GROUP_MEMBER = "GroupMember";
    static final String TABLE_GROUP = "ChatGroup";
    public static final String TABLE_STICKER_PACK = "StickerPack";

    public SqliteHelper(Context context, DatabaseErrorHandler errorHandler) {
        // DatabaseManager.VERSION must parse as an integer of at least 1, or the constructor
        // throws; raising it above the stored version makes SQLiteOpenHelper call onUpgrade.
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
                + "CreateTime INTEGER NOT NULL, "
                + "IsRead INTEGER NOT NULL DEFAULT 0)");
        // Serves listing one chat's messages in time order: rows are found by ChatId and come
        // already sorted by CreateTime.
        db.execSQL("CREATE INDEX MessageChatIndex ON " + TABLE_MESSAGE + " (ChatId, CreateTime)");
        db.execSQL("CREATE TABLE " + TABLE_MEDIA + " ("
                + "MediaId INTEGER PRIMARY KEY, "
                + "AlbumId TEXT, "
                + "Record TEXT NOT NULL)");
        // UserId is UNIQUE apart from the _id row id, so ProfileDao.update's insert of an already
        // stored user fails rather than adding a second row; IsBlocked and IsFollowing hold 0 or
        // 1.
        db.execSQL("CREATE TABLE " + TABLE_USER + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "UserId INTEGER UNIQUE NOT NULL, "
                + "Jid TEXT, "
                + "DisplayName TEXT, "
                + "Avatar TEXT, "
                + "IsBlocked INTEGER NOT NULL DEFAULT 0, "
                + "IsFollowing INTEGER NOT NULL DEFAULT 0)");
        // The pair key keeps one row per membership, which TaskDao.addMember's ignore-on-conflict
        // relies on.
        db.execSQL("CREATE TABLE " + TABLE_GROUP_MEMBER + " ("
                + "GroupId INTEGER NOT NULL, "
                + "UserId INTEGER NOT NULL, "
                + "PRIMARY KEY (GroupId, UserId))");
        db.execSQL("CREATE TABLE " + TABLE_STICKER_PACK + " ("
                + "PackId INTEGER PRIMARY KEY, "
                + "PackName TEXT, "
                + "isShowed INTEGER NOT NULL DEFAULT 0)");
        // GROUP is an SQL keyword, so the table is named ChatGroup.
        db.execSQL("CREATE TABLE " + TABLE_GROUP + " ("
                + "GroupId INTEGER PRIMARY KEY, "
                + "GroupType TEXT, "
                + "DisplayName TEXT, "
                + "Jid TEXT, "
                + "Avatar TEXT, "
                + "AvatarUrl1 TEXT, "
                + "AvatarUrl2 TEXT, "
                + "MemberCount INTEGER NOT NULL DEFAULT 0, "
                + "Status TEXT, "
                + "ChatId TEXT, "
                + "AlbumId TEXT, "
                + "LastMessage TEXT, "
                + "IsMuted INTEGER NOT NULL DEFAULT 0, "
                + "IsOfficial INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
