package com.torletro.you;

import android.support.v4.content.ContextCompat;
import android.net.Uri;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.Drawable;
import android.content.Context;
import com.torletro.you.R;
import android.content.SharedPreferences;

import com.torletro.you.chatlist.SyncDataHelper;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.UserInfo;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The signed-in user of the chat module, kept in the app's preferences so it outlives the process.
 */
public class UserSession {
    private static final String PREFERENCES = "u_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_JID = "jid";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SAVED_LOCALE = "savedLocale";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_CURSOR = "broadcastCursor";
    private static final String KEY_NEW_INSTALL = "newInstall";
    private static final String KEY_BROADCAST_SYNCED = "broadcastSynced";
    private static final String KEY_USER_PACK_READY = "userPackReady";
    private static final String KEY_USER_PACKS = "userPacks";
    private static final String KEY_SHOWN_PACKS = "shownPacks";
    private static final String KEY_LOGIN_TIME = "loginTime";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_SERVER_MODE = "serverMode";
    private static final String KEY_DEVELOPER_MODE = "developerMode";
    private static final String KEY_PHOTO_FOLDER = "photoFolderPath";
    private static final String KEY_VIDEO_FOLDER = "videoFolderPath";
    private static final String KEY_NOTIFICATION_ENABLED = "notificationEnabled";

    /** Runs the module's background server calls. */
    public static final Executor executor = Executors.newCachedThreadPool();

    private static UserSession instance;

    /**
     * Told when a user signs in to the module (a token is set) or out (the token is cleared).
     */
    public interface Listener {
        void onLogin();

        void onLogout();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** The module's server answered the init (self info, URLs) in this process. */
    private volatile boolean serverReady;

    public void onServerReady() {
        serverReady = true;
    }

    public boolean isServerReady() {
        return serverReady;
    }

    private UserSession() {
    }

    private static SharedPreferences preferences() {
        return Globals.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * The token the app signs in with (UModuleFacade passes it as the user id); every server call
     * sends it.
     */
    public void setUserId(String token) {
        boolean wasLoggedIn = isLoggedIn();
        if (!getToken().equals(token)) {
            // Another user's chats, blocked users and followings are fetched from the start.
            SyncDataHelper.resetSyncFlags();
            SearchPeopleFragment.followingsLoaded = false;
            preferences().edit().remove(KEY_USER_ID).remove(KEY_JID).apply();
        }
        preferences().edit().putString(KEY_TOKEN, token).apply();
        if (wasLoggedIn != isLoggedIn()) {
            for (Listener listener : listeners) {
                if (isLoggedIn()) {
                    listener.onLogin();
                } else {
                    listener.onLogout();
                }
            }
        }
    }

    /** Signs the user out of the module (the token, user id and chat address are cleared); the other stored data stays. */
    public void logout() {
        setUserId("");
    }

    /** Forgets everything the session stored: the user, the token and the module's settings. */
    public void clearData() {
        logout();
        preferences().edit().clear().apply();
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether a user is signed in to the module (has a token).
     */
    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Whether the signed-in user has a chat address to connect with (their info was taken).
     */
    public boolean isConnected() {
        return isLoggedIn() && getJid() != null;
    }

    public String getToken() {
        return preferences().getString(KEY_TOKEN, "");
    }

    /**
     * The user's id on the server, taken from their info (setUserInfo); 0 before that.
     */
    public long getUserId() {
        return preferences().getLong(KEY_USER_ID, 0);
    }

    public void setUserInfo(UserInfo info) {
        preferences().edit().putLong(KEY_USER_ID, info.userId).putString(KEY_JID, info.jid).apply();
    }

    /** The signed-in user's info as the session keeps it (id and chat address); null before setUserInfo. */
    public UserInfo getSelfInfo() {
        String jid = getJid();
        if (jid == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userId = getUserId();
        info.jid = jid;
        return info;
    }

    /**
     * The user's chat address (user@domain), taken from their info; null before that.
     */
    public String getJid() {
        return preferences().getString(KEY_JID, null);
    }

    /**
     * The app version UModuleFacade stored (setVersion).
     */
    public void setVersion(String version) {
        preferences().edit().putString(KEY_VERSION, version).apply();
    }

    public String getCurrentVersion() {
        return preferences().getString(KEY_VERSION, "");
    }

    /**
     * The language the user's sticker packs were fetched for; "none" before the first fetch, which
     * differs from every language, so the first sync fetches them (StickerPackManager).
     */
    public String getSavedLocale() {
        return preferences().getString(KEY_SAVED_LOCALE, "none");
    }

    public void setSavedLocale(String locale) {
        preferences().edit().putString(KEY_SAVED_LOCALE, locale).apply();
    }

    /**
     * Whether the server has given the user their sticker packs (FriendsManager.fetchUserPacks).
     */
    public boolean isUserPackReady() {
        return preferences().getBoolean(KEY_USER_PACK_READY, false);
    }

    public void setUserPackReady(boolean ready) {
        preferences().edit().putBoolean(KEY_USER_PACK_READY, ready).apply();
    }

    /**
     * The ids of the user's sticker packs in their order, as a JSON array.
     */
    public void setUserPacksJson(String json) {
        preferences().edit().putString(KEY_USER_PACKS, json).apply();
    }

    public String getUserPacksJson() {
        return preferences().getString(KEY_USER_PACKS, "[]");
    }

    /**
     * The ids of the packs the sticker panel shows, as a JSON array.
     */
    public void setShownPacksJson(String json) {
        preferences().edit().putString(KEY_SHOWN_PACKS, json).apply();
    }

    public String getShownPacksJson() {
        return preferences().getString(KEY_SHOWN_PACKS, "[]");
    }

    /**
     * The country and language the app runs in (UModuleFacade sets them); the device's until then.
     */
    public String getCountry() {
        return preferences().getString(KEY_COUNTRY, Locale.getDefault().getCountry());
    }

    public void setCountry(String country) {
        preferences().edit().putString(KEY_COUNTRY, country).apply();
    }

    public String getLocale() {
        return preferences().getString(KEY_LOCALE, Locale.getDefault().toString());
    }

    public void setLocale(String locale) {
        preferences().edit().putString(KEY_LOCALE, locale).apply();
    }

    /**
     * This installation's id, made on first use.
     */
    public synchronized String getDeviceId() {
        String id = preferences().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Where the broadcast messages received so far end; null before the first.
     */
    public String getCursor() {
        return preferences().getString(KEY_CURSOR, null);
    }

    public void setCursor(String cursor) {
        preferences().edit().putString(KEY_CURSOR, cursor).apply();
    }

    /** Whether the time of the user's first sign-in to the module was kept. */
    public boolean hasLoginTime() {
        return preferences().contains(KEY_LOGIN_TIME);
    }

    public void setLoginTime(long time) {
        preferences().edit().putLong(KEY_LOGIN_TIME, time).apply();
    }

    /** The push registration id of this device that the app handed the module. */
    public void setRegistrationId(String registrationId) {
        preferences().edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    /** The app's server ("PRODUCTION", a test server) the module's settings came for. */
    public void setServerMode(String serverMode) {
        preferences().edit().putString(KEY_SERVER_MODE, serverMode).apply();
    }

    public void setDeveloperModeEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_DEVELOPER_MODE, enabled).apply();
    }

    /** The folders the app saves the chat's photos and videos in. */
    public void setPhotoFolderPath(String path) {
        preferences().edit().putString(KEY_PHOTO_FOLDER, path).apply();
    }

    public void setVideoFolderPath(String path) {
        preferences().edit().putString(KEY_VIDEO_FOLDER, path).apply();
    }

    /** Whether the module may show notifications of new messages. */
    public void setNotificationEnabled(boolean enabled) {
        preferences().edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply();
    }

    /**
     * True until the broadcasts of this installation were first fetched.
     */
    public boolean isNewInstall() {
        return preferences().getBoolean(KEY_NEW_INSTALL, true);
    }

    public void setBroadcastSynced(boolean newInstall, boolean synced) {
        preferences().edit().putBoolean(KEY_NEW_INSTALL, newInstall).putBoolean(KEY_BROADCAST_SYNCED, synced).apply();
    }

    /** Another app (camera, gallery, crop) is opened for this module and its return is awaited. */
    private volatile boolean launchingExternalActivity;

    public void setLaunchingExternalActivity(boolean launching) {
        launchingExternalActivity = launching;
    }

    /** The background of the module's check boxes: checked when the view is selected. */
    public static Drawable getCheckboxBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected},
                ContextCompat.getDrawable(Globals.getAppContext(), android.R.drawable.checkbox_on_background));
        background.addState(new int[0],
                ContextCompat.getDrawable(Globals.getAppContext(), android.R.drawable.checkbox_off_background));
        return background;
    }

    /** The app's link to a user's profile. */
    public static Uri getProfileLink(long userId) {
        Context context = Globals.getAppContext();
        return Uri.parse(context.getString(R.string.bc_scheme) + "://" + context.getString(R.string.bc_host_profile) + "/" + userId);
    }
}
