package com.torletro.you.adapter.searchpeople;

import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the people search: a user (value is the Friend) or a chat (value is the Group). Two
 * rows are equal when they are of the same type and id, so a list can remove excluded people.
 */
public class SearchPeopleData {

    public enum Type {
        USER,
        GROUP
    }

    public Type type;
    public long id;
    public String name;
    public Object value;

    public static SearchPeopleData fromFriend(Friend friend) {
        SearchPeopleData data = new SearchPeopleData();
        data.type = Type.USER;
        data.id = friend.userId;
        data.name = friend.getDisplayName();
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
        data.id = group.groupId;
        data.name = group.displayName;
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
    public boolean equals(Object other) {
        return other instanceof SearchPeopleData && ((SearchPeopleData) other).type == type && ((SearchPeopleData) other).id == id;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Long.hashCode(id);
    }
}
