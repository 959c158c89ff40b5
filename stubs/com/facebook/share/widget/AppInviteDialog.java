/*
 * Stand-in for the Facebook share SDK's app invite dialog (com.facebook.android:facebook-share,
 * not served here): no Facebook app or service is reached, so the dialog can never be shown.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }
}
