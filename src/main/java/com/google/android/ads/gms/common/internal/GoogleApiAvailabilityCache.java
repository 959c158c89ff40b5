package com.google.android.ads.gms.common.internal;

import android.content.Context;

import com.google.android.ads.gms.common.GoogleApiAvailabilityLight;
import com.google.android.ads.gms.common.api.Api;

/**
 * Asks once per connection attempt whether the services package can serve a client: 0 when it
 * can, else the ConnectionResult code; the answer is kept for the attempt.
 */
public final class GoogleApiAvailabilityCache {
    private final GoogleApiAvailabilityLight availability;
    private int answer = -1;

    public GoogleApiAvailabilityCache(GoogleApiAvailabilityLight availability) {
        this.availability = availability;
    }

    public final int a(Context context, Api.Client client) {
        if (answer == -1) {
            answer = availability.a(context);
        }
        return answer;
    }
}
