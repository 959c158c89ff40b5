package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torletro.you.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the chats the user takes part in, with what the chat list shows of each.
 */
public class GroupDao {
    private static final String[] COLUMNS = {"GroupId", "GroupType", "DisplayName", "Jid", "Avatar", "AvatarUrl1",
            "AvatarUrl2", "MemberCount", "Status", "ChatId", "AlbumId", "LastMessage", "IsMuted", "IsOfficial"};

    /**
     * The chat stored under this id, or null.
     */
    public Group getGroup(String groupId) {
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_GROUP, COLUMNS,
                "GroupId = ?", new String[]{groupId}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Adds the chat, or replaces the one stored under its id.
     */
    public void insertOrUpdate(Group group) {
        ContentValues values = new ContentValues();
        values.put("GroupId", group.groupId);
        values.put("GroupType", group.groupType);
        values.put("DisplayName", group.displayName);
        values.put("Jid", group.jid);
        values.put("Avatar", group.avatar);
        values.put("AvatarUrl1", group.avatarUrl1);
        values.put("AvatarUrl2", group.avatarUrl2);
        values.put("MemberCount", group.memberCount);
        values.put("Status", group.status);
        values.put("ChatId", group.chatId);
        values.put("AlbumId", group.albumId);
        values.put("LastMessage", group.lastMessage);
        values.put("IsMuted", group.isMuted ? 1 : 0);
        values.put("IsOfficial", group.isOfficial ? 1 : 0);
        DatabaseManager.getWritableDatabase2().insertWithOnConflict(SqliteHelper.TABLE_GROUP, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The one-to-one chats; their jid is the other person's.
     */
    public List<Group> getDualGroups() {
        return query("GroupType = ?", new String[]{"Dual"});
    }

    /**
     * The group chats, which a post or a message can be shared to.
     */
    public List<Group> getShareGroups() {
        return query("IFNULL(GroupType, '') <> ?", new String[]{"Dual"});
    }

    /**
     * The chats the user answered this way (PENDING, APPROVED, DECLINED).
     */
    public List<Group> getGroupsWithStatus(String status) {
        return query("Status = ?", new String[]{status});
    }

    /**
     * The official chat the app's broadcasts arrive in, or null.
     */
    public Group getOfficialGroup() {
        List<Group> groups = query("IsOfficial = ?", new String[]{"1"});
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * The chat with this jid (for a one-to-one chat, the other person's), or null.
     */
    public Group getGroupByJid(String jid) {
        List<Group> groups = query("Jid = ?", new String[]{jid});
        return groups.isEmpty() ? null : groups.get(0);
    }

    private List<Group> query(String selection, String[] args) {
        List<Group> groups = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getReadableDatabase2().query(SqliteHelper.TABLE_GROUP, COLUMNS,
                selection, args, null, null, "GroupId")) {
            while (cursor.moveToNext()) {
                groups.add(read(cursor));
            }
        }
        return groups;
    }

    public void deleteGroup(String groupId) {
        DatabaseManager.getWritableDatabase2().delete(SqliteHelper.TABLE_GROUP, "GroupId = ?", new String[]{groupId});
    }

    private static Group read(Cursor cursor) {
        Group group = new Group();
        group.groupId = cursor.getLong(0);
        group.groupType = cursor.getString(1);
        group.displayName = cursor.getString(2);
        group.jid = cursor.getString(3);
        group.avatar = cursor.getString(4);
        group.avatarUrl1 = cursor.getString(5);
        group.avatarUrl2 = cursor.getString(6);
        group.memberCount = cursor.getInt(7);
        group.status = cursor.getString(8);
        group.chatId = cursor.getString(9);
        group.albumId = cursor.getString(10);
        group.lastMessage = cursor.getString(11);
        group.isMuted = cursor.getInt(12) != 0;
        group.isOfficial = cursor.getInt(13) != 0;
        return group;
    }
}
