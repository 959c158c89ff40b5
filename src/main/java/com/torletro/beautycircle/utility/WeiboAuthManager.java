/*
 * Signs a user in through the Weibo SDK's single sign-on flow, keeps the OAuth token, and fetches
 * that user's Weibo profile. login first reloads a saved token from BeautyCircleLogger storage and
 * opens the SSO screen only when no valid token is held; a fresh token is serialized to JSON on a
 * background task and stored under the same key. The hosting Activity must pass its activity
 * results to handleActivityResult so the SSO listener fires. fetchUserInfo calls the users/show
 * endpoint with the held token and uid, and fillUserInfo then copies the parsed profile into a
 * UserInfo.
 */
package com.torletro.beautycircle.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.model.WeiboAccountInfo;
import com.torletro.beautycircle.model.network.NetworkService;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboAuthManager {

    /**
     * Both values are read once, when the class loads, so PfCommon must already have a context by
     * then.
     */
    private static final String appKey = PfCommon.getContext().getResources().getString(R.string.share_weibo_app_key);
    private static final String redirectUrl = PfCommon.getContext().getResources().getString(R.string.share_weibo_direct_url);

    /**
     * Only checks whether the app key resource is non-empty; it does not check whether the key is
     * accepted.
     */
    public static boolean hasAppKey() {
        return !TextUtils.isEmpty(appKey);
    }

    private WeiboAccountInfo accountInfo;
    private Context context;
    private SsoHandler ssoHandler;
    private Oauth2AccessToken accessToken;

    /**
     * The context must be an Activity, because the SsoHandler is built from a cast that throws
     * otherwise. WbSdk.install is called on every construction.
     */
    public WeiboAuthManager(Context context) {
        this.context = context;
        PfCommon.getContext().getResources().getString(R.string.share_weibo_app_key);
        WbSdk.install(context, new AuthInfo(context, WeiboAuthManager.appKey, redirectUrl, ""));
        ssoHandler = new SsoHandler((Activity) this.context);
    }

    /**
     * With a token that is still valid, the callback gets onSuccess right away and no SSO screen
     * is shown.
     */
    public void login(final AuthCallback callback) {
        // Restore a previously saved token before deciding whether to authorize again
        if (accessToken == null) {
            String tokenJson = loadToken();
            if (!tokenJson.isEmpty()) {
                accessToken = Oauth2AccessToken.parseAccessToken(tokenJson);
            }
        }

        if (ssoHandler != null && (accessToken == null || !this.isTokenValid()))
            ssoHandler.authorizeClientSso(new WbAuthListener() {
                @Override
                public void onSuccess(Oauth2AccessToken token) {
                    // A null token calls no callback at all, so the caller is never told the flow
                    // ended.
                    if (token != null) {
                        accessToken = token;
                        saveToken(accessToken.getBundle());
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }
                }

                @Override
                public void cancel() {
                    if (null != callback) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }
            });
        else if (null != callback) {
            callback.onSuccess();
        }
    }

    /**
     * Bundle keys whose values fail to convert are skipped silently, so the stored JSON can hold
     * fewer keys than the bundle.
     */
    private void saveToken(final Bundle bundle) {

        new PromisedTask<Void, Void, Void>() {

            @Override
            @SuppressLint("NewApi")
            protected Void run(Void aVoid) {
                JSONObject json = new JSONObject();
                for (String k : bundle.keySet()) {
                    try {
                        // JSONObject.wrap is only available from KitKat on, so older devices use
                        // toJsonValue, which converts values in a similar way.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            json.put(k, toJsonValue(bundle.get(k)));
                        } else {
                            json.put(k, JSONObject.wrap(bundle.get(k)));
                        }
                    } catch (Exception ew) {
                    }
                }
                String fileContent = json.toString();
                BeautyCircleLogger.getInstance().putString("KEY_WEIBO_TOKEN", fileContent);

                return null;
            }
        }.execute(null);

    }


    /**
     * Returns an empty string when nothing has been saved yet, which login treats as having no
     * token.
     */
    private String loadToken() {
        return BeautyCircleLogger.getInstance().getString("KEY_WEIBO_TOKEN", "");
    }


    /**
     * Requests the profile for the held token and uid; with no token, both fields are sent empty.
     * The callback gets onFailure if any stage fails, or if no token is held when the response
     * arrives.
     */
    public void fetchUserInfo(final AuthCallback callback) {
        // The stages run in order: build the form request, send it with NetTask.getNoRetry, switch
        // to the network executor, then parse the response. A failure at any stage goes to the
        // nearest onError.
        NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService ns) {
                String url = "https://api.weibo.com/2/users/show.json";

                HttpRequest httpRequest = new HttpRequest(url);
                httpRequest.addFormField("access_token", getToken());
                httpRequest.addFormField("uid", getUid());
                return httpRequest;
            }

            @Override
            protected void onError(TaskError e) {
                if (null != callback) {
                    callback.onFailure();
                }
            }

        }).then(NetTask.getNoRetry()).then(NetworkService.getExecutor()).then(new PromisedTask<String, Void, Void>() {

            @Override
            protected Void run(String result) {
                // Each successful response replaces accountInfo before the callback runs, so
                // getAccountInfo reflects the latest fetch.
                accountInfo = Model.fromJson(WeiboAccountInfo.class, result);
                if (null != callback) {
                    if(accessToken == null){
                        callback.onFailure();
                    }else{
                        callback.onSuccess();
                    }
                }
                return null;
            }

            @Override
            protected void onError(TaskError e) {
                if (null != callback) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Fails both when no token is held and when the SDK reports the session as expired.
     */
    public boolean isTokenValid() {
        return (accessToken != null && accessToken.isSessionValid());
    }

    public WeiboAccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Does nothing until fetchUserInfo has filled accountInfo. Gender codes other than "m" and "f"
     * leave userInfo.gender unchanged; for example, "m" becomes "Male".
     */
    public void fillUserInfo(UserInfo userInfo) {
        if(userInfo == null || accountInfo == null) return;
        userInfo.displayName = accountInfo.screen_name;
        userInfo.description = accountInfo.description;
        if(accountInfo.gender != null){
            if(accountInfo.gender.equals("m")){
                userInfo.gender = "Male";
            }else if(accountInfo.gender.equals("f")){
                userInfo.gender = "Female";
            }
        }
    }

    /**
     * This must be forwarded from the Activity's onActivityResult; otherwise the WbAuthListener
     * passed in login never receives the SSO result.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Returns an empty string without a token, so fetchUserInfo sends an empty access_token field
     * instead of failing.
     */
    public String getToken() {
        return accessToken != null ? accessToken.getToken() : "";
    }

    private String getUid() {
        return accessToken != null ? accessToken.getUid() : "";
    }

    /**
     * Converts a Bundle value into something JSONObject.put accepts. For example, null becomes
     * JSONObject.NULL and int[]{1,2} becomes [1,2] through recursion. Any other type, or a class
     * with no package, falls through to null, which makes put drop that key.
     */
    private Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }

        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }

        if (value.equals(JSONObject.NULL)) {
            return value;
        }

        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int len = Array.getLength(value);
                for (int i = 0; i < len; i++) {
                    array.put(toJsonValue(Array.get(value, i)));
                }
                return array;
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean ||
                    value instanceof Byte ||
                    value instanceof Character ||
                    value instanceof Double ||
                    value instanceof Float ||
                    value instanceof Integer ||
                    value instanceof Long ||
                    value instanceof Short ||
                    value instanceof String) {
                return value;
            } else if (Objects.requireNonNull(value.getClass().getPackage()).getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Only one of these methods is called per login attempt. fetchUserInfo uses onSuccess and
     * onFailure, but never onCancel.
     */
    public interface AuthCallback {
        void onSuccess();

        void onCancel();

        void onFailure();
    }

}
