package com.torletro.you.utility;

import com.torletro.you.DatabaseManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the JSON a chat keeps of its last message (content, time, postThumbnail, hideTime).
 */
public class JsonUtils {

    /**
     * The value under the key as text; empty when the key is missing or the text is not JSON.
     */
    public static String getValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * A message that asks to keep its time hidden (its "hideTime" flag is true) shows none in the
     * chat list.
     */
    public static boolean shouldHideTime(String json) {
        return Boolean.parseBoolean(getValue(json, "hideTime"));
    }

    /**
     * The chat's last message becomes the newest one stored for it (its content, and its time in
     * epoch milliseconds), and the chat is stored again. A chat with no stored message keeps what
     * it had.
     */
    public static void updateLastMessage(Group group) {
        List<MessageObj> messages = DatabaseManager.getMessageDao().getMessages(String.valueOf(group.groupId));
        if (messages.isEmpty()) {
            return;
        }
        MessageObj last = messages.get(messages.size() - 1);
        try {
            group.lastMessage = new JSONObject().put("content", last.getContent())
                    .put("time", String.valueOf(last.getCreateTime().getTime())).toString();
        } catch (JSONException e) {
            return;
        }
        DatabaseManager.getGroupDao().insertOrUpdate(group);
    }
}
