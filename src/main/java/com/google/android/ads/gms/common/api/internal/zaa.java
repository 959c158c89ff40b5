/*
 * Declares zaa as a final ActivityLifecycleObserver subclass that adds no members.
 */
package com.google.android.ads.gms.common.api.internal;

public final class zaa extends ActivityLifecycleObserver {}
