package com.pf.common.android;

import android.app.Activity;

/**
 * Tells when one activity comes to the foreground (it is started) and goes to the background (it
 * is stopped).
 */
public class LifecycleWatcher extends ActivityLifecycleWatcher {
    public LifecycleWatcher(Activity activity) {
        super(activity);
    }

    @Override
    protected void onStarted() {
        onForeground();
    }

    @Override
    protected void onStopped() {
        onBackground();
    }

    protected void onForeground() {
    }

    protected void onBackground() {
    }
}
