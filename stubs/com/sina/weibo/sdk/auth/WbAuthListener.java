// Stand-in for the Weibo SDK's sign-in listener (see WbSdk).
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage message);
}
