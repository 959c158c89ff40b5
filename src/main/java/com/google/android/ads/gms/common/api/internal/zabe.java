/*
 * Holds the connection state for a map of API clients and forwards each call to whichever state
 * object is currently in the volatile field n. The constructor gives each component a back
 * reference and starts in a zaav state. c(), d() and a(ConnectionResult) swap n while holding the
 * shared lock f, call a() on the new state, then wake every thread waiting on the lock's condition
 * g. Connection callbacks run against the current state under the same lock, while a(s) and
 * a(RuntimeException) queue messages 1 and 2 on the handler built from the given looper.
 */
package com.google.android.ads.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.GoogleApiAvailabilityLight;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.signin.SignInOptions;
import com.google.android.ads.gms.signin.zad;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public final class zabe implements zabs, zar {
    final Lock f;
    /**
     * Per-client connection results, cleared by b() only when the current state's b() returns
     * true.
     */
    final Map<Api.AnyClientKey<?>, ConnectionResult> b = new HashMap<>();
    final Map<Api.AnyClientKey<?>, Api.Client> a;
    final zaaw d;
    final zabt e;
    /**
     * Volatile so that reads without the lock, in a(T), e() and the dump, see the latest swap;
     * swaps themselves happen under f.
     */
    volatile zabd n;
    int c;
    private final Condition g;
    private final Api.AbstractClientBuilder<? extends zad, SignInOptions> m;
    private final Map<Api<?>, Boolean> l;
    private final ClientSettings k;
    private final GoogleApiAvailabilityLight i;
    private final Context h;
    private final t j;
    /**
     * Result recorded by a(ConnectionResult) before the state falls back to zaav.
     */
    private ConnectionResult o = null;

    public zabe(Context context, zaaw owner, Lock lock, Looper looper,
                GoogleApiAvailabilityLight availability, Map<Api.AnyClientKey<?>, Api.Client> clients,
                ClientSettings settings, Map<Api<?>, Boolean> optionalApis, Api.AbstractClientBuilder<? extends zad, SignInOptions> clientBuilder,
                ArrayList<zaq> components, zabt callbacks) {
        this.h = context;
        this.f = lock;
        this.i = availability;
        this.a = clients;
        this.k = settings;
        this.l = optionalApis;
        this.m = clientBuilder;
        this.d = owner;
        this.e = callbacks;
        int componentCount = components.size();
        // Each component receives this object before the handler j and condition g are created.
        for (int index = 0; index < componentCount; ) {
            zaq component = components.get(index);
            index++;
            component.a(this);
        }
        this.j = new t(this, looper);
        this.g = lock.newCondition();
        // The starting state is zaav, the same state a(ConnectionResult) returns to.
        this.n = new zaav(this);
    }

    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T methodImpl) {
        // h() runs on the method first, and the value returned is whatever the current state's a()
        // returns.
        methodImpl.h();
        return this.n.a(methodImpl);
    }

    @Override
    public final void a() {
        this.n.c();
    }

    @Override
    public final void b() {
        // When the state's b() returns false, the recorded results in b are kept.
        if (this.n.b()) {
            this.b.clear();
        }
    }

    final void c() {
        this.f.lock();

        try {
            // The state is swapped before a() and signalAll, so waiters woken on g already see the
            // new state.
            this.n = new zaak(this, this.k, this.l, this.i,
                    this.m, this.f, this.h);
            this.n.a();
            this.g.signalAll();
        } finally {
            this.f.unlock();
        }
    }

    final void d() {
        this.f.lock();

        try {
            // The owner's d() runs before the swap to zaah, still under the lock.
            this.d.d();
            this.n = new zaah(this);
            this.n.a();
            this.g.signalAll();
        } finally {
            this.f.unlock();
        }
    }

    final void a(ConnectionResult result) {
        this.f.lock();

        try {
            this.o = result;
            this.n = new zaav(this);
            this.n.a();
            this.g.signalAll();
        } finally {
            this.f.unlock();
        }
    }

    public final boolean e() {
        return this.n instanceof zaah;
    }

    @Override
    public final void f() {
        // Only a zaah state has d() called; in any other state this call does nothing.
        if (this.e()) {
            ((zaah) this.n).d();
        }
    }

    @Override
    public final void a(ConnectionResult result, Api<?> api, boolean someBoolean) {
        this.f.lock();

        try {
            this.n.a(result, api, someBoolean);
        } finally {
            this.f.unlock();
        }
    }

    @Override
    public final void a(Bundle bundle) {
        this.f.lock();

        try {
            this.n.a(bundle);
        } finally {
            this.f.unlock();
        }
    }

    @Override
    public final void a(int arg) {
        this.f.lock();

        try {
            this.n.a(arg);
        } finally {
            this.f.unlock();
        }
    }

    final void a(s step) {
        // Message 1 carries step to handler j, so it is processed on j's looper rather than on the
        // caller's thread.
        Message message = this.j.obtainMessage(1, step);
        this.j.sendMessage(message);
    }

    final void a(RuntimeException e) {
        // Message 2 carries the exception to the same handler.
        Message message = this.j.obtainMessage(2, e);
        this.j.sendMessage(message);
    }

    @Override
    public final void a(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        // String.valueOf turns a null prefix into "null"; the two extra spaces indent the
        // per-client lines.
        String detailPrefix = String.valueOf(prefix).concat("  ");
        writer.append(prefix).append("mState=").println(this.n);

        // Walks the keys of l, looks up each client in a by api.c(), and has the client dump
        // itself at the deeper indent.
        for (Api<?> api : this.l.keySet()) {
            writer.append(prefix).append(api.d()).println(":");
            Api.Client client = this.a.get(api.c());
            client.a(detailPrefix, descriptor, writer, args);
        }
    }
}
