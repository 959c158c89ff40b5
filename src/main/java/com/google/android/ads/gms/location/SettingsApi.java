package com.google.android.ads.gms.location;

/**
 * Checks that the device's location settings suit a request.
 */
public interface SettingsApi {
}
