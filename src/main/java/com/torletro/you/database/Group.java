package com.torletro.you.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.torletro.you.utility.JsonUtils;
import com.google.gson.Gson;

import java.text.Collator;
import java.util.Comparator;

/**
 * A chat: a talk with one friend or a group of members, as the server describes it, with what the
 * chat list shows of it (its last message, its first two members' avatars, whether it is muted).
 */
public class Group implements Parcelable {
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel parcel) {
            return new Group(parcel);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public long groupId;
    public String groupType;
    public String displayName;
    public String jid;
    /** The chat's own picture; empty when it has none. */
    public String avatar;
    /** The avatars of the first two members, shown when the chat has no picture of its own. */
    public String avatarUrl1;
    public String avatarUrl2;
    public int memberCount;
    /** Whether the user took the chat: "PENDING" (a message request), "APPROVED" or "DECLINED". */
    public String status;
    /** The album of the chat's own picture (its avatar). */
    public String chatId;
    /** The album of the pictures and videos sent in the chat. */
    public String albumId;
    /** The chat's last message as JSON (content, time, postThumbnail); null before any message. */
    public String lastMessage;
    public boolean isMuted;
    /** The official chat the app's broadcasts arrive in. */
    public boolean isOfficial;

    public Group() {
    }

    /** A chat from its JSON form, as the server and push messages carry it. */
    public Group(String json) {
        updateFrom(new Gson().fromJson(json, Group.class));
    }

    private Group(Parcel parcel) {
        groupId = parcel.readLong();
        groupType = parcel.readString();
        displayName = parcel.readString();
        jid = parcel.readString();
        avatar = parcel.readString();
        avatarUrl1 = parcel.readString();
        avatarUrl2 = parcel.readString();
        memberCount = parcel.readInt();
        status = parcel.readString();
        chatId = parcel.readString();
        albumId = parcel.readString();
        lastMessage = parcel.readString();
        isMuted = parcel.readInt() != 0;
        isOfficial = parcel.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(groupId);
        parcel.writeString(groupType);
        parcel.writeString(displayName);
        parcel.writeString(jid);
        parcel.writeString(avatar);
        parcel.writeString(avatarUrl1);
        parcel.writeString(avatarUrl2);
        parcel.writeInt(memberCount);
        parcel.writeString(status);
        parcel.writeString(chatId);
        parcel.writeString(albumId);
        parcel.writeString(lastMessage);
        parcel.writeInt(isMuted ? 1 : 0);
        parcel.writeInt(isOfficial ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A chat is the same chat as another with its id, whatever else was read at another time.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Group && ((Group) obj).groupId == groupId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(groupId);
    }

    /**
     * A chat the server has given an id and an address.
     */
    public boolean isValid() {
        return groupId > 0 && jid != null && !jid.isEmpty();
    }

    /**
     * A chat with a picture of its own shows that one picture instead of two member avatars.
     */
    public boolean hasSingleAvatar() {
        return avatar != null && !avatar.isEmpty() && !avatar.equals("null");
    }

    /**
     * The official chat the app's broadcasts arrive in: it takes the fields of the official chat
     * the server names now, and the people search leaves it out.
     */
    public boolean isBroadcast() {
        return isOfficial;
    }

    /**
     * Takes every field of the other chat, the same chat as stored more recently.
     */
    public void updateFrom(Group other) {
        groupId = other.groupId;
        groupType = other.groupType;
        displayName = other.displayName;
        jid = other.jid;
        avatar = other.avatar;
        avatarUrl1 = other.avatarUrl1;
        avatarUrl2 = other.avatarUrl2;
        memberCount = other.memberCount;
        status = other.status;
        chatId = other.chatId;
        albumId = other.albumId;
        lastMessage = other.lastMessage;
        isMuted = other.isMuted;
        isOfficial = other.isOfficial;
    }

    /**
     * The chat with the newest last message first; chats without a message time go last.
     */
    public static class LastMessageComparator implements Comparator<Group> {
        @Override
        public int compare(Group first, Group second) {
            return Long.compare(timeOf(second), timeOf(first));
        }

        private static long timeOf(Group group) {
            String time = group.lastMessage == null ? "" : JsonUtils.getValue(group.lastMessage, "time");
            try {
                return time.isEmpty() ? 0 : Long.parseLong(time);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * By name, as the user's language sorts; chats without a name first.
     */
    public static class NameComparator implements Comparator<Group> {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Group first, Group second) {
            return collator.compare(first.displayName == null ? "" : first.displayName,
                    second.displayName == null ? "" : second.displayName);
        }
    }
}
