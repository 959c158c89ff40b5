// Stand-in for the Weibo SDK (com.sina.weibo.sdk 4.x; Maven Central serves only the later SDK, which
// has no WbSdk, SsoHandler or WbConnectErrorMessage): the SDK's set-up call. No Weibo app or service
// is reached; it keeps the app's AuthInfo.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
