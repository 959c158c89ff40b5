// Stand-in for the Weibo SDK's access token (see WbSdk): the token, the user id and the expiry
// (access_token, uid, expires_in in seconds from when it was given), read from and written to the
// SDK's JSON and bundle form.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class Oauth2AccessToken {
    private String token = "";
    private String uid = "";
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.token = object.optString("access_token");
            accessToken.uid = object.optString("uid");
            String expiresIn = object.optString("expires_in");
            if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
                accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
            }
            return accessToken;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", token);
        bundle.putString("uid", uid);
        bundle.putString("expires_in", String.valueOf(Math.max(0L, (expiresTime - System.currentTimeMillis()) / 1000L)));
        return bundle;
    }
}
