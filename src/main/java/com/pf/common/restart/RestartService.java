package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app over from its launcher, carrying a message for the launcher to show (why the
 * app had to start again).
 */
public final class RestartService {

    static final String EXTRA_RESTART_MESSAGE = "com.pf.common.restart.MESSAGE";

    private RestartService() {
    }

    /**
     * Clears the app's task and opens its launcher activity with the message.
     */
    public static void restartWithMessage(Context context, int messageResId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_RESTART_MESSAGE, context.getText(messageResId));
        context.startActivity(intent);
    }

    /**
     * The message the app was restarted with; null when the intent is not such a restart.
     */
    public static CharSequence getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getCharSequenceExtra(EXTRA_RESTART_MESSAGE);
    }
}
