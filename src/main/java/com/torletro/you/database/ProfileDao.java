package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.DatabaseManager;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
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

    /**
     * The stored user with this id, or null.
     */
    public Friend getFriend(String userId) {
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_USER,
                new String[]{"_id", "UserId", "Jid", "DisplayName", "Avatar", "IsBlocked", "IsFollowing"},
                "UserId = ?", new String[]{userId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Friend(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5) != 0, cursor.getInt(6) != 0);
        }
    }

    /**
     * The stored users among these ids.
     */
    public List<Friend> getFriends(List<Long> userIds) {
        List<Friend> friends = new ArrayList<>();
        for (long userId : userIds) {
            Friend friend = getFriend(String.valueOf(userId));
            if (friend != null) {
                friends.add(friend);
            }
        }
        return friends;
    }

    /**
     * The stored users the user follows.
     */
    public List<Friend> getFollowings() {
        List<Friend> friends = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_USER,
                new String[]{"UserId"}, "IsFollowing = ?", new String[]{"1"}, null, null, "UserId")) {
            while (cursor.moveToNext()) {
                friends.add(getFriend(cursor.getString(0)));
            }
        }
        return friends;
    }

    /**
     * The stored users who are members of the group.
     */
    public List<Friend> getGroupMembers(long groupId) {
        return getFriends(DatabaseManager.getTaskDao().getMemberIds(groupId));
    }

    /**
     * Writes one column of the user (userId).
     */
    public void updateFriendField(String userId, Friend friend, String column) {
        update(friend, java.util.Collections.singletonList(column));
    }
}
