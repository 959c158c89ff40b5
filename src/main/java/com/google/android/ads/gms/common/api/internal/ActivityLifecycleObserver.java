package com.google.android.ads.gms.common.api.internal;

/**
 * Watches an activity's life cycle for the API client's work tied to it.
 */
public abstract class ActivityLifecycleObserver {
}
