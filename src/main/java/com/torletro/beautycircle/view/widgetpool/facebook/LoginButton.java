/*
 * Extends the Facebook SDK login button with a call that drops the current access token, and asks
 * for no default style resource while inside the layout editor.
 */
package com.torletro.beautycircle.view.widgetpool.facebook;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.AccessToken;

public class LoginButton extends com.facebook.login.widget.LoginButton {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearAccessToken() {
        try {
            // Any Throwable from the SDK is swallowed, so the caller gets no sign of whether the
            // token was cleared.
            AccessToken.setCurrentAccessToken(null);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected int getDefaultStyleResource() {
        if (isInEditMode()) {
            // no default style in the layout editor
            return 0;
        } else {
            return super.getDefaultStyleResource();
        }
    }
}
