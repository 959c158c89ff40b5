package com.google.android.ads.gms.common.api;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.internal.BaseImplementation;
import com.google.android.ads.gms.common.api.internal.zacm;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The connection of an app to the services' APIs, and the callbacks that hear how it goes.
 */
public abstract class GoogleApiClient {
    /** Connects. */
    public abstract void b();

    /** Disconnects. */
    public abstract void c();

    /** Adds a listener that hears a failed connection. */
    public abstract void a(OnConnectionFailedListener listener);

    /** Writes the client's state for a dump. */
    public abstract void a(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args);

    /** Runs (or queues until connected) a call of one of the client's APIs. */
    public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
        throw new UnsupportedOperationException();
    }

    /** The looper the client's callbacks are told on. */
    public Looper a() {
        throw new UnsupportedOperationException();
    }

    /** Keeps a chained result alive while the client is. */
    public void a(zacm<?> transform) {
        throw new UnsupportedOperationException();
    }

    /** Lets a chained result go. */
    public void b(zacm<?> transform) {
        throw new UnsupportedOperationException();
    }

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
