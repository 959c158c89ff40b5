package com.torletro.you;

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
     * A chat was made (ChatroomCreator).
     */
    public static void addChatroom(long groupId) {
        for (OnChatListChangedListener listener : listeners) {
            listener.onChanged(ChangedType.GROUP_CREATE, groupId);
        }
    }
}
