package com.torletro.you.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.chatlist.SyncDataHelper;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.utility.JsonUtils;
import com.torletro.you.utility.StringUtils2;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamMgmt;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The chat connection: signs in to one of the chat (XMPP) servers of the setting
 * (u_xmpp_servers, "host:port" each, overridable in the "u_chat" preferences) and tells the status
 * listener what happened.
 */
public class ChatManager {
    private static final String TAG = "ChatManager";
    private static final String PREFERENCES = "u_chat";
    private static final String KEY_SERVERS = "xmppServers";
    private static final String KEY_SERVER_INDEX = "xmppServerIndex";
    private static final String KEY_XMPP_ENABLED = "xmppEnabled";

    public interface ConnectionStatusListener {
        void onMessage(String message);
    }

    /**
     * Told, on the worker thread, each time a sign-in ends or the connection goes: whether the user
     * is signed in now.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean authenticated);
    }

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<MessageParser.AckListener> ackListeners = new CopyOnWriteArrayList<>();

    private static ChatManager instance;

    /** One connection attempt at a time, in the order they were asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ConnectionStatusListener statusListener;
    private volatile XMPPTCPConnection connection;
    private String jid;
    private String password;

    private ChatManager() {
    }

    private static SharedPreferences preferences() {
        return Globals.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    public List<String> getServerList() {
        String servers = preferences().getString(KEY_SERVERS, null);
        return servers != null ? Arrays.asList(servers.split(","))
                : Arrays.asList(Globals.getAppContext().getResources().getStringArray(R.array.u_xmpp_servers));
    }

    /**
     * The server the next connection goes to, by its place in the list; -1 for none.
     */
    public void selectServer(int index) {
        preferences().edit().putInt(KEY_SERVER_INDEX, index).apply();
    }

    public boolean isXmppEnabled() {
        return preferences().getBoolean(KEY_XMPP_ENABLED, false);
    }

    public void setXmppEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_XMPP_ENABLED, enabled).apply();
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public void clearConnectionStatusListener() {
        statusListener = null;
    }

    public void addListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Hears, on the connection's thread, the server's answer to each message sent.
     */
    public void addAckListener(MessageParser.AckListener listener) {
        ackListeners.add(listener);
    }

    public void removeAckListener(MessageParser.AckListener listener) {
        ackListeners.remove(listener);
    }

    /**
     * Sends the message to the chat's jid, under the message's own id, which the server's answer
     * names. Without a connection nothing is sent, and no answer comes. isLast marks the last
     * message of a batch.
     */
    public void sendMessage(String jid, MessageObj messageObj, boolean isLast) {
        XMPPTCPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            Log.d(TAG, "[sendMessage] not connected: " + messageObj.getMessageId());
            return;
        }
        try {
            Message message = new Message(JidCreate.from(jid), Message.Type.chat);
            message.setStanzaId(messageObj.getMessageId());
            message.setBody(messageObj.getContent());
            XmlExtensionElement kind = kindOf(messageObj);
            if (kind != null) {
                message.addExtension(kind);
            }
            current.sendStanza(message);
        } catch (Exception e) {
            Log.e(TAG, "[sendMessage] " + messageObj.getMessageId() + (isLast ? " (last)" : ""), e);
        }
    }

    /**
     * What marks a sticker (its ids) or a picture (its media and files) in the message sent; null
     * for a text, whose body is all.
     */
    private static XmlExtensionElement kindOf(MessageObj messageObj) {
        XmlExtensionElement kind = null;
        String[] names = {};
        if (messageObj.getMessageType() == MessageObj.MessageType.Sticker) {
            kind = new XmlExtensionElement("sticker", "U");
            names = new String[]{"stickerId", "packId"};
        } else if (messageObj.getMessageType() == MessageObj.MessageType.Photo) {
            kind = new XmlExtensionElement("media", "U");
            kind.setValue("mediaType", "Photo");
            names = new String[]{"mediaId", "thumbnail", "original"};
        }
        for (String name : names) {
            kind.setValue(name, StringUtils2.escape(messageObj.getContentValue(name)));
        }
        return kind;
    }

    /**
     * Sends the messages, in order, to the stored chat with that id; a chat not stored gets none.
     */
    public void sendMessages(String groupId, List<MessageObj> messages) {
        Group group = DatabaseManager.getGroupDao().getGroup(groupId);
        if (group == null) {
            Log.d(TAG, "[sendMessages] no chat " + groupId);
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            sendMessage(group.jid, messages.get(i), i == messages.size() - 1);
        }
    }

    public boolean isConnected() {
        XMPPTCPConnection current = connection;
        return current != null && current.isAuthenticated();
    }

    /**
     * Signs in as jid (user@domain) with the password on the selected server, on a worker thread.
     * An existing sign-in of that user is kept unless force is set. The outcome goes to the status listener and
     * to the given one.
     */
    public void connect(String jid, String password, boolean force, ConnectionStatusListener listener) {
        synchronized (this) {
            this.jid = jid;
            this.password = password;
        }
        worker.execute(() -> {
            XMPPTCPConnection current = connection;
            if (!force && isConnected() && current.getUser() != null && current.getUser().asBareJid().toString().equals(jid)) {
                report(listener, "Connected");
                return;
            }
            disconnectNow();
            report(listener, signIn(jid, password));
        });
    }

    /**
     * Signs in again with the last user on the selected server; with no server selected, only
     * signs out.
     */
    public void reconnect() {
        final String user;
        final String secret;
        synchronized (this) {
            user = jid;
            secret = password;
        }
        worker.execute(() -> {
            disconnectNow();
            if (preferences().getInt(KEY_SERVER_INDEX, 0) < 0 || user == null) {
                report(null, "Disconnected");
            } else {
                report(null, signIn(user, secret));
            }
        });
    }

    private String signIn(String jid, String password) {
        int index = preferences().getInt(KEY_SERVER_INDEX, 0);
        List<String> servers = getServerList();
        if (index < 0 || index >= servers.size()) {
            return "No chat server selected";
        }
        String server = servers.get(index);
        try {
            EntityBareJid user = JidCreate.entityBareFrom(jid);
            int colon = server.lastIndexOf(':');
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(user.asDomainBareJid())
                    .setHostAddress(InetAddress.getByName(server.substring(0, colon)))
                    .setPort(Integer.parseInt(server.substring(colon + 1)))
                    .setUsernameAndPassword(user.getLocalpart(), password)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();
            XMPPTCPConnection next = new XMPPTCPConnection(config);
            ProviderManager.addExtensionProvider(StreamMgmt.ELEMENT, StreamMgmt.NAMESPACE, new StreamMgmt.Provider());
            ProviderManager.addExtensionProvider("sticker", "U", new ExtensionProviderUtils.StickerExtensionProvider());
            ProviderManager.addExtensionProvider("media", "U", new ExtensionProviderUtils.MediaExtensionProvider());
            next.addAsyncStanzaListener(stanza -> saveMessages(Collections.singletonList((Message) stanza), "(XMPP)", true),
                    new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
            next.addAsyncStanzaListener(stanza -> {
                StreamMgmt answer = stanza.getExtension(StreamMgmt.ELEMENT, StreamMgmt.NAMESPACE);
                for (MessageParser.AckListener listener : ackListeners) {
                    listener.onStreamMgmt(answer);
                }
            }, new StanzaExtensionFilter(StreamMgmt.ELEMENT, StreamMgmt.NAMESPACE));
            try {
                next.connect().login();
            } catch (Exception e) {
                next.disconnect();
                throw e;
            }
            connection = next;
            return "Connected to " + server;
        } catch (Exception e) {
            Log.e(TAG, "[signIn] " + server, e);
            return "Cannot sign in to " + server + ": " + e.getMessage();
        }
    }

    private void disconnectNow() {
        XMPPTCPConnection current = connection;
        connection = null;
        if (current != null) {
            current.disconnect();
        }
    }

    private void report(ConnectionStatusListener listener, String message) {
        Log.d(TAG, message);
        boolean authenticated = isConnected();
        for (ConnectionListener connectionListener : connectionListeners) {
            connectionListener.onConnectionChanged(authenticated);
        }
        ConnectionStatusListener status = statusListener;
        if (status != null) {
            status.onMessage(message);
        }
        if (listener != null && listener != status) {
            listener.onMessage(message);
        }
    }

    /**
     * Stores the messages, received now, in the chats they came from (the chat whose jid sent each
     * one, a group's with the sender as resource); a message from no stored chat is kept under that
     * chat's address. A sticker or a picture (marked so) keeps its body as its content. With notify the
     * chat's last message is updated and the chat lists hear of the chat's change; a chat not stored
     * yet (one someone started) is fetched with the chat list, whose sync files such messages under it
     * and tells the lists. The tag names the source in the log.
     */
    public void saveMessages(List<Message> messages, String tag, boolean notify) {
        Log.d(TAG, tag + " [saveMessages] " + messages.size());
        for (Message message : messages) {
            String from = message.getFrom() == null ? null : message.getFrom().toString();
            String address = from == null ? null : message.getFrom().asBareJid().toString();
            Group group = address == null ? null : DatabaseManager.getGroupDao().getGroupByJid(address);
            String chatId = group == null ? address : String.valueOf(group.groupId);
            MessageObj.MessageType type = message.getExtension("sticker", "U") != null ? MessageObj.MessageType.Sticker
                    : message.getExtension("media", "U") != null ? MessageObj.MessageType.Photo : MessageObj.MessageType.Text;
            DatabaseManager.getMessageDao().insert(new MessageObj(message.getStanzaId(), chatId, from,
                    type, message.getBody(), new Date()));
            if (notify && group != null) {
                JsonUtils.updateLastMessage(group);
                ChatListHandler.updateGroupInfo(group, true);
            } else if (notify && from != null) {
                SyncDataHelper.groupListSynced = false;
                new SyncDataHelper(new FriendsManager()).sync();
            }
        }
    }
}
