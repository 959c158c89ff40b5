package com.google.android.ads.gms.common.api.internal;

import android.app.Activity;

/**
 * The activity that API client work is tied to: a() the activity.
 */
public interface LifecycleFragment {
    Activity a();
}
