package com.google.android.ads.gms.common.util;

/**
 * Marks a member that is wider than its use in the code needs, so that tests can reach it.
 */
public @interface VisibleForTesting {
}
