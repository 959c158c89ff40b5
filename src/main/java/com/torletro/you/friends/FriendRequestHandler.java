package com.torletro.you.friends;

import android.content.Context;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.database.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers message requests (chats others started with the user): accept, decline, or decline and
 * block, one chat or a list of them (start: decline all). The chats as the server then has them go
 * to the listener.
 */
public class FriendRequestHandler {

    /**
     * onGroupUpdated/onGroupsUpdated carry the answered chats; onStart, onCompleted (an answer came
     * back) and onUpdateFailed (the server refused or could not be reached) are for those who wait.
     */
    public interface FriendRequestListener {
        default void onStart() {
        }

        void onGroupsUpdated(List<Group> groups);

        void onGroupUpdated(Group group);

        default void onCompleted() {
        }

        default void onUpdateFailed() {
        }
    }

    private final FriendsManager manager;
    private final List<Group> groups;
    private FriendRequestListener listener;

    public FriendRequestHandler(Context context, FriendsManager manager, Group group) {
        this.manager = manager;
        this.groups = new ArrayList<>();
        this.groups.add(group);
    }

    public FriendRequestHandler(Context context, FriendsManager manager, List<Group> groups) {
        this.manager = manager;
        this.groups = new ArrayList<>(groups);
    }

    public void setListener(FriendRequestListener listener) {
        this.listener = listener;
    }

    public void accept() {
        update(groups.get(0), true, null);
    }

    public void decline() {
        update(groups.get(0), false, null);
    }

    public void declineAndBlock() {
        update(groups.get(0), false, true);
    }

    /**
     * Declines every chat given; the listener gets them all once the last answer is in.
     */
    public void start() {
        if (listener != null) {
            listener.onStart();
        }
        final List<Group> updated = new ArrayList<>();
        for (Group group : groups) {
            FriendCallbacks.ResultCallback2<Group> done = result -> {
                updated.add(result != null ? stored(result) : group);
                if (updated.size() == groups.size() && listener != null) {
                    listener.onGroupsUpdated(updated);
                }
            };
            FriendRequests.updateGroup(manager, group.groupId, null, null, false, null, done,
                    error -> done.onResult(null)).execute();
        }
    }

    private void update(Group group, boolean approve, Boolean block) {
        if (listener != null) {
            listener.onStart();
        }
        FriendRequests.updateGroup(manager, group.groupId, null, null, approve, block, result -> {
            if (result != null) {
                stored(result);
            }
            if (listener != null && result != null) {
                listener.onGroupUpdated(result);
                listener.onCompleted();
            }
        }, error -> {
            if (listener != null) {
                listener.onUpdateFailed();
            }
        }).execute();
    }

    /**
     * The answered chat is kept with its new status and the chat lists hear of it (the requests'
     * lists drop it; their own answer listeners leave that to them).
     */
    private static Group stored(Group answered) {
        Group group = DatabaseManager.getGroupDao().getGroup(String.valueOf(answered.groupId));
        if (group != null) {
            group.status = answered.status;
        }
        ChatListHandler.updateGroupInfo(group != null ? group : answered, true);
        return answered;
    }
}
