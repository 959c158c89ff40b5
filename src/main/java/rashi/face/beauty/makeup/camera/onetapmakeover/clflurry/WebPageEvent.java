/*
 * Turns a JSON array from a web page into an event. Element 0 is the event name and element 1 is a
 * JSON object string of string params. For example, ["evt","{\"k\":\"v\"}"] sends "evt" with k=v
 * plus the common keys.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebPageEvent extends BaseEvent {

    private WebPageEvent(String source, Map<String, String> eventParams) {
        super(source);
        addCommonParams(eventParams);
    }

    public static void sendFromJson(String json) {
        // Null or empty input is logged with a stack trace and nothing is sent.
        if (TextUtils.isEmpty(json)) {
            Log.e("YMKWebPageEvent", "event params is null!", new Throwable());
            return;
        }

        try {
            JSONArray data = new JSONArray(json);
            final String source = data.getString(0);
            // optString gives "" when element 1 is absent. If parsing yields null, addCommonParams
            // returns early and the event has no params.
            Map<String, String> params = parseParams(data.optString(1));
            WebPageEvent event = new WebPageEvent(source, params);
            event.send();
        }
        catch (JSONException ex) {
            Log.e("YMKWebPageEvent", "parse event failed!", ex);
        }
    }

    private static Map<String, String> parseParams(@NonNull String data) {
        Type t = new TypeToken<Map<String, String>>(){}.getType();
        try {
            // Parse failures go through Exceptions.propagate instead of the JSONException handler
            // in sendFromJson.
            return (Map<String, String>) JsonUtils.GSON.fromJson(data, t);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }
}
