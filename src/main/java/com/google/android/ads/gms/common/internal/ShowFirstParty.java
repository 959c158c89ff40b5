package com.google.android.ads.gms.common.internal;

/**
 * Marks a class that the services' own apps use as well.
 */
public @interface ShowFirstParty {
}
