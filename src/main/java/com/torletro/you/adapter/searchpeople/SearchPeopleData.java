/*
 * Holds one people-search row, built from a Friend or a Group, and passes it between screens as a
 * Parcelable. writeToParcel and CREATOR write and read the same five fields in the same order, so
 * that order must be kept in both.
 */
package com.torletro.you.adapter.searchpeople;

import android.os.Parcel;
import android.os.Parcelable;

import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the people search: a user (value is the Friend) or a chat (value is the Group). Two
 * rows are equal when they have the same id, so a list can remove excluded people and the user.
 */
public class SearchPeopleData implements Parcelable {
    public static final Parcelable.Creator<SearchPeopleData> CREATOR = new Parcelable.Creator<SearchPeopleData>() {
        @Override
        public SearchPeopleData createFromParcel(Parcel parcel) {
            SearchPeopleData data = new SearchPeopleData();
            int type = parcel.readInt();
            // -1 stands for a null type, matching writeToParcel; any other value is an index into
            // Type.values().
            data.type = type < 0 ? null : Type.values()[type];
            data.id = parcel.readLong();
            data.name = parcel.readString();
            data.avatarUrl = parcel.readString();
            // value comes back through readValue, so it must be a type that Parcel.writeValue can
            // write when the row is parceled.
            data.value = parcel.readValue(SearchPeopleData.class.getClassLoader());
            return data;
        }

        @Override
        public SearchPeopleData[] newArray(int size) {
            return new SearchPeopleData[size];
        }
    };

    public enum Type {
        USER,
        GROUP
    }

    public Type type;
    public long id;
    public String name;
    /** The user's avatar or the chat's own picture. */
    public String avatarUrl;
    /**
     * The Friend for a USER row and the Group for a GROUP row; ChatDialogActivity casts it to
     * Group for GROUP rows.
     */
    public Object value;

    public static SearchPeopleData fromFriend(Friend friend) {
        SearchPeopleData data = new SearchPeopleData();
        data.type = Type.USER;
        data.id = friend.userId;
        data.name = friend.getDisplayName();
        data.avatarUrl = friend.avatar;
        data.value = friend;
        return data;
    }

    public static List<SearchPeopleData> fromFriends(List<Friend> friends) {
        List<SearchPeopleData> rows = new ArrayList<>();
        for (Friend friend : friends) {
            rows.add(fromFriend(friend));
        }
        return rows;
    }

    public static SearchPeopleData fromGroup(Group group) {
        SearchPeopleData data = new SearchPeopleData();
        data.type = Type.GROUP;
        // For chat rows, id holds the group id; for user rows it holds the user id.
        data.id = group.groupId;
        data.name = group.displayName;
        data.avatarUrl = group.avatar;
        data.value = group;
        return data;
    }

    public static List<SearchPeopleData> fromGroups(List<Group> groups) {
        List<SearchPeopleData> rows = new ArrayList<>();
        for (Group group : groups) {
            rows.add(fromGroup(group));
        }
        return rows;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The ordinal of the type, or -1 when it is null.
        parcel.writeInt(type == null ? -1 : type.ordinal());
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(avatarUrl);
        parcel.writeValue(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id is compared, so a user row and a chat row with the same number count as
        // equal.
        return other instanceof SearchPeopleData && ((SearchPeopleData) other).id == id;
    }

    @Override
    public int hashCode() {
        // The hash uses the id alone, matching equals, so rows behave alike in hash sets and maps.
        return Long.hashCode(id);
    }
}
