package com.torletro.you.friends;

/**
 * The signed-in user as the server describes them (FriendRequests.getUserInfo).
 */
public class UserInfo {
    public long userId;
    public String jid;
    public String displayName;
    public String avatar;
}
