/*
 * Keeps official broadcast messages in step across the server, a preferences cache and the chat
 * database. start compares the session cursor with the cached one. On a mismatch it first replays
 * the cached group and messages in a background task; otherwise it goes straight to a heartbeat
 * request. The heartbeat either asks for a full list request or reports no change. The list
 * response is parsed on the executor for the group attributes, cursor and message body, which are
 * cached, written to the database and handed to ChatManager. The listener's onBroadcastChanged
 * follows a no-change heartbeat, a failed list request and every stored list response.
 */
package com.torletro.you.broadcast;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.chat.MessageParser;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.pf.common.utility.PreferencesWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BroadcastMessageManager {
    private static final String TAG = "a";
    private FriendsManager client;
    /**
     * Handles to the last list and heartbeat requests, kept after execute.
     */
    private FriendCallbacks syncTask;
    private FriendCallbacks queryHeartbeat;
    /**
     * Receives change events; BroadcastManager's implementation drops this manager when
     * onBroadcastChanged arrives.
     */
    private Listener listener = null;

    static String getTag() {
        return TAG;
    }

    public interface Listener {
        void onBroadcastChanged();
        void onGroupChanged(Group group);
    }

    /**
     * The FriendsManager is created only once and reused by later starts.
     */
    public void start() {
        Log.d(TAG, "[start] start");
        if (client == null) {
            client = new FriendsManager();
        }

        if (!isCursorCurrent()) {
            syncBroadcastMessages();
        } else {
            startHeartbeat();
        }
    }

    /**
     * Attaching a listener always starts a new cycle through start.
     */
    public void setListener(BroadcastMessageManager.Listener listener) {
        this.listener = listener;
        start();
    }

    /**
     * Sends the current session cursor; the reply is handled by HeartbeatCallback.
     */
    private void startHeartbeat() {
        Log.d(TAG, "[doQueryHeartbeat] cursor=" + UserSession.getInstance().getCursor());
        HeartbeatCallback callback = new HeartbeatCallback();
        queryHeartbeat = FriendRequests.initApp(
                client,
                UserSession.executor,
                UserSession.getInstance().getCountry(),
                UserSession.getInstance().getLocale(),
                UserSession.getInstance().getDeviceId(),
                UserSession.getInstance().getToken(),
                UserSession.getInstance().getCursor(),
                callback,
                callback);
        queryHeartbeat.execute();
    }

    /**
     * Sends the same session fields as the heartbeat plus the new-install flag; the reply is
     * handled by ListBroadcastCallback.
     */
    private void startBroadcastSync() {
        ListBroadcastCallback callback = new ListBroadcastCallback();

        syncTask = FriendRequests.initAppWithNewInstall(
                client,
                UserSession.executor,
                UserSession.getInstance().getCountry(),
                UserSession.getInstance().getLocale(),
                UserSession.getInstance().getDeviceId(),
                UserSession.getInstance().getToken(),
                UserSession.getInstance().getCursor(),
                UserSession.getInstance().isNewInstall(),
                callback,
                callback);
        syncTask.execute();
    }

    /**
     * A null group does nothing. The group is flagged official first, so whichever path stores it
     * keeps that flag. The same id, or no stored official group, means an update in place; a
     * different id goes through the migration in handleOfficialGroupChanged.
     */
    private void updateOfficialGroup(Group group) {
        Log.i(TAG, "[updateOfficialGroup] start");
        if (group != null) {
            group.isOfficial = true;
            Group oldGroup = DatabaseManager.getGroupDao().getOfficialGroup();
            if (oldGroup == null || oldGroup.groupId == group.groupId) {
                DatabaseManager.getGroupDao().insertOrUpdate(group);
            } else {
                handleOfficialGroupChanged(oldGroup, group);
            }
        }
    }

    /**
     * Order matters: the old row is deleted and its messages are moved to the new id first. The
     * old object is then rewritten with the new id, name, avatar and jid and inserted again, so
     * its other fields carry over. The listener receives that merged object.
     */
    private void handleOfficialGroupChanged(Group oldGroup, Group newGroup) {
        Log.d(TAG, "[handleOfficialGroupChanged] oldGroup=" + oldGroup.groupId + " newGroup=" + newGroup.groupId);
        DatabaseManager.getGroupDao().deleteGroup(String.valueOf(oldGroup.groupId));
        DatabaseManager.getMessageDao().replaceGroupId(String.valueOf(oldGroup.groupId), String.valueOf(newGroup.groupId));
        oldGroup.groupId = newGroup.groupId;
        oldGroup.displayName = newGroup.displayName;
        oldGroup.avatar = newGroup.avatar;
        oldGroup.jid = newGroup.jid;
        DatabaseManager.getGroupDao().insertOrUpdate(oldGroup);

        if (listener != null) {
            listener.onGroupChanged(oldGroup);
        }
    }

    /**
     * Returns what lies between the first '>' and the last '</'; for example <messages
     * groupId='7'><m/></messages> gives <m/>. Empty input or a missing marker gives an empty
     * string, and the first '>' must come before the last '</' or substring throws.
     */
    private String extractXmlBody(String messages) {
        String body = "";
        if (!messages.isEmpty()) {
            int startOfBodyIndex = messages.indexOf(">");
            int endOfBodyIndex = messages.lastIndexOf("</");
            if (startOfBodyIndex != -1 && endOfBodyIndex != -1) {
                body = messages.substring(startOfBodyIndex + 1, endOfBodyIndex);
            }
        }
        return body;
    }

    /**
     * Reads only the first messages start tag and returns its attributes as a Group, with the type
     * fixed to Dual, paired with the cursor attribute, which may be null. Returns null when there
     * is no such tag or parsing fails. A missing or non-numeric groupId also gives null, because
     * Long.valueOf then throws NumberFormatException.
     */
    private Pair<Group, String> parseBroadcastGroup(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, unprefixed attributes sit under the empty namespace, which is
            // where the getAttributeValue calls below look.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlTag;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        xmlTag = xpp.getName();
                        if (xmlTag.equals("messages")) {
                            String groupId = xpp.getAttributeValue("", "groupId");
                            String displayName = xpp.getAttributeValue("", "displayName");
                            String avatar = xpp.getAttributeValue("", "avatar");
                            String cursor = xpp.getAttributeValue("", "cursor");
                            String broadcastJid = xpp.getAttributeValue("", "from");
                            Group broadcastGroup = new Group();
                            broadcastGroup.groupId = Long.valueOf(groupId);
                            broadcastGroup.displayName = displayName;
                            broadcastGroup.avatar = avatar;
                            broadcastGroup.groupType = "Dual";
                            broadcastGroup.jid = broadcastJid;
                            return Pair.create(broadcastGroup, cursor);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Fetches the official broadcast group and stores its messages
    public Group fetchOfficialGroup(FriendsManager client, String msrId, boolean preview) {
        List<RequestParam> additionals = new ArrayList<>();
        additionals.add(new RequestParam("msrId", msrId));
        additionals.add(new RequestParam("locale", UserSession.getInstance().getLocale()));
        additionals.add(new RequestParam("preview", preview ? String.valueOf(1) : String.valueOf(0)));
        Pair<String, String> response = client.sendRequest(FriendsManager.REQUEST_METHOD, FriendsManager.REQUEST_PATH, additionals);
        // Only a status of 200 with a parsable group is used, and null is returned otherwise.
        // Unlike the list sync, this path updates neither the cursor nor the preference cache.
        if (response != null && response.first != null && response.first.equals("200")) {
            Pair<Group, String> pairGroup = parseBroadcastGroup(response.second);
            if (pairGroup != null && pairGroup.first != null) {
                updateOfficialGroup(pairGroup.first);
                List<Message> messageList = MessageParser.parseMessages(extractXmlBody(response.second), "(BROADCAST)");
                ChatManager.getInstance().saveMessages(messageList, "(BROADCAST)", false);

                return pairGroup.first;
            }
        }
        return null;
    }

    private void saveCursor(String cursor) {
        PreferencesWrapper preferences = getPreferences();
        preferences.putString("broadcastMessageCursor", cursor);
    }

    private String loadCursor() {
        PreferencesWrapper preferences = getPreferences();
        return preferences.getString("broadcastMessageCursor", null);
    }

    /**
     * Concatenates onto the earlier bodies, so the cache holds every body appended so far, in
     * arrival order.
     */
    private void appendMessages(String newMessages) {
        PreferencesWrapper preferences = getPreferences();
        String cachedMessages = preferences.getString("broadcastMessage", "");
        preferences.putString("broadcastMessage", cachedMessages + newMessages);
    }

    /**
     * null means nothing has ever been cached, which isCursorCurrent treats differently from an
     * empty string.
     */
    private String loadMessages() {
        PreferencesWrapper preferences = getPreferences();
        return preferences.getString("broadcastMessage", null);
    }

    /**
     * A group that fails isValid is not stored, and any earlier saved group stays in place.
     */
    private void saveGroup(Group group) {
        if (group != null && group.isValid()) {
            PreferencesWrapper preferences = getPreferences();
            JSONObject data = new JSONObject();
            try {
                data.put("groupId", group.groupId);
                data.put("displayName", group.displayName);
                data.put("avatar", group.avatar);
                data.put("jid", group.jid);
                preferences.putString("broadcastGroup", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * groupId was written as a number and is read back with getString, which coerces it, then
     * parsed. groupType is not stored and is always restored as Dual, and isOfficial is left for
     * updateOfficialGroup to set.
     */
    private Group loadGroup() {
        PreferencesWrapper preferences = getPreferences();
        String jsonData = preferences.getString("broadcastGroup", null);
        if (jsonData == null) {
            return null;
        } else {
            try {
                Group group = new Group();
                JSONObject data = new JSONObject(jsonData);
                group.groupId = Long.valueOf(data.getString("groupId"));
                group.displayName = data.getString("displayName");
                group.avatar = data.getString("avatar");
                group.groupType = "Dual";
                group.jid = data.getString("jid");
                return group;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Static, so the single lazily created wrapper is shared by every instance.
     */
    public static PreferencesWrapper preferences;
    private PreferencesWrapper getPreferences() {
        if (preferences == null) {
            preferences = new PreferencesWrapper("BroadcastPref");
        }
        return preferences;
    }

    /**
     * With no session cursor and no cache, the result is true because there is nothing to replay.
     * With a session cursor, the result is true only if it equals the stored one. The last branch
     * is reached with a null session cursor but cached messages; equals(null) is false there, so
     * it returns false and start replays the cache.
     */
    private boolean isCursorCurrent() {
        if (UserSession.getInstance().getCursor() == null && loadMessages() == null) {
            return true;
        } else if (UserSession.getInstance().getCursor() != null) {
            return UserSession.getInstance().getCursor().equals(loadCursor());
        } else {
            String storedCursor = loadCursor();
            return storedCursor != null && storedCursor.equals(UserSession.getInstance().getCursor());
        }
    }

    private class ListBroadcastCallback implements FriendCallbacks.ResultCallback, FriendCallbacks.ErrorCallback {
        public void onComplete(String cursor) {
            Log.d(getTag(), "[ListBroadcastMessagesCallback] onComplete");
            UserSession.getInstance().setBroadcastSynced(false, true);
            processListResponse(cursor);
        }

        @Override
        public void onError(String errorMsg) {
            Log.d(getTag(), "[ListBroadcastMessagesCallback] onError");
            if (listener != null) {
                listener.onBroadcastChanged();
            }
        }

        @Override
        public void onResult(Object obj) {
            // The result is cast to String and then handled as the raw XML of the list response.
            onComplete((String) obj);
        }

        /**
         * Runs on UserSession.executor. Group and cursor are stored only when both were parsed,
         * but the body is cached and saved even when they were not. The cursor goes to the session
         * and to preferences together, so the next isCursorCurrent check sees them match.
         */
        private void processListResponse(final String response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Pair<Group, String> pairGroup = parseBroadcastGroup(response);
                    if (pairGroup != null && pairGroup.first != null && pairGroup.second != null) {
                        updateOfficialGroup(pairGroup.first);
                        saveGroup(pairGroup.first);
                        UserSession.getInstance().setCursor(pairGroup.second);
                        saveCursor(pairGroup.second);
                    }

                    String messages = extractXmlBody(response);
                    appendMessages(messages);
                    List<Message> messageList = MessageParser.parseMessages(messages, "(BROADCAST)");
                    ChatManager.getInstance().saveMessages(messageList, "(BROADCAST)", false);

                    if (listener != null) {
                        listener.onBroadcastChanged();
                    }
                    return null;
                }
            }.executeOnExecutor(UserSession.executor);
        }
    }

    private class HeartbeatCallback implements FriendCallbacks.ResultCallback, FriendCallbacks.ErrorCallback {
        /**
         * A null result or "1" asks for a full list sync; any other value is taken as no change
         * and ends the cycle with onBroadcastChanged.
         */
        public void onHeartbeatResult(String result) {
            Log.d(getTag(), "[HeartbeatOfBroadMessagesCallback] result=" + result);
            if (result == null || result.equals("1")) {
                startBroadcastSync();
            } else if (listener != null) {
                listener.onBroadcastChanged();
            }
        }

        /**
         * A failed heartbeat falls back to the full sync instead of ending the cycle.
         */
        @Override
        public void onError(String errorMsg) {
            startBroadcastSync();
        }

        @Override
        public void onResult(Object obj) {
            onHeartbeatResult((String)obj);
        }
    }

    /**
     * Replays cached state on the executor: the saved group is applied again, and cached messages
     * are parsed, given the group's jid as sender and saved. The session cursor is restored from
     * preferences only when messages were cached. A heartbeat follows in every case.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(getTag(), "[BroadcastMessageSyncTask] start");
            Group group = loadGroup();
            updateOfficialGroup(group);

            String messages = loadMessages();
            if (messages == null || messages.isEmpty()) {
                Log.d(getTag(), "[BroadcastMessageSyncTask] tmp messageList is null or empty.");
            } else {
                List<Message> messageList = MessageParser.parseMessages(messages, "(BROADCAST)");
                if (group != null) {
                    applyGroupJid(messageList, group);
                }
                Log.d(getTag(), "[BroadcastMessageSyncTask] tmp messageList size=" + messageList.size());

                ChatManager.getInstance().saveMessages(messageList, "(BROADCAST)", false);
                UserSession.getInstance().setCursor(loadCursor());
            }
            startHeartbeat();
            return null;
        }

        private void applyGroupJid(List<Message> messageList, Group group) {
            for (Message message : messageList) {
                message.setFrom(group.jid);
            }
        }
    }

    /**
     * Reached from start only when isCursorCurrent returns false.
     */
    private void syncBroadcastMessages() {
        Log.d(TAG, "[syncBroadcastMessage] start");
        new SyncTask().executeOnExecutor(UserSession.executor);
    }
}
