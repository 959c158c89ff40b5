package com.torletro.you.friends;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.utility.FileUtils2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/**
 * Client of the chat module's web server (its "friends" API): posts forms to
 * domain/service/action, or to a URL the server handed out, on its own worker threads.
 */
public class FriendsManager {
    private static final String TAG = "FriendsManager";

    /** Service and API names of the app start calls (FriendRequests.initApp...). */
    public static final String SERVICE = "app";
    public static final String INIT_APP_PATH = "init";
    public static final String INIT_APP_WITH_NEW_INSTALL_PATH = "initWithNewInstall";
    /** The call that names the official chat and its broadcasts (BroadcastMessageManager). */
    public static final String REQUEST_METHOD = "broadcast";
    public static final String REQUEST_PATH = "officialGroup";

    /**
     * The groups and keys of the server URLs the app hands the module (UModuleFacade): the
     * friends search server, and the upload, image and web servers under the broadcast group.
     */
    public static final String URL_GROUP_FRIENDS = "friends";
    public static final String URL_KEY_FRIENDS = "friends";
    public static final String URL_GROUP_BROADCAST = "broadcast";
    public static final String URL_KEY_LIST_MESSAGES = "listMessages";
    public static final String URL_KEY_HEARTBEAT = "heartbeat";
    public static final String URL_KEY_QUERY_MESSAGES = "queryMessages";

    /** The server URLs the app set, per group and key. */
    private static final Map<String, Map<String, String>> serverUrls = new ConcurrentHashMap<>();

    /** The friends servers the app names besides the main one. */
    public static volatile List<String> extraServerUrls;

    /** Sets the URL of a server of the group (null: forgets it). */
    public static void setServerUrl(String group, String key, String url) {
        Map<String, String> urls = serverUrls.get(group);
        if (urls == null) {
            serverUrls.putIfAbsent(group, new ConcurrentHashMap<String, String>());
            urls = serverUrls.get(group);
        }
        if (url == null) {
            urls.remove(key);
        } else {
            urls.put(key, url);
        }
    }

    /**
     * The server's answer: statusCode is null when no answer came.
     */
    public interface FormResponseListener {
        void onResponse(String service, String action, String statusCode, String body);
    }

    /**
     * Set by UModuleFacade from the app's config; until then the one in the resources
     * (u_server_domain_url), which points at this machine.
     */
    private static volatile String domainUrl;

    private final ExecutorService executor;

    /**
     * Told whether an asking for the server to set something up went through.
     */
    public interface UrlCallback {
        void onSuccess();

        void onFailure();
    }

    public FriendsManager() {
        this(1);
    }

    public FriendsManager(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    /**
     * A manager for one screen, which release()s it when done.
     */
    public FriendsManager(Context context) {
        this(1);
    }

    /**
     * Stops the worker threads once the calls already asked for are answered.
     */
    public void release() {
        executor.shutdown();
    }

    /**
     * The most members a chat may have (u_max_group_members).
     */
    public static int getMaxGroupMembers() {
        return Globals.getAppContext().getResources().getInteger(R.integer.u_max_group_members);
    }

    /** How far the server's clock (the Date of its last answer) is ahead of this device's, ms. */
    private static volatile long serverTimeOffset;

    private static void noteServerDate(long serverDate) {
        if (serverDate > 0) {
            serverTimeOffset = serverDate - System.currentTimeMillis();
        }
    }

    /** The server's time now, ms: the device's clock set by the Date of the server's last answer. */
    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static void setDomainUrl(String url) {
        domainUrl = url;
    }

    public static String getDomainUrl() {
        String url = domainUrl;
        return url != null ? url : Globals.getAppContext().getString(R.string.u_server_domain_url);
    }

    /**
     * Posts the form to service/action of the server. Returns true: the answer comes later, to the
     * listener, on a worker thread.
     */
    public boolean sendRequest(String service, String action, List<RequestParam> params, FormResponseListener listener) {
        post(getDomainUrl() + "/" + service + "/" + action, service, action, params, listener);
        return true;
    }

    /**
     * Posts the form to a URL the server handed out; the answer comes to the listener on a worker
     * thread.
     */
    public void postForm(String url, List<RequestParam> params, FormResponseListener listener) {
        post(url, url, "", params, listener);
    }

    /**
     * Calls service/action of the server on the calling thread, the form in a POST body or in the
     * URL. Returns the status code and body, or nulls when the server cannot be reached.
     */
    public String[] call(String service, String action, List<RequestParam> params, boolean post) {
        String url = getDomainUrl() + "/" + service + "/" + action;
        if (post) {
            return send(url, params);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params.isEmpty() ? url : url + "?" + encode(params)).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int code = connection.getResponseCode();
            noteServerDate(connection.getDate());
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(code), in == null ? "" : read(in)};
        } catch (IOException e) {
            Log.e(TAG, "[call] " + url, e);
            return new String[]{null, null};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Calls service/action with the form in a POST body on the calling thread: the status code and
     * the body, or nulls when the server cannot be reached.
     */
    public Pair<String, String> sendRequest(String service, String action, List<RequestParam> params) {
        String[] answer = call(service, action, params, true);
        return Pair.create(answer[0], answer[1]);
    }

    /** When the chat connects, as the app init answer said ("afterOpenningMessages": once the messages open); "" until then. */
    private static volatile String whenToConnect = "";

    public static String getWhenToConnect() {
        return whenToConnect;
    }

    /**
     * Loads the module's API for the user (token): with needInit, the server's app init runs first
     * (country, locale and version as the session holds them) and tells when the chat connects.
     * The callback hears on a worker thread whether it went through.
     */
    public static void loadApi(String token, UrlCallback callback, boolean needInit) {
        if (!needInit) {
            UserSession.executor.execute(callback::onSuccess);
            return;
        }
        UserSession session = UserSession.getInstance();
        FriendsManager manager = new FriendsManager();
        FriendRequests.initAppWithNewInstall(manager, UserSession.executor, session.getCountry(), session.getLocale(),
                Globals.getAppContext().getPackageName(), session.getCurrentVersion(), null, false,
                result -> {
                    try {
                        JsonObject answer = JsonParser.parseString(result).getAsJsonObject();
                        if (answer.has("whenToConnect") && !answer.get("whenToConnect").isJsonNull()) {
                            whenToConnect = answer.get("whenToConnect").getAsString();
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "[loadApi] " + result, e);
                    }
                    callback.onSuccess();
                },
                errorMsg -> callback.onFailure());
    }

    /**
     * Has the server give the user their sticker packs; the callback hears on the main thread
     * whether it did, and the session remembers that the packs are ready.
     */
    public static void fetchUserPacks(String token, String userId, UrlCallback callback) {
        UserSession.executor.execute(() -> {
            List<RequestParam> params = new ArrayList<>();
            params.add(new RequestParam("token", token));
            params.add(new RequestParam("userId", userId));
            FriendsManager manager = new FriendsManager();
            String[] answer = manager.call("sticker", "fetchUserPacks", params, true);
            manager.release();
            boolean done = "200".equals(answer[0])
                    && statusOk(answer[1]);
            if (done) {
                UserSession.getInstance().setUserPackReady(true);
            }
            Globals.runOnUiThread(() -> {
                if (done) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            });
        });
    }

    /**
     * The server's users with these ids; asked on the calling thread. Empty when the server cannot
     * be reached or refuses.
     */
    public List<Friend> queryFriends(List<Long> userIds) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", UserSession.getInstance().getToken()));
        for (long userId : userIds) {
            params.add(new RequestParam("userId", String.valueOf(userId)));
        }
        return friends(call("user", "usersInfo", params, true));
    }

    /**
     * The users whose name holds the query, from the offset on, at most limit of them; asked on the
     * calling thread. Empty when the server cannot be reached or refuses.
     */
    public List<Friend> searchFriends(String query, int offset, int limit) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", UserSession.getInstance().getToken()));
        params.add(new RequestParam("query", query));
        params.add(new RequestParam("offset", String.valueOf(offset)));
        params.add(new RequestParam("limit", String.valueOf(limit)));
        return friends(call("user", "searchUsers", params, true));
    }

    /**
     * Creates the chat of these users ("Dual": one other user, "Circle": a group, with a display
     * name or null) on the calling thread, as FriendRequests.createGroup asks for it; null when the
     * server cannot be reached or refuses.
     */
    public Group createGroup(List<Long> userIds, String displayName, String groupType) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", UserSession.getInstance().getToken()));
        params.add(new RequestParam("groupType", groupType));
        if (displayName != null && !displayName.isEmpty()) {
            params.add(new RequestParam("displayName", displayName));
        }
        for (Long userId : userIds) {
            params.add(new RequestParam("userId", String.valueOf(userId)));
        }
        String[] answer = call("group", "createGroup", params, true);
        if (!"200".equals(answer[0]) || !statusOk(answer[1])) {
            return null;
        }
        JsonObject body = JsonParser.parseString(answer[1]).getAsJsonObject();
        if (!body.has("status") || !"OK".equals(body.get("status").getAsString()) || !body.has("result")) {
            return null;
        }
        return new Gson().fromJson(body.get("result"), Group.class);
    }

    /**
     * The signed-in user's own info, asked on the calling thread (as FriendRequests.getUserInfo
     * asks it); null when the server cannot be reached or refuses.
     */
    public UserInfo querySelfInfo() {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", UserSession.getInstance().getToken()));
        String[] answer = call("user", "userInfo", params, false);
        if (!"200".equals(answer[0]) || !statusOk(answer[1])) {
            return null;
        }
        JsonObject body = JsonParser.parseString(answer[1]).getAsJsonObject();
        if (!body.has("status") || !"OK".equals(body.get("status").getAsString()) || !body.has("result")) {
            return null;
        }
        return new Gson().fromJson(body.get("result"), UserInfo.class);
    }

    /** Deletes the media the module sent and received (its media folder's files). */
    public static void clearFiles() {
        FileUtils2.deleteContents(new File(StringUtils2.getMediaFolder(Globals.getAppContext())));
    }

    private static boolean statusOk(String body) {
        try {
            JsonElement status = JsonParser.parseString(body).getAsJsonObject().get("status");
            return status != null && "OK".equals(status.getAsString());
        } catch (RuntimeException e) {
            Log.w(TAG, "[statusOk] " + body, e);
            return false;
        }
    }

    private static List<Friend> friends(String[] answer) {
        List<Friend> friends = new ArrayList<>();
        if ("200".equals(answer[0])) {
            JsonObject body = JsonParser.parseString(answer[1]).getAsJsonObject();
            if (body.has("results")) {
                for (JsonElement item : body.getAsJsonArray("results")) {
                    friends.add(new Gson().fromJson(item, Friend.class));
                }
            }
        }
        return friends;
    }

    /**
     * The callers of this module block on this manager (synchronized, then wait()) right after
     * asking, until the listener wakes them with notify(); the answer is handed over only once the
     * asking thread waits there (or has ended), so that wake-up is not lost when the server
     * answers fast.
     */
    private void post(String url, String service, String action, List<RequestParam> params, FormResponseListener listener) {
        final Thread caller = Thread.currentThread();
        executor.execute(() -> {
            String[] answer = send(url, params);
            awaitWaiting(caller);
            listener.onResponse(service, action, answer[0], answer[1]);
        });
    }

    /**
     * Returns once the caller waits on this manager's monitor, has ended, or after 10 seconds.
     * While this thread holds the monitor, the caller can only be inside it in wait(): a caller
     * still on its way in is BLOCKED, and one parked on a java.util.concurrent lock has a blocker.
     */
    private void awaitWaiting(Thread caller) {
        long giveUp = System.currentTimeMillis() + 10000;
        while (caller.isAlive() && System.currentTimeMillis() < giveUp) {
            synchronized (this) {
                if (caller.getState() == Thread.State.WAITING && LockSupport.getBlocker(caller) == null) {
                    return;
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Returns the status code and body, or nulls when the server cannot be reached.
     */
    private static String[] send(String url, List<RequestParam> params) {
        HttpURLConnection connection = null;
        try {
            byte[] form = encode(params).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            int code = connection.getResponseCode();
            noteServerDate(connection.getDate());
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(code), in == null ? "" : read(in)};
        } catch (IOException e) {
            Log.e(TAG, "[send] " + url, e);
            return new String[]{null, null};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(List<RequestParam> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (RequestParam param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
