// Stand-in for the bundled usage-analytics SDK (outside code, not served by a registry): it keeps
// the recorded events in memory and, on flush, posts them as JSON to the server given to init.
package com.torletro.uma.countly;

import android.content.Context;

import com.google.gson.Gson;
import com.torletro.uma.countly.session.SessionCallback;
import com.torletro.uma.internal.UmaRequestHook;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues recorded events (views, session starts and ends, custom events) in memory as maps of key,
 * count, sum, timestamp and any segmentation; InstanceHolder keeps the shared instance that
 * hasPendingEvents reads. flush copies the queue under its lock and posts it as JSON with the app
 * key, the hook's device id and the user id to the server's "/i" path, removing that batch only on
 * a 2xx answer. FlushListeners get the remaining size and the end of each flush, or only the end
 * when the queue is empty or no server is set.
 */
public class CountlySdk {

    public interface Listener extends SessionCallback {
    }

    public interface SessionListener extends SessionCallback {
    }

    /** Told how many events are left to send after each post of a flush, and when it ends. */
    public interface FlushListener {
        void onQueueSizeChanged(int remainingQueueSize);

        void onFlushDone();
    }

    private static final List<FlushListener> flushListeners = new CopyOnWriteArrayList<>();

    public static void addFlushListener(FlushListener listener) {
        flushListeners.add(listener);
    }

    public static void removeFlushListener(FlushListener listener) {
        flushListeners.remove(listener);
    }

    public static final class InstanceHolder {
        private static final CountlySdk INSTANCE = new CountlySdk();

        public static CountlySdk get() {
            return INSTANCE;
        }
    }

    private final List<Map<String, Object>> events = new ArrayList<>();
    private String server;
    private String appKey;
    private UmaRequestHook hook = UmaRequestHook.DEFAULT;
    private String userId;
    private long sessionStartMs = -1;

    public static boolean hasPendingEvents() {
        CountlySdk sdk = InstanceHolder.get();
        synchronized (sdk.events) {
            return !sdk.events.isEmpty();
        }
    }

    public synchronized void init(Context context, String server, String appKey, UmaRequestHook hook) {
        this.server = server;
        this.appKey = appKey;
        this.hook = hook != null ? hook : UmaRequestHook.DEFAULT;
    }

    public void beginSession() {
        sessionStartMs = System.currentTimeMillis();
        record("[session_start]", null, 1, 0);
    }

    public void endSession() {
        double seconds = sessionStartMs < 0 ? 0 : (System.currentTimeMillis() - sessionStartMs) / 1000.0;
        sessionStartMs = -1;
        record("[session_end]", null, 1, seconds);
    }

    public void recordView(String view) {
        Map<String, String> segmentation = new HashMap<>();
        segmentation.put("name", view);
        record("[view]", segmentation, 1, 0);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        record(key, segmentation, count, sum);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void onTerminate() {
        flush();
    }

    /**
     * Posts the pending events; they stay pending when no server is set or the post fails.
     */
    public void flush() {
        final List<Map<String, Object>> batch;
        synchronized (events) {
            if (events.isEmpty() || server == null || server.isEmpty()) {
                for (FlushListener listener : flushListeners) {
                    listener.onFlushDone();
                }
                return;
            }
            batch = new ArrayList<>(events);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("app_key", appKey);
        body.put("device_id", hook.getDeviceId());
        body.put("user_id", userId);
        body.put("events", batch);
        String json = new Gson().toJson(body);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/i").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            hook.applyHeaders(json, connection);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 == 2) {
                synchronized (events) {
                    events.removeAll(batch);
                }
            }
            connection.disconnect();
        } catch (Exception ignored) {
            // kept for the next flush
        }
        final int remaining;
        synchronized (events) {
            remaining = events.size();
        }
        for (FlushListener listener : flushListeners) {
            listener.onQueueSizeChanged(remaining);
            listener.onFlushDone();
        }
    }

    private void record(String key, Map<String, String> segmentation, int count, double sum) {
        Map<String, Object> event = new HashMap<>();
        event.put("key", key);
        event.put("count", count);
        event.put("sum", sum);
        event.put("timestamp", System.currentTimeMillis());
        if (segmentation != null && !segmentation.isEmpty()) {
            event.put("segmentation", new HashMap<>(segmentation));
        }
        synchronized (events) {
            events.add(event);
        }
    }
}
