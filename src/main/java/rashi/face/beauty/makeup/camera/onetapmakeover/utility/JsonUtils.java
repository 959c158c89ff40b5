package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads org.json values from cached strings and objects. A string that is empty or not valid JSON
 * reads as null; a missing or non-numeric number reads as 0.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static JSONObject parseObject(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray toJsonArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject object, String key) {
        return object.optInt(key);
    }

    public static long getLong(JSONObject object, String key) {
        return object.optLong(key);
    }
}
