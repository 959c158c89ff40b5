package com.google.android.ads.gms.location;

/**
 * Reports the device's location from all its sources.
 */
public interface FusedLocationProviderApi {
}
