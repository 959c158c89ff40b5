package com.torletro.you;

import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the chat lists (their adapters register here) that a chat came, changed or went.
 */
public class ChatListHandler {

    public enum ChangedType {
        GROUP_CREATE,
        GROUP_UPDATE,
        GROUP_DELETE
    }

    public interface OnChatListChangedListener {
        void onChanged(ChangedType type, long groupId);
    }

    private static final List<OnChatListChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static void registerListener(OnChatListChangedListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(OnChatListChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * A chat's stored details changed (its last message, ...); the lists show it again.
     */
    public static void notifyGroupUpdated(long groupId) {
        for (OnChatListChangedListener listener : listeners) {
            listener.onChanged(ChangedType.GROUP_UPDATE, groupId);
        }
    }

    /**
     * A chat was taken off this device; the lists drop it.
     */
    public static void notifyGroupDeleted(long groupId) {
        for (OnChatListChangedListener listener : listeners) {
            listener.onChanged(ChangedType.GROUP_DELETE, groupId);
        }
    }

    /**
     * Keeps the chats the user may write to: taken (approved), and not the official one.
     */
    public static void filterGroups(List<Group> groups) {
        for (Iterator<Group> it = groups.iterator(); it.hasNext(); ) {
            Group group = it.next();
            if (!"APPROVED".equals(group.status) || group.isBroadcast()) {
                it.remove();
            }
        }
    }

    /**
     * A chat was made (ChatroomCreator).
     */
    public static void addChatroom(long groupId) {
        for (OnChatListChangedListener listener : listeners) {
            listener.onChanged(ChangedType.GROUP_CREATE, groupId);
        }
    }

    /**
     * Fills in what the chat list shows of a chat from its stored members: a one-to-one chat
     * without a name takes the other person's name (once the user's own id is known: till then the
     * user is among the others), and the first two other members' avatars stand in for a chat
     * without a picture of its own. The chat is stored again; with notify the lists
     * hear that it changed.
     */
    public static void updateGroupInfo(Group group, boolean notify) {
        long myId = UserSession.getInstance().getUserId();
        List<Friend> others = new ArrayList<>();
        for (long userId : DatabaseManager.getTaskDao().getMemberIds(group.groupId)) {
            Friend friend = DatabaseManager.getProfileDao().getFriend(String.valueOf(userId));
            if (userId != myId && friend != null) {
                others.add(friend);
            }
        }
        if ("Dual".equals(group.groupType) && (group.displayName == null || group.displayName.isEmpty())
                && !others.isEmpty() && myId != 0) {
            group.displayName = others.get(0).getDisplayName();
        }
        group.avatarUrl1 = others.size() > 0 ? others.get(0).avatar : null;
        group.avatarUrl2 = others.size() > 1 ? others.get(1).avatar : null;
        DatabaseManager.getGroupDao().insertOrUpdate(group);
        if (notify) {
            for (OnChatListChangedListener listener : listeners) {
                listener.onChanged(ChangedType.GROUP_UPDATE, group.groupId);
            }
        }
    }

    /**
     * The stored chats the user took, with what the list shows of each.
     */
    public static List<Group> loadApprovedGroups() {
        return loadGroups("APPROVED");
    }

    /**
     * The stored message requests, with what the list shows of each.
     */
    public static List<Group> loadPendingGroups() {
        return loadGroups("PENDING");
    }

    private static List<Group> loadGroups(String status) {
        List<Group> groups = DatabaseManager.getGroupDao().getGroupsWithStatus(status);
        for (Group group : groups) {
            updateGroupInfo(group, false);
        }
        return groups;
    }

    /**
     * Takes the chat off this device. The lists are not told: the one that asked removes its row.
     */
    public static void deleteGroup(Group group) {
        DatabaseManager.getGroupDao().deleteGroup(String.valueOf(group.groupId));
    }
}
