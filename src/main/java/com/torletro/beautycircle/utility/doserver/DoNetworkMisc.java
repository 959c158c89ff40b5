/*
 * Fetches the server time and localized server texts from endpoints in the loaded DoNetworkManager
 * config. Each chain waits for the shared instance, builds an HttpRequest from an endpoint in
 * response.misc, and sends it through NetTask. It then checks the status with ApiTask and parses
 * the body with Gson. The time request uses NetTask's retrying executor; the text request uses the
 * no-retry one.
 */
package com.torletro.beautycircle.utility.doserver;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class DoNetworkMisc {
    /**
     * HTML escaping is off, so characters such as "<" and "&" in parsed strings keep their literal
     * form.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Fails with the instance task's error code (-3 or -6) if the config could not be loaded.
     */
    public static PromisedTask<?, ?, ServerTime> fetchServerTime() {
        return DoNetworkManager.getInstanceTask()
            .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                @Override
                protected HttpRequest run(DoNetworkManager instance) {
                    return new HttpRequest(instance.response.misc.getServerTime);
                }
            })
            .then(NetTask.getWithRetry())
            .then(DoNetworkManager.newResponseTask())
            .then(new PromisedTask<String, Void, ServerTime>() {
                @Override
                protected ServerTime run(String json) {
                    try {
                        // A stored timestamp preference takes precedence over the server reply.
                        // With "12345" stored, the result is a ServerTime whose timestamp is
                        // 12345. With the default "", Long.valueOf throws, and the catch parses
                        // the server JSON instead.
                        long myTime = Long.valueOf(Objects.requireNonNull(BeautyCircleLogger.getInstance().getString("PREF_KEY_SET_SERVER_TIMESTAMP", "")));
                        JSONObject testJson = new JSONObject();
                        testJson.put("timestamp", myTime);
                        DoNetworkManager.getLogger().logInfo("DoNetworkMisc", "[getServerTimestamp] TEST:" + testJson);
                        return gson.fromJson(testJson.toString(), ServerTime.class);
                    } catch (Throwable e) {
                        Log.d("DoNetworkMisc", "" + e);
                        DoNetworkManager.getLogger().logInfo("DoNetworkMisc", "[getServerTimestamp]" + json);
                        return gson.fromJson(json, ServerTime.class);
                    }
                }
            });
    }

    public static PromisedTask<?, ?, ServerTexts> fetchServerTexts(final Iterable<KeyOfServerTexts> keys, final String deviceLocale) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager instance) {
                        HttpRequest httpRequest = new HttpRequest(instance.response.misc.getServerText);
                        // The "keys" field is added once per key, under the same name each time.
                        // With an empty Iterable, only deviceLocale is sent.
                        for (KeyOfServerTexts keyProp : keys) {
                            httpRequest.addFormField("keys", keyProp.getKey());
                        }
                        httpRequest.addFormField("deviceLocale", deviceLocale);
                        return httpRequest;
                    }
                })
                .then(NetTask.getNoRetry())
                .then(DoNetworkManager.newResponseTask())
                .then(new PromisedTask<String, Void, ServerTexts>() {
                    @Override
                    protected ServerTexts run(String json) {
                        DoNetworkManager.getLogger().logInfo("DoNetworkMisc", "[getServerText]" + json);
                        Log.d("DoNetworkMisc", "[getServerText]" + json);
                        return gson.fromJson(json, ServerTexts.class);
                    }
                });
    }
    @TypeMarker
    public static class ServerTime extends Model {

        /**
         * Filled by Gson from the JSON "timestamp" field; it stays 0 when that field is absent.
         */
        private long timestamp;

        public long getTimestamp2() {
            return timestamp;
        }
    }
    @TypeMarker
    public static class ServerTexts extends Model {
        private List<ServerText> results;

        public List<ServerText> getResults() { return results; }
    }

    @TypeMarker
    public static class ServerText extends Model {
        /**
         * Maps the JSON "key"/"value" names onto these fields.
         */
        @SerializedName("key")
        private String stringKey;
        @SerializedName("value")
        private String stringValue;

        public String getStringValue() { return stringValue; }
    }

    public enum KeyOfServerTexts {
        /**
         * The server looks up the text under the key string, not the constant name.
         */
        CALL_PAGE_TITLE("call.page.title");

        final String key;

        KeyOfServerTexts(String keyName) {
            key = keyName;
        }

        public String getKey() { return key; }
    }
}
