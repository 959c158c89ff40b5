/*
 * Keeps the GroupMember rows, one per user in a chat, through DatabaseManager's databases;
 * ProfileDao.getGroupMembers turns getMemberIds' ids into stored users.
 */
package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.you.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores who is a member of which chat.
 */
public class TaskDao {

    /**
     * Ids come ascending by UserId; a group with no rows gives an empty list, never null.
     */
    public List<Long> getMemberIds(long groupId) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_GROUP_MEMBER, new String[]{"UserId"},
                "GroupId = ?", new String[]{String.valueOf(groupId)}, null, null, "UserId")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    public void addMember(long groupId, long userId) {
        ContentValues values = new ContentValues();
        values.put("GroupId", groupId);
        values.put("UserId", userId);
        // Adding a pair already stored leaves its single row and inserts nothing, with no
        // exception.
        DatabaseManager.getWritableDatabase2().insertWithOnConflict(SqliteHelper.TABLE_GROUP_MEMBER, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeMember(long groupId, long userId) {
        // A pair not stored deletes no rows and is no error.
        DatabaseManager.getWritableDatabase2().delete(SqliteHelper.TABLE_GROUP_MEMBER, "GroupId = ? AND UserId = ?",
                new String[]{String.valueOf(groupId), String.valueOf(userId)});
    }
}
