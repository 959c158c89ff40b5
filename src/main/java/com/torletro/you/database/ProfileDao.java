package com.torletro.you.database;

import android.content.ContentValues;

import com.torletro.you.DatabaseManager;
import com.torletro.you.friends.Friend;

import java.util.List;

/**
 * Stores the users met in chats (their profile: name, avatar, blocked, followed).
 */
public class ProfileDao {

    /**
     * Writes the given columns of the user; a user not stored yet is added with all their columns.
     */
    public void update(Friend friend, List<String> columns) {
        ContentValues values = friend.toColumnValues(columns);
        int updated = DatabaseManager.getWritableDatabase2().update(SqliteHelper.TABLE_USER, values, "UserId = ?",
                new String[]{String.valueOf(friend.userId)});
        if (updated == 0) {
            DatabaseManager.getWritableDatabase2().insert(SqliteHelper.TABLE_USER, null, friend.toColumnValues(Friend.EXTENDED_FIELDS));
        }
    }
}
