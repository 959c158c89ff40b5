// Stand-in for the Weibo SDK's sign-in error (see WbSdk): its code and message.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    private final String errorCode;
    private final String errorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
