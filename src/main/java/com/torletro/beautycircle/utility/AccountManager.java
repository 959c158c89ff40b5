package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.PromisedTask;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * The signed-in Beauty Circle account: its token, its user and how it signed in. The account is
 * kept in AccountDataStore, one entry per server ("PRODUCTION", "DEMO1", ...), and listeners hear
 * of every change.
 */
public final class AccountManager {
    public enum AccountSource {
        EMAIL,
        FACEBOOK,
        GOOGLE,
        WECHAT,
        WEIBO
    }

    public interface AccountListener {
        void onAccountChanged(UserInfo userInfo);

        /** The signed-in user's info was brought up to date (updateAccountInfo); the account is the same. */
        default void onUserUpdated(UserInfo userInfo) {
        }
    }

    /** Hears how a request for the account token ends. */
    public interface AccountCallback {
        void onSuccess(String accountToken);

        void onFail();

        void onCancel();
    }

    /** Hears how a change of the user's info ends: done, or the error code of the failure. */
    public interface AccountInfoCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    /**
     * Sends the user's changed info (the region, ...) once executed; the account keeps it only
     * once the server took it (notify: the account listeners hear of it).
     */
    public static final class SetAccountInfoTask {
        private final String token;
        private final UserInfo userInfo;
        private final AccountInfoCallback callback;
        private final boolean notify;

        SetAccountInfoTask(String token, UserInfo userInfo, AccountInfoCallback callback, boolean notify) {
            this.token = token;
            this.userInfo = userInfo;
            this.callback = callback;
            this.notify = notify;
        }

        public void execute() {
            NetworkUser.updateUserInfo(token, userInfo).then(new PromisedTask.ResultCallback<Void>() {
                @Override
                protected void onDone(Void result) {
                    updateAccountInfo(token, userInfo, notify);
                    callback.onSuccess();
                }

                @Override
                protected void onError(int errorCode) {
                    callback.onError(errorCode);
                }
            });
        }
    }

    public static SetAccountInfoTask setAccountInfo(String token, UserInfo userInfo, AccountInfoCallback callback, boolean notify) {
        return new SetAccountInfoTask(token, userInfo, callback, notify);
    }

    /** What AccountDataStore keeps for one server. */
    public static class AccountInfo extends Model {
        public String token;
        public AccountSource source;
        public String email;
        public UserInfo userInfo;
    }

    private static final String DEFAULT_SERVER = "PRODUCTION";
    private static final String KEY_LOCALE = "AM_LOCALE";
    private static final String SIGN_IN_ACTIVITY = "com.torletro.beautycircle.controller.activity.BCRegisterActivity";

    private static final List<AccountListener> listeners = new ArrayList<>();
    private static final List<AccountCallback> pendingCallbacks = new ArrayList<>();
    private static String serverName = DEFAULT_SERVER;
    private static AccountInfo account;

    private AccountManager() {
    }

    private static Context context() {
        return Globals.getInstance().getApplicationContext();
    }

    private static synchronized AccountInfo account() {
        if (account == null) {
            String json = AccountDataStore.loadValue(context(), AccountDataStore.getAccountKey(serverName));
            account = json != null ? Model.fromJson(AccountInfo.class, json) : null;
            if (account == null) {
                account = new AccountInfo();
            }
        }
        return account;
    }

    private static void save(AccountInfo info) {
        String json = TextUtils.isEmpty(info.token) ? null : info.toString();
        AccountDataStore.saveValue(context(), AccountDataStore.getAccountKey(serverName), json);
    }

    /** The token of the signed-in account, or null when no one is signed in. */
    public static String getAccountToken() {
        String token = account().token;
        return TextUtils.isEmpty(token) ? null : token;
    }

    /** The signed-in user, or null. */
    public static UserInfo getUserInfo() {
        return getAccountToken() != null ? account().userInfo : null;
    }

    /** The signed-in user's id, or null. */
    public static Long getUserId() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null ? userInfo.id : null;
    }

    /** This device's id (the analytics' unique id), which the servers know the device by. */
    public static String getDeviceId() {
        return com.torletro.uma.UMAUniqueID.getId(context());
    }

    /** The region (a locale code such as "en_US") of the signed-in user's profile, or null. */
    public static String getAccountRegion() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null ? userInfo.region : null;
    }

    /** The key the current server's account is stored under; cache keys add it to stay per server. */
    public static synchronized String getAccountKey() {
        return AccountDataStore.getAccountKey(serverName);
    }

    /** The signed-in user's display name, or null. */
    public static String getDisplayName() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null ? userInfo.displayName : null;
    }

    /** The signed-in user's avatar link, or null. */
    public static String getUserAvatar() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null && userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : null;
    }

    /** The signed-in user's coin balance, or null when the account holds no credit. */
    public static Long getBalance() {
        UserInfo userInfo = getUserInfo();
        return userInfo != null && userInfo.credit != null ? userInfo.credit.credit : null;
    }

    /**
     * The currency code of the picked locale's region ("en_US" gives "USD"), else of the device's
     * locale; null where the region has none.
     */
    public static String getCurrency() {
        String locale = getLocale();
        Locale region = Locale.getDefault();
        if (locale != null && locale.indexOf('_') > 0) {
            region = new Locale(locale.substring(0, locale.indexOf('_')), locale.substring(locale.indexOf('_') + 1));
        }
        try {
            Currency currency = Currency.getInstance(region);
            return currency != null ? currency.getCurrencyCode() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static AccountSource getAccountSource() {
        return getAccountToken() != null ? account().source : null;
    }

    /** The locale that the user picked, or null before any pick. */
    /**
     * Whether the user's region is China (mainland): the picked locale's country, else the
     * device's, is CN. The sign-in offers that region's services there.
     */
    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(getCountry());
    }

    /** The country of the picked locale ("en_US" gives "US"), else of the device's locale. */
    public static String getCountry() {
        String locale = getLocale();
        return locale != null && locale.indexOf('_') > 0
                ? locale.substring(locale.indexOf('_') + 1) : Locale.getDefault().getCountry();
    }

    public static String getLocale() {
        return AccountDataStore.loadValue(context(), KEY_LOCALE);
    }

    public static void setLocale(String locale) {
        AccountDataStore.saveValue(context(), KEY_LOCALE, locale);
    }

    /** The app takes the picked locale (a code such as "en_US") as its own. */
    public static void setAppLocale(String locale) {
        setLocale(locale);
    }

    /**
     * Stores the account after a sign-in or a change of the user, tells the listeners, and hands
     * the token to the requests that waited for a sign-in.
     */
    public static void updateAccount(String token, UserInfo userInfo, boolean notify) {
        List<AccountCallback> waiting;
        synchronized (AccountManager.class) {
            AccountInfo info = account();
            info.token = token;
            info.userInfo = userInfo;
            save(info);
            waiting = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        if (notify) {
            dispatchAccountInfo();
        }
        for (AccountCallback callback : waiting) {
            if (token != null) {
                callback.onSuccess(token);
            } else {
                callback.onFail();
            }
        }
    }

    /**
     * Brings the signed-in user's info up to date (the token stays that account's); with notify the
     * listeners hear of it through onUserUpdated, not as a change of account that reloads their lists.
     */
    public static void updateAccountInfo(String token, UserInfo userInfo, boolean notify) {
        synchronized (AccountManager.class) {
            AccountInfo info = account();
            if (userInfo == null || token == null || !token.equals(info.token)) {
                return;
            }
            info.userInfo = userInfo;
            save(info);
        }
        if (notify) {
            List<AccountListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (AccountListener listener : copy) {
                listener.onUserUpdated(userInfo);
            }
        }
    }

    /**
     * Stores the account that just signed in (source: how, its e-mail the user's) as updateAccount
     * does, telling the listeners.
     */
    public static void signIn(String token, UserInfo userInfo, AccountSource source) {
        synchronized (AccountManager.class) {
            account().source = source;
            account().email = userInfo != null ? userInfo.email : null;
        }
        updateAccount(token, userInfo, true);
    }

    /**
     * The signed-in user's age in whole years on the given day, from the profile's birthday
     * ("yyyy-MM-dd"); 0 when no one is signed in or the birthday is not known.
     */
    public static int getUserAge(java.util.Date today) {
        UserInfo userInfo = getUserInfo();
        if (userInfo == null || TextUtils.isEmpty(userInfo.birthDay)) {
            return 0;
        }
        try {
            java.util.Calendar birth = java.util.Calendar.getInstance();
            birth.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(userInfo.birthDay));
            java.util.Calendar now = java.util.Calendar.getInstance();
            now.setTime(today);
            int age = now.get(java.util.Calendar.YEAR) - birth.get(java.util.Calendar.YEAR);
            if (now.get(java.util.Calendar.MONTH) < birth.get(java.util.Calendar.MONTH)
                    || now.get(java.util.Calendar.MONTH) == birth.get(java.util.Calendar.MONTH)
                    && now.get(java.util.Calendar.DAY_OF_MONTH) < birth.get(java.util.Calendar.DAY_OF_MONTH)) {
                age--;
            }
            return Math.max(age, 0);
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    /** Forgets the account of this server and tells the listeners. */
    public static void signOut() {
        synchronized (AccountManager.class) {
            account = new AccountInfo();
            save(account);
        }
        dispatchAccountInfo();
    }

    /**
     * Forgets the account: with switchServer, that of the given server, which becomes the current
     * one; with notify, the listeners hear of it. The future holds the (empty) account left.
     */
    public static ListenableFuture<AccountInfo> signOut(boolean notify, boolean switchServer, String server) {
        AccountInfo info;
        synchronized (AccountManager.class) {
            if (switchServer) {
                setServerName(server);
            }
            account = new AccountInfo();
            save(account);
            info = account;
        }
        if (notify) {
            dispatchAccountInfo();
        }
        return Futures.immediateFuture(info);
    }

    /**
     * Reads the account stored for the server again, dropping the one held in memory: after a
     * switch of server (switchServer), or after the stored user info was refreshed. With notify,
     * the listeners hear of it.
     */
    public static ListenableFuture<AccountInfo> reloadAccount(boolean notify, boolean switchServer, String server) {
        AccountInfo info;
        synchronized (AccountManager.class) {
            if (switchServer) {
                setServerName(server);
            }
            account = null;
            info = account();
        }
        if (notify) {
            dispatchAccountInfo();
        }
        return Futures.immediateFuture(info);
    }

    /** Switches to the account stored for another server. */
    public static synchronized void setServerName(String name) {
        serverName = TextUtils.isEmpty(name) ? DEFAULT_SERVER : name;
        account = null;
    }

    public static void addAccountListener(AccountListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeAccountListener(AccountListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Tells every listener the current user (null after a sign-out). */
    public static void dispatchAccountInfo() {
        List<AccountListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        UserInfo userInfo = getUserInfo();
        for (AccountListener listener : copy) {
            listener.onAccountChanged(userInfo);
        }
    }

    /**
     * Hands the token to the callback at once when someone is signed in; otherwise opens the
     * sign-in page with the given title, and the callback hears of the sign-in when it ends.
     */
    public static void requestAccountToken(Activity activity, String title, AccountCallback callback) {
        String token = getAccountToken();
        if (token != null) {
            callback.onSuccess(token);
            return;
        }
        synchronized (AccountManager.class) {
            pendingCallbacks.add(callback);
        }
        Intent intent = new Intent().setClassName(activity, SIGN_IN_ACTIVITY);
        if (title != null) {
            intent.putExtra("Title", title);
        }
        activity.startActivity(intent);
    }

    /**
     * As above, with the text the sign-in page shows under its title (description); mode is the
     * page's sign-in mode, which this page has one of.
     */
    public static void requestAccountToken(Activity activity, String title, AccountCallback callback, String description, int mode) {
        String token = getAccountToken();
        if (token != null) {
            callback.onSuccess(token);
            return;
        }
        requestLogin(new LoginRequest.Builder(activity, callback).setTitle(title).setDescription(description).build());
    }

    public static void requestAccountToken(Activity activity, AccountCallback callback) {
        requestAccountToken(activity, null, callback);
    }

    /**
     * A "login" link: opens the sign-in page (the link's parameter goes along as its source) unless
     * someone is signed in already.
     */
    public static void login(String source) {
        if (getAccountToken() != null) {
            return;
        }
        Context context = Globals.getAppContext();
        Intent intent = new Intent().setClassName(context, SIGN_IN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (source != null) {
            intent.putExtra("Source", source);
        }
        context.startActivity(intent);
    }

    /** A sign-in asked for with the sign-in page's title and the text under it. */
    public static final class LoginRequest {
        final Activity activity;
        final AccountCallback callback;
        final String title;
        final String description;

        LoginRequest(Builder builder) {
            activity = builder.activity;
            callback = builder.callback;
            title = builder.title;
            description = builder.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final AccountCallback callback;
            private String title;
            private String description;

            public Builder(Activity activity, AccountCallback callback) {
                this.activity = activity;
                this.callback = callback;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public LoginRequest build() {
                return new LoginRequest(this);
            }
        }
    }

    /**
     * Opens the sign-in page for the request, as requestAccountToken does (the callback hears of
     * the sign-in when it ends); the page shows the request's description under its title.
     */
    public static void requestLogin(LoginRequest request) {
        synchronized (AccountManager.class) {
            pendingCallbacks.add(request.callback);
        }
        Intent intent = new Intent().setClassName(request.activity, SIGN_IN_ACTIVITY);
        if (request.title != null) {
            intent.putExtra("Title", request.title);
        }
        if (request.description != null) {
            intent.putExtra("Description", request.description);
        }
        request.activity.startActivity(intent);
    }

    /** The sign-in page was left without signing in: the waiting requests are cancelled. */
    public static void cancelLogin() {
        List<AccountCallback> waiting;
        synchronized (AccountManager.class) {
            waiting = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (AccountCallback callback : waiting) {
            callback.onCancel();
        }
    }
}
