/*
 * Implements FusedLocationProviderApi and declares no members here; marked VisibleForTesting.
 */
package com.google.android.ads.gms.internal.location;

import com.google.android.ads.gms.common.util.VisibleForTesting;
import com.google.android.ads.gms.location.FusedLocationProviderApi;

@VisibleForTesting
public final class zzq implements FusedLocationProviderApi {
}
