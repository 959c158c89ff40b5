/*
 * Serves as the API client over a map of clients keyed by API, leaving connecting, disconnecting
 * and calls to a zabe state manager. b(), c() and a(call) reach zabe only while holding one
 * ReentrantLock, which zabe also gets. Chained transforms (zacm) register in d while they run, and
 * e() reports whether any remain. The connected, suspended and failed reports fan out to the
 * registered callbacks and failure listeners.
 */
package com.google.android.ads.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.GoogleApiAvailabilityLight;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.signin.SignInOptions;
import com.google.android.ads.gms.signin.zad;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A GoogleApiClient over its APIs' clients (b): its state manager (zabe) connects them; the calls
 * run once connected; e (zacp) tracks the calls in flight, d the chained results still running,
 * c the scopes the clients connected with. The callbacks hear how the connection goes.
 */
public final class zaaw extends GoogleApiClient implements zabt {
    /**
     * The same map is handed to zacp and zabe.
     */
    final Map<Api.AnyClientKey<?>, Api.Client> b;
    Set<Scope> c = Collections.emptySet();
    /**
     * Keys are weak, so a transform no longer referenced elsewhere leaves the set by itself, and
     * e() can turn false without b(zacm).
     */
    final Set<zacm> d = Collections.newSetFromMap(new WeakHashMap<zacm, Boolean>());
    final zacp e;
    /**
     * This lock is also handed to zabe, so zabe's work and the locked methods here exclude each
     * other.
     */
    private final Lock lock = new ReentrantLock();
    private final Looper looper;
    private final zabs state;
    private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    /**
     * Set only by d() and read only by the dump.
     */
    private boolean connectedOnce;

    public zaaw(Context context, Looper looper, Map<Api.AnyClientKey<?>, Api.Client> clients,
            ClientSettings settings, Map<Api<?>, Boolean> optionalApis,
            Api.AbstractClientBuilder<? extends zad, SignInOptions> signInBuilder) {
        this.b = clients;
        this.e = new zacp(clients);
        this.looper = looper;
        this.state = new zabe(context, this, lock, looper, new GoogleApiAvailabilityLight(), clients,
                settings, optionalApis, signInBuilder, new ArrayList<zaq>(), this);
    }

    @Override
    public final Looper a() {
        return looper;
    }

    @Override
    public final void b() {
        lock.lock();
        try {
            state.a();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void c() {
        lock.lock();
        try {
            state.b();
        } finally {
            lock.unlock();
        }
    }

    public final void a(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    @Override
    public final void a(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    @Override
    public final void a(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        writer.append(prefix).append("mConnectedOnce=").println(connectedOnce);
        state.a(prefix, descriptor, writer, args);
    }

    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
        lock.lock();
        try {
            // The return inside try still runs the finally, so the lock is released whether zabe
            // returns the call or throws.
            return state.a(call);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void a(zacm<?> transform) {
        lock.lock();
        try {
            // The lock guards the set, since a set backed by a WeakHashMap is not safe to share
            // between threads by itself.
            d.add(transform);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void b(zacm<?> transform) {
        lock.lock();
        try {
            d.remove(transform);
        } finally {
            lock.unlock();
        }
    }

    /** The state manager is about to be connected. */
    final void d() {
        connectedOnce = true;
    }

    /** True while chained results still run, so a disconnect waits for them. */
    final boolean e() {
        lock.lock();
        try {
            // With two transforms registered this is true; once both are removed or collected it
            // is false.
            return !d.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /** The services package changed: connect again. */
    final void h() {
        // Goes through b(), so it takes the lock like any other connect.
        b();
    }

    /** Resumes: connect. */
    final void i() {
        b();
    }

    @Override
    public final void a(Bundle connectionHint) {
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            // The copy-on-write list lets a callback register another during this loop; the loop
            // keeps to the list as it was when it began.
            callbacks.a(connectionHint);
        }
    }

    @Override
    public final void a(int cause, boolean remote) {
        // The remote flag is not passed on; each callback gets only the cause.
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.a(cause);
        }
    }

    @Override
    public final void a(ConnectionResult result) {
        for (OnConnectionFailedListener listener : failedListeners) {
            listener.a(result);
        }
    }
}
