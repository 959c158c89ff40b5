package com.google.android.ads.gms.common.api;

import android.support.v4.util.ArrayMap;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.internal.zai;

import java.util.Map;

/**
 * The services package cannot serve one or more of the APIs asked for: each API's key with its
 * ConnectionResult.
 */
public class AvailabilityException extends Exception {
    private final ArrayMap<zai<?>, ConnectionResult> results;

    public AvailabilityException(ArrayMap<zai<?>, ConnectionResult> results) {
        this.results = results;
    }

    /** The result for one API. */
    public ConnectionResult a(GoogleApi<?> api) {
        return results.get(api.b());
    }

    /** Every API's result. */
    public final Map<zai<?>, ConnectionResult> a() {
        return results;
    }
}
