/*
 * Static entry points that set up and drive the messaging module. init stores server URLs and
 * session settings in UserSession and FriendsManager. When a token is present, it starts the API
 * load whose CommandUrlCallback fetches self info, connects chat, syncs stickers and marks the
 * server ready. It then starts the broadcast manager and chat connector and replays stored new
 * messages on a background task. The remaining methods route push payloads, open share or forward
 * screens, request live sharing and log out, with or without clearing files.
 */
package com.torletro.you;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.torletro.you.activity.ForwardActivity;
import com.torletro.you.activity.SharePostActivity;
import com.torletro.you.broadcast.BroadcastManager;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.chat.MessageParser;
import com.torletro.you.chat.NotificationHelper;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.push.PushHandler;
import com.torletro.you.sticker.StickerPackManager;
import com.torletro.you.utility.ULogUtility;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UModuleFacade {
    private static final String TAG = "g";

    /**
     * Writes to the same Logcat and ULogUtility output as logDebug; the nested callback and task
     * classes log through it.
     */
    static void log(String message) {
        logDebug(message);
    }

    /**
     * Initialize UModule.
     */
    public static void init(AppConfig appConfig) {
        // With no Application nothing is configured and no connector or task is started, so the
        // module stays uninitialised.
        if (appConfig.application == null) {
            Log.d(TAG, "[init] context is null");
            return;
        }
        logDebug("[init] start " + "\n" + appConfig.toString());

        // Save login time
        initLoginTime(appConfig);
        // Set server urls
        setDomainUrl(appConfig.domainUrl);
        // All URLs are stored before FriendsManager.loadApi is called further down, so they are
        // already in place when the API load begins.
        setServerUrls(appConfig.searchUrl, appConfig.extraUrls);
        setListMessagesUrl(appConfig.listBroadcastMessagesUrl);
        setHeartbeatUrl(appConfig.heartbeatOfBroadcastMessagesUrl);
        setQueryMessagesUrl(appConfig.queryBroadcastMessagesUrl);
        // Save locale and country and version
        UserSession.getInstance().setVersion(appConfig.version);
        UserSession.getInstance().setLocale(appConfig.locale);
        UserSession.getInstance().setCountry(appConfig.country);
        // Initialize flag
        UserSession.getInstance().setBroadcastSynced(appConfig.isNewInstalled, false);
        // Save user id or token
        saveUserId(appConfig);
        // A null registration id leaves the previously saved one in place.
        saveRegistrationId(appConfig);
        // Save server mode
        UserSession.getInstance().setServerMode(appConfig.serverMode);
        UserSession.getInstance().setDeveloperModeEnabled(appConfig.enableDeveloperMode);
        // Save path for save photo and video
        if (appConfig.savePhotoFolderPath != null) {
            UserSession.getInstance().setPhotoFolderPath(appConfig.savePhotoFolderPath);
        }
        if (appConfig.saveVideoFolderPath != null) {
            UserSession.getInstance().setVideoFolderPath(appConfig.saveVideoFolderPath);
        }
        // Start loading U module api
        if (isNotEmpty(appConfig.token)) {
            logDebug("[init] start U module load API");
            // Loading only happens for a non-empty token; the callback keeps the same token and
            // later passes it as the chat password.
            FriendsManager.loadApi(appConfig.token, new CommandUrlCallback(appConfig.token), appConfig.needInit);
        }
        // Init Broadcast manager
        BroadcastManager.getInstance().initManager();
        // Start chat connector
        ChatConnector.getInstance().start();
        //init Application context
        initAppContext(appConfig.application);
        // Query new message in DB and handle.
        startTranslateNewMessages();
    }

    /**
     * Both null and "" count as empty, so a blank token is treated the same as a missing one.
     */
    private static boolean isNotEmpty(String str) {
        return (str != null) && !str.isEmpty();
    }

    private static void setDomainUrl(String domain) {
        FriendsManager.setDomainUrl(domain);
        logDebug("[setDomainUrl] domainUrl=" + FriendsManager.getDomainUrl());
    }

    private static void setServerUrls(String friendsServerUrl, List<String> friendsExtraServerUrl) {
        FriendsManager.setServerUrl(FriendsManager.URL_GROUP_FRIENDS, FriendsManager.URL_KEY_FRIENDS, friendsServerUrl);
        // The caller's list reference is stored as is; a null list is stored as null.
        FriendsManager.extraServerUrls = friendsExtraServerUrl;
    }

    private static void setListMessagesUrl(String listMessagesUrl) {
        FriendsManager.setServerUrl(FriendsManager.URL_GROUP_BROADCAST, FriendsManager.URL_KEY_LIST_MESSAGES, listMessagesUrl);
    }

    private static void setHeartbeatUrl(String heartbeatUrl) {
        FriendsManager.setServerUrl(FriendsManager.URL_GROUP_BROADCAST, FriendsManager.URL_KEY_HEARTBEAT, heartbeatUrl);
    }

    private static void setQueryMessagesUrl(String queryMessagesUrl) {
        FriendsManager.setServerUrl(FriendsManager.URL_GROUP_BROADCAST, FriendsManager.URL_KEY_QUERY_MESSAGES, queryMessagesUrl);
    }

    private static void initLoginTime(AppConfig appConfig) {
        // The login time is written only when a token is present and none is stored yet, so
        // repeated init calls keep the first recorded time.
        if (isNotEmpty(appConfig.token) && !UserSession.getInstance().hasLoginTime()) {
            UserSession.getInstance().setLoginTime(new Date().getTime());
        }
    }

    private static void saveUserId(AppConfig appConfig) {
        // A null token becomes "", so the session never receives a null user id.
        String userId = "";
        if (appConfig.token != null) {
            userId = appConfig.token;
        }
        UserSession.getInstance().setUserId(userId);
    }

    private static void saveRegistrationId(AppConfig appConfig) {
        if (appConfig.registrationId != null) {
            UserSession.getInstance().setRegistrationId(appConfig.registrationId);
        }
    }

    private static void initAppContext(Application application) {
        AppInitializer.getInstance().init(application);
    }

    /**
     * Runs after FriendsManager.loadApi finishes; only a successful load leads to chat connection
     * and sticker sync.
     */
    private static class CommandUrlCallback implements FriendsManager.UrlCallback {
        public CommandUrlCallback(String userId) {
            this.userId = userId;
        }

        /**
         * Holds the token that was given to loadApi; connectChat uses it as the password, with the
         * self jid as the user.
         */
        private String userId;
        @Override
        public void onSuccess() {
            UModuleFacade.log("[CommandUrlCallback] success");
            UserInfo userInfo = UserSession.getInstance().getSelfInfo();
            // When the session has no self info yet, it is queried once here and stored in the
            // session when the query finds it.
            if (userInfo == null) {
                // A fresh FriendsManager is used only for this query and is released whether or
                // not self info was found.
                FriendsManager uService = new FriendsManager();
                userInfo = uService.querySelfInfo();
                if (userInfo != null) {
                    UserSession.getInstance().setUserInfo(userInfo);
                }
                uService.release();
            }

            // Without self info, chat is not connected, stickers are not synced and onServerReady
            // is never called for this load.
            if (userInfo == null) {
                UModuleFacade.log("[CommandUrlCallback] selfInfo is null");
                return;
            }

            String whenToConnect = FriendsManager.getWhenToConnect();
            UModuleFacade.log("[CommandUrlCallback] whenToConnect=" + whenToConnect);
            // Chat connects here unless the configured value is exactly "afterOpenningMessages";
            // in that case this callback does not connect.
            if (!whenToConnect.equals("afterOpenningMessages")) {
                connectChat(userInfo.jid, userId);
            }
            new StickerPackManager().sync();

            // Called last, after the chat connect request and sticker sync have been issued.
            UserSession.getInstance().onServerReady();
        }

        @Override
        public void onFailure() {
            UModuleFacade.log("[CommandUrlCallback] fail.");
        }
    }

    private static void connectChat(String userId, String password) {
        // XMPP is enabled before connect is called, so the connect request is made with XMPP
        // switched on.
        ChatManager.getInstance().setXmppEnabled(true);
        ChatManager.getInstance().connect(userId, password, false, null);
    }

    /**
     * Share a Broadcast message to chat list
     * @param context current context
     * @param messageId id of the post to share
     */
    public static void shareBCPost(Context context, String messageId) {
        //create intent
        Intent i = new Intent(context, SharePostActivity.class);
        // The share screen receives the post id under the extra key "post".
        i.putExtra("post", messageId);
        // start activity
        context.startActivity(i);
        logDebug("[shareBCPost] start. post=" + messageId);
    }

    /**
     * @return true if this is a U message and will be handled by U service.
     */
    public static boolean handleGcmPayload(Context context, Map<String, String> payload) {
        // Copies the known payload keys into a fresh Intent and hands it to handleGcmIntent. A
        // payload without "type" returns false at once. For example,
        // {"type":"OBMessage","iid":"a"} becomes an intent with those two extras, which then shows
        // a notification and returns true.
        Intent intent = new Intent();
        String type = payload.get("type");
        if (type != null) {
            intent.putExtra("type", type);
        } else {
            return false;
        }
        String appKey = payload.get("iid");
        if (appKey != null) {
            intent.putExtra("iid", appKey);
        }
        String tickerText = payload.get("TickerText");
        if (tickerText != null) {
            intent.putExtra("TickerText", tickerText);
        }
        String title = payload.get("Title");
        if (title != null) {
            intent.putExtra("Title", title);
        }
        String message = payload.get("Msg");
        if (message != null) {
            intent.putExtra("Msg", message);
        }
        String messageId = payload.get("messageId");
        if (messageId != null) {
            intent.putExtra("messageId", messageId);
        }
        return handleGcmIntent(context, intent);
    }

    /**
     * @return true if this is a U message and will be handled by U service.
     */
    public static boolean handleGcmIntent(Context context, Intent intent) {
        // Defaults of "" keep the equals check below from failing when an extra is absent.
        String type = "";
        String appKey = "";
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
        }
        if (intent.hasExtra("iid")) {
            appKey = intent.getStringExtra("iid");
        }

        String message = intentToString(intent);
        logDebug("[handleMessageGcm] start. intent=" + message);

        // Official messages set the event token to "official", record the app key and always
        // return true. Any other type sets "user" and leaves the return value to PushHandler.
        if (type.equals("OBMessage")) {
            UModuleEventManager.getInstance().setToken("official");
            UModuleEventManager.getInstance().setAppKey(appKey);
            NotificationHelper.showNotification(intent);
            return true;
        } else {
            UModuleEventManager.getInstance().setToken("user");
            return PushHandler.handleMessage(intent);
        }
    }

    /**
     * Share image or video to chat list
     * @param context current context
     * @param data intent that is forwarded to the chat list
     */
    public static void shareMediaMessage(Activity context, Intent data) {
        logDebug("[shareMediaMessage] start. intent=" + intentToString(data));
        // The caller's intent is retargeted in place and keeps all its extras when ForwardActivity
        // starts.
        data.setClass(context, ForwardActivity.class);
        context.startActivity(data);
    }

    /**
     * Shares a live broadcast with followers and posts a LIVE event with the result.
     */
    public static void requestLive(Context context,
                                   long userId,
                                   final long luid,
                                   final String tickerText,
                                   final String title,
                                   final String sharedText) {
        FriendsManager service = new FriendsManager();
        // The result string is not passed on; listeners only get a LIVE event carrying "success"
        // or "fail".
        FriendRequests.shareLiveToFollowers(service, userId, luid, tickerText, title, sharedText,
                new FriendCallbacks.ResultCallback<String>() {
                    @Override
                    public void onResult(final String result) {
                        UModuleEventManager.getInstance().dispatch(new UModuleEventManager.Event2(UModuleEventManager.EventType.LIVE, "success"));
                    }
                },
                new FriendCallbacks.ErrorCallback() {
                    @Override
                    public void onError(final String result) {
                        UModuleEventManager.getInstance().dispatch(new UModuleEventManager.Event2(UModuleEventManager.EventType.LIVE, "fail"));
                    }
                }).execute();

    }

    /**
     * set whether U module will show notification pop-up or not.
     */
    public static void setNotificationEnable(Context context, boolean enable) {
        // Only the session flag changes; whether pop-ups appear is decided wherever the flag is
        // read.
        UserSession.getInstance().setNotificationEnabled(enable);
        logDebug("[setNotificationEnable] start. enable=" + enable);
    }

    /**
     * Logout without deleting files.
     */
    public static void logout() {
        // Clears only the session state. Stored files stay in place; logoutAndCleanFiles removes
        // them.
        UserSession.getInstance().logout();
        logDebug("[logout] start.");
    }

    /**
     * Logout and clean files in the background. The callback is called on the background thread.
     */
    public static void logoutAndCleanFiles(Context context, LogoutCallback callback) {
        // The thread pool executor lets the cleanup run alongside other AsyncTasks instead of
        // waiting on the serial executor.
        AsyncTask<Void, Void, Void> cleanFilesTask = new CleanFilesAsyncTask(callback);
        cleanFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        logDebug("[logout] cleanFiles.");
    }

    private static class CleanFilesAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * May be null, in which case the cleanup runs without notifying anyone.
         */
        private LogoutCallback callback;
        public CleanFilesAsyncTask(LogoutCallback callback) {
            this.callback = callback;
        }

        /**
         * Files are cleared before the session data, and the callback runs only after both, so it
         * sees the cleared state. It runs on the background thread, not the main thread.
         */
        protected Void doInBackground(Void... params) {
            FriendsManager.clearFiles();
            UserSession.getInstance().clearData();

            if (callback != null) {
                callback.onLogout();
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, so this log comes after the
         * callback.
         */
        protected void onPostExecute(Void result) {
            UModuleFacade.log("[logout] cleanFiles done.");
        }
    }

    /**
     * Each message goes both to Logcat under TAG and to ULogUtility under "Umodule".
     */
    private static void logDebug(String message) {
        Log.d(TAG, message);
        ULogUtility.log("Umodule", message);
    }

    /**
     * Builds one "key=value" line per extra, or just the key when its value is null. Extras
     * type=OBMessage and iid=null give "type=OBMessage\niid\n", in key set order. A null intent,
     * or one with no extras, gives "".
     */
    private static String intentToString(Intent intent) {
        if (intent != null) {
            StringBuilder stringBuilder = new StringBuilder();
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Set<String> keySet = bundle.keySet();
                Iterator<String> it = keySet.iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    Object value = bundle.get(key);
                    if (value != null) {
                        stringBuilder.append(String.format("%s=%s\n", key, value.toString()));
                    } else {
                        stringBuilder.append(key);
                        stringBuilder.append("\n");
                    }
                }
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Invoked from the cleanup task's background thread after files and session data are cleared.
     */
    public interface LogoutCallback {
        void onLogout();
    }

    /**
     * Handles the new messages stored in the database.
     */
    private static void startTranslateNewMessages() {
        // Started last in init, after the chat connector is running and the application context
        // has been initialised.
        TranslateNewMessageTask task = new TranslateNewMessageTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class TranslateNewMessageTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // Pool threads are reused, so this name stays on the thread after the task ends.
            Thread.currentThread().setName("Translate new message AsyncTask");
            // Get the new message from DB.
            Log.d("Translate new message", "start query new message");
            // A null result is treated the same as an empty list and only logs a size of 0.
            List<MessageObj> newMessages = DatabaseManager.getMessageDao().getNewMessages();
            Log.d("Translate new message", "end query new message");
            if (newMessages != null) {
                Log.d("Translate new message", "new message size=" + newMessages.size());
                //handle the messages one by one
                for (MessageObj message : newMessages) {
                    Log.d("Translate new message", "new message string=" + message.getContent());
                    // One stored message can hold several packets; each row's content is parsed
                    // into a list, and the whole list is saved in one call tagged "(NEW)".
                    List<org.jivesoftware.smack.packet.Message> packetList = MessageParser.parseMessages(message.getContent(), "");
                    Log.d("Translate new message", "start handle new packet");
                    ChatManager.getInstance().saveMessages(packetList, "(NEW)", false);
                    Log.d("Translate new message", "end handle new packet");
                }
            } else {
                Log.d("Translate new message", "new message size=0");
            }
            return null;
        }
    }
}
