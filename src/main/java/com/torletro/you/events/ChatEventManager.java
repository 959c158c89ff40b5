package com.torletro.you.events;

import com.torletro.you.database.MessageObj;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat module's event messages (a profile updated, a member added to or gone from a group):
 * the screens that show what they change listen here while they are open.
 */
public class ChatEventManager {
    /** Hears an event message (message) with its fields (data: eventType, actor, groupId, ...). */
    public interface ChatEventListener {
        /** Whether the listener handled the event. */
        boolean onChatEvent(MessageObj message, Map<String, String> data);
    }

    private static final ChatEventManager instance = new ChatEventManager();

    private final List<ChatEventListener> listeners = new CopyOnWriteArrayList<>();

    public static ChatEventManager getInstance() {
        return instance;
    }

    public void addListener(ChatEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChatEventListener listener) {
        listeners.remove(listener);
    }
}
