// Stand-in for the Weibo SDK's single sign-on (see WbSdk): no Weibo app or service is reached, so
// a sign-in fails at once (its listener hears onFailure) and no token is given.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorizeClientSso(WbAuthListener listener) {
        listener.onFailure(new WbConnectErrorMessage("-1", "no Weibo client"));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
