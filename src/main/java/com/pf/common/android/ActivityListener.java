package com.pf.common.android;

import android.app.Activity;

/**
 * Hears when one activity comes back to the front (it is resumed again) through
 * {@link #onEvent()}, until it is unregistered or the activity is destroyed.
 */
public abstract class ActivityListener extends ActivityLifecycleWatcher {
    public ActivityListener(Activity activity) {
        super(activity);
    }

    @Override
    protected final void onResumed() {
        onEvent();
    }

    /** The activity is in front again. */
    protected abstract void onEvent();

    /** Stops hearing the activity. */
    public final void unregister() {
        unregisterCallbacks();
    }
}
