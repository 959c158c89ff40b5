package com.google.android.ads.gms.common.api;

import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;

/**
 * The connection of an app to the services' APIs, and the callbacks that hear how it goes.
 */
public abstract class GoogleApiClient {

    /** Hears that the client connected (a(Bundle)) or lost its service for a while (a(int)). */
    public interface ConnectionCallbacks {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Hears that the client could not connect, and why. */
    public interface OnConnectionFailedListener {
        void a(ConnectionResult result);
    }
}
