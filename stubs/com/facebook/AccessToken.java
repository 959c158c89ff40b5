// Stand-in for the Facebook SDK's AccessToken (the SDK is not served for this build): the signed-in
// Facebook user's token. No Facebook service is reached, so no one is ever signed in.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
