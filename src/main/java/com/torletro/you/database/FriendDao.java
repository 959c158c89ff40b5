package com.torletro.you.database;

import android.database.Cursor;

import com.torletro.you.DatabaseManager;
import com.torletro.you.friends.Friend;

/**
 * The chat module's store of friend data; DatabaseManager creates it. Reads the users met in
 * chats (the table ProfileDao writes) by their chat address.
 */
public class FriendDao {

    /**
     * The stored user whose chat address (jid) this is, or null.
     */
    public Friend getFriend(String jid) {
        if (jid == null) {
            return null;
        }
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_USER,
                new String[]{"_id", "UserId", "Jid", "DisplayName", "Avatar", "IsBlocked", "IsFollowing"},
                "Jid = ?", new String[]{jid}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Friend(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5) != 0, cursor.getInt(6) != 0);
        }
    }
}
