package com.torletro.you.chat;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;

/**
 * The chat module's view of the user's conversations as a whole: what is still unread in each.
 */
public class ChatConnector {
    private static ChatConnector instance;

    private ChatConnector() {
    }

    public static synchronized ChatConnector getInstance() {
        if (instance == null) {
            instance = new ChatConnector();
        }
        return instance;
    }

    /**
     * Starts the chat connection when chat is enabled: the last signed-in user signs in again on
     * the selected server (without one, the connection is only closed).
     */
    public void start() {
        if (ChatManager.getInstance().isXmppEnabled()) {
            ChatManager.getInstance().reconnect();
        }
    }

    /**
     * The messages others sent in the chat that the user has not read; 0 for a chat without an id.
     */
    public int getUnreadCount(String chatId) {
        if (chatId == null) {
            return 0;
        }
        return DatabaseManager.getMessageDao().getUnreadCount(chatId, UserSession.getInstance().getJid());
    }
}
