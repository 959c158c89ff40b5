package com.torletro.you.database;

/**
 * A chat: a talk with one friend or a group of members, as the server describes it.
 */
public class Group {
    public long groupId;
    public String groupType;
    public String displayName;
    public String jid;
    public String avatar;
    public int memberCount;
    /** Whether the user took the chat: "PENDING" (a message request), "APPROVED" or "DECLINED". */
    public String status;
    /** The album of the chat's own picture (its avatar). */
    public String chatId;
    /** The album of the pictures and videos sent in the chat. */
    public String albumId;
}
