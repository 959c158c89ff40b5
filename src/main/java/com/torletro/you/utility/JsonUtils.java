package com.torletro.you.utility;

import org.json.JSONException;
import org.json.JSONObject;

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
}
