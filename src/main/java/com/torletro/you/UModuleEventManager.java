/*
 * Process-wide event bus: any code obtains the one instance, registers listeners, and calls
 * dispatch, which hands the event to a pool thread and delivers it to every registered listener
 * there. Event2 carries a type, an optional Context and a JSONObject of string parameters filled
 * by its constructors or addParam. Listeners must be registered before a dispatched task runs in
 * order to receive that event. appKey and token are stored and returned but play no part in
 * dispatch.
 */
package com.torletro.you;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UModuleEventManager {

    private static final String TAG = "UModuleEventManager";

    /**
     * Plain fields read and written without any lock.
     */
    private String appKey = null;
    private String token = null;

    public void setToken(String token) {
        this.token =  token;
    }
    public String getToken() {
        return token;
    }
    public void setAppKey(String appKey) {this.appKey = appKey;}
    public String getAppKey() {return appKey;}

    public enum EventType {
        SHARE,
        SEND_MSG,
        LINK,
        ACCESS_CHAT_ROOM,
        ACCOUNT,
        BROADCAST,
        STICKER,
        LIVE,
    }

    public interface EventListener {
        void onEvent(Event2 event);
    }

    /**
     * INSTANCE is built on the first getInstance call, and JVM class initialization ensures only
     * one instance exists even when the first calls are concurrent.
     */
    private static class SingletonHolder {
        private static final UModuleEventManager INSTANCE = new UModuleEventManager();
    }

    public static UModuleEventManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Every read and write of this list synchronizes on the list itself.
     */
    private List<EventListener> listeners = new ArrayList<>();

    /**
     * contains compares with equals, so registering the same listener twice keeps one entry and it
     * receives each event once.
     */
    public void addListener(EventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            Log.d(TAG, "current listener size="+listeners.size());
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns at once. THREAD_POOL_EXECUTOR runs tasks in parallel, so two events dispatched in
     * sequence may reach listeners in either order.
     */
    public void dispatch(final Event2 event) {
        AsyncTask<Void, Void, Void> executor = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // event must be non-null; it is dereferenced here before any listener runs.
                Log.d(TAG, "event="+event.toString());

                // The lock is held during delivery, so addListener and removeListener from other
                // threads wait. Delivery walks a copy, so a listener that adds or removes listeners
                // from inside onEvent does not disturb the current loop.
                synchronized (listeners) {
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onEvent(event);
                    }
                }

                return null;
            }
        };

        // Insert the task to BackgroundThread pool
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class Event2 {

        public Context context;

        public EventType type;

        public JSONObject params;
        /**
         * Every public constructor chains here, so params is always an empty object before
         * anything is put into it.
         */
        private Event2(EventType type) {
            this.type = type;
            this.params = new JSONObject();
        }

        private Event2(Context context, EventType type) {
            this(type);
            this.context = context;
        }

        /**
         * On Android's org.json, putting a null value removes the key, so a null status leaves
         * params without "status".
         */
        public Event2(EventType type, String status) {
            this(type);
            try {
                this.params.put("status", status);
            } catch (JSONException e) {

            }
        }

        public Event2(Context context, EventType type, String status) {
            this(context, type);
            try {
                this.params.put("status", status);
            } catch (JSONException e) {

            }
        }

        /**
         * actionUrl must be non-null; the NullPointerException from toString is not a
         * JSONException and escapes the catch.
         */
        public Event2(Context context, EventType type, Uri actionUrl) {
            this(context, type);
            try {
                this.params.put("actionUrl", actionUrl.toString());
            } catch (JSONException e) {

            }
        }

        public Event2(EventType type, String status, long time) {
            this(type);
            try {
                this.params.put("status", status);
                this.params.put("time", time);
            } catch (JSONException e) {

            }
        }

        /**
         * An entry whose put fails, such as one with a null key, is printed and skipped while the
         * remaining entries are still copied.
         */
        public Event2(EventType type, Map<String, String> map) {
            this(type);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    this.params.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Putting an existing key replaces its earlier value.
         */
        public void addParam(String key, String value) {
            try {
                this.params.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * For a LINK event with no params this yields "{", "  eventType: LINK", "  params: {}",
         * "}" on four lines.
         */
        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("{").append("\n");
            result.append("  eventType: " + type).append("\n");
            result.append("  params: " + params.toString()).append("\n");
            result.append("}");

            return result.toString();
        }
    }
}
