/*
 * Implements SettingsApi without declaring any members of its own.
 */
package com.google.android.ads.gms.internal.location;

import com.google.android.ads.gms.location.SettingsApi;

public final class zzbk implements SettingsApi {
}
