// Stand-in for the Facebook SDK's login button (the SDK is not served for this build): a plain
// button under the SDK's default style hook. No Facebook app or service is reached, so a tap
// signs no one in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        setText("Facebook");
    }

    /** The style the button takes when its layout gives none (0: none). */
    protected int getDefaultStyleResource() {
        return 0;
    }
}
