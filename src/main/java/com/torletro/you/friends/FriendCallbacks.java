package com.torletro.you.friends;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * One call of the chat server's API, built by a {@link UnitClosingTask} (see FriendRequests) and
 * sent by {@link #execute()}. The server answers {"status":"OK","result":...} (one item or a text)
 * or {"status":"OK","results":[...]} (a page of items); anything else is an error. The result or
 * the error is handed to the callbacks on the main thread.
 */
public class FriendCallbacks<T> {
    private static final String TAG = "FriendCallbacks";
    private static final Gson GSON = new Gson();

    public interface ResultCallback2<T> {
        void onResult(T result);
    }

    public interface ResultCallback<T> extends ResultCallback2<T> {
    }

    public interface ErrorCallback {
        void onError(String errorMsg);
    }

    private final UnitClosingTask<T> request;
    private volatile boolean started;
    private volatile boolean cancelled;

    private FriendCallbacks(UnitClosingTask<T> request) {
        this.request = request;
    }

    /**
     * Its answer, when it comes, is dropped: no callback hears of it.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Sends the call on the request's executor; a second call does nothing.
     */
    public FriendCallbacks<T> execute() {
        if (started) {
            return this;
        }
        started = true;
        request.executor.execute(() -> {
            String[] answer = request.manager.call(request.service, request.api, request.params, request.post);
            Object result;
            try {
                result = parse(answer);
            } catch (RuntimeException e) {
                Log.e(TAG, "[" + request.service + "/" + request.api + "] " + answer[1], e);
                deliverError(e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            }
            Globals.runOnUiThread(() -> {
                if (request.callback != null && !cancelled) {
                    deliver(request.callback, result);
                }
            });
        });
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(ResultCallback2 callback, Object result) {
        callback.onResult(result);
    }

    private void deliverError(String message) {
        Globals.runOnUiThread(() -> {
            if (request.errorCallback != null && !cancelled) {
                request.errorCallback.onError(message);
            }
        });
    }

    private Object parse(String[] answer) {
        if (answer[0] == null) {
            throw new IllegalStateException("no answer from the server");
        }
        JsonObject body = JsonParser.parseString(answer[1]).getAsJsonObject();
        if (!answer[0].equals("200") || !body.has("status") || !"OK".equals(body.get("status").getAsString())) {
            throw new IllegalStateException(body.has("message") ? body.get("message").getAsString() : "status " + answer[0]);
        }
        if (request.list) {
            List<T> items = new ArrayList<>();
            JsonArray results = body.getAsJsonArray("results");
            for (JsonElement item : results) {
                items.add(GSON.fromJson(item, request.resultClass));
            }
            return items;
        }
        JsonElement result = body.get("result");
        if (request.resultClass == String.class) {
            return result == null || result.isJsonNull() ? null : result.isJsonPrimitive() ? result.getAsString() : result.toString();
        }
        return GSON.fromJson(result, request.resultClass);
    }

    /**
     * Builds a call: service and API name, its form, and the class of the result items.
     */
    public static class UnitClosingTask<T> {
        private final String service;
        private final String api;
        private final List<RequestParam> params;
        private final Class<T> resultClass;
        private FriendsManager manager;
        private boolean post;
        private boolean list;
        private Executor executor;
        private ResultCallback2<?> callback;
        private ErrorCallback errorCallback;

        public UnitClosingTask(String service, String api, List<RequestParam> params, Class<T> resultClass) {
            this.service = service;
            this.api = api;
            this.params = params;
            this.resultClass = resultClass;
        }

        public UnitClosingTask<T> withManager(FriendsManager manager) {
            this.manager = manager;
            return this;
        }

        /**
         * Sends the form in a POST body rather than in the URL.
         */
        public UnitClosingTask<T> withPost() {
            post = true;
            return this;
        }

        /**
         * The answer is a page of items ("results"), handed on as a List.
         */
        public UnitClosingTask<T> withDefaults() {
            list = true;
            return this;
        }

        public UnitClosingTask<T> withExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public UnitClosingTask<T> withCallback(ResultCallback2<?> callback) {
            this.callback = callback;
            return this;
        }

        public UnitClosingTask<T> withErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        /**
         * The call as built; it is sent by its own execute().
         */
        public FriendCallbacks<T> execute() {
            return new FriendCallbacks<>(this);
        }
    }
}
