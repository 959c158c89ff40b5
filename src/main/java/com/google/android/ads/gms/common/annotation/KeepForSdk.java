package com.google.android.ads.gms.common.annotation;

/**
 * Marks a member that the other parts of the services client call, so it is kept.
 */
public @interface KeepForSdk {
}
