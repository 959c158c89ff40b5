package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.you.DatabaseManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores and reads chat messages.
 */
public class MessageDao {

    /**
     * Adds the message, or replaces the one stored under the same id. False when the write fails.
     */
    public boolean insert(MessageObj message) {
        ContentValues values = new ContentValues();
        values.put("MessageId", message.getMessageId());
        values.put("ChatId", message.getChatId());
        values.put("SenderId", message.getSenderId());
        values.put("MessageType", message.getMessageType().name());
        values.put("Content", message.getContent());
        values.put("CreateTime", message.getCreateTime().getTime());
        return DatabaseManager.getWritableDatabase2().insertWithOnConflict(SqliteHelper.TABLE_MESSAGE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The message stored under this id, or null.
     */
    public MessageObj getMessage(String messageId) {
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_MESSAGE,
                new String[]{"MessageId", "ChatId", "SenderId", "MessageType", "Content", "CreateTime"},
                "MessageId = ?", new String[]{messageId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new MessageObj(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    MessageObj.MessageType.valueOf(cursor.getString(3)), cursor.getString(4), new Date(cursor.getLong(5)));
        }
    }

    /**
     * How many messages of the chat that others sent are not read yet.
     */
    public int getUnreadCount(String chatId, String myJid) {
        return (int) DatabaseUtils.queryNumEntries(DatabaseManager.getReadableDatabase2(), SqliteHelper.TABLE_MESSAGE,
                "ChatId = ? AND IsRead = 0 AND IFNULL(SenderId, '') <> ?", new String[]{chatId, myJid == null ? "" : myJid});
    }

    /**
     * The messages stored as they came, their content still the raw message stanza (XML) that
     * MessageParser reads; oldest first. Saving the parsed stanza replaces the row (same id).
     */
    public List<MessageObj> getNewMessages() {
        List<MessageObj> messages = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_MESSAGE,
                new String[]{"MessageId", "ChatId", "SenderId", "MessageType", "Content", "CreateTime"},
                "Content LIKE ?", new String[]{"<message%"}, null, null, "CreateTime")) {
            while (cursor.moveToNext()) {
                messages.add(new MessageObj(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        MessageObj.MessageType.valueOf(cursor.getString(3)), cursor.getString(4), new Date(cursor.getLong(5))));
            }
        }
        return messages;
    }

    /**
     * The chat's messages, oldest first (those made in the same millisecond in the order stored).
     */
    public List<MessageObj> getMessages(String chatId) {
        List<MessageObj> messages = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_MESSAGE,
                new String[]{"MessageId", "ChatId", "SenderId", "MessageType", "Content", "CreateTime"},
                "ChatId = ?", new String[]{chatId}, null, null, "CreateTime, rowid")) {
            while (cursor.moveToNext()) {
                messages.add(new MessageObj(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        MessageObj.MessageType.valueOf(cursor.getString(3)), cursor.getString(4), new Date(cursor.getLong(5))));
            }
        }
        return messages;
    }

    /**
     * The user has seen every message of the chat.
     */
    public void markRead(String chatId) {
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        DatabaseManager.getWritableDatabase2().update(SqliteHelper.TABLE_MESSAGE, values, "ChatId = ?", new String[]{chatId});
    }

    /**
     * Moves the messages of one chat to another chat id.
     */
    public void replaceGroupId(String oldChatId, String newChatId) {
        ContentValues values = new ContentValues();
        values.put("ChatId", newChatId);
        DatabaseManager.getWritableDatabase2().update(SqliteHelper.TABLE_MESSAGE, values, "ChatId = ?", new String[]{oldChatId});
    }
}
