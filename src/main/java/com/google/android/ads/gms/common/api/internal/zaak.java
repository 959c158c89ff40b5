package com.google.android.ads.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.GoogleApiAvailabilityLight;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.common.internal.IAccountAccessor;
import com.google.android.ads.gms.common.internal.ResolveAccountResponse;
import com.google.android.ads.gms.signin.SignInOptions;
import com.google.android.ads.gms.signin.zad;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * zabe's connecting state. Stage 0: each client binds to its service (i, on zabh's pool) and
 * reports through h; stage 1: when an API needs the user signed in, the sign-in client (k) asks
 * for the account (o, m, n); then the clients get the account (l) and zabe is connected. The
 * first failure that is not of an optional API fails the connection.
 */
final class zaak implements zabd {
    final zabe a;
    final Lock b;
    final Context c;
    final GoogleApiAvailabilityLight d;
    zad k;
    /** True when an API needs the user signed in, so the sign-in step runs. */
    boolean m;
    IAccountAccessor o;
    private final ClientSettings p;
    private final Map<Api<?>, Boolean> q;
    private final Api.AbstractClientBuilder<? extends zad, SignInOptions> r;
    private int stage;
    private int remaining;
    private ConnectionResult failure;

    zaak(zabe stateManager, ClientSettings settings, Map<Api<?>, Boolean> optionalApis,
            GoogleApiAvailabilityLight availability, Api.AbstractClientBuilder<? extends zad, SignInOptions> signInBuilder,
            Lock lock, Context context) {
        this.a = stateManager;
        this.p = settings;
        this.q = optionalApis;
        this.d = availability;
        this.r = signInBuilder;
        this.b = lock;
        this.c = context;
    }

    @Override
    public final void a() {
        a.b.clear();
        stage = 0;
        failure = null;
        Map<Api.Client, h> callbacksByClient = new HashMap<>();
        for (Api<?> api : q.keySet()) {
            Api.Client client = a.a.get(api.c());
            boolean optional = q.get(api);
            if (client.e()) {
                m = true;
            }
            callbacksByClient.put(client, new h(this, api, optional));
        }
        remaining = callbacksByClient.size();
        if (m && r != null) {
            o oCallbacks = new o(this);
            k = r.a(c, a.d.a(), p, p.h(), oCallbacks, oCallbacks);
        }
        zabh.a().execute(new i(this, callbacksByClient));
    }

    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    @Override
    public final boolean b() {
        for (Api.Client client : a.a.values()) {
            client.a();
        }
        if (k != null) {
            k.a();
        }
        a.a((ConnectionResult) null);
        return true;
    }

    @Override
    public final void c() {
    }

    @Override
    public final void a(Bundle connectionHint) {
    }

    @Override
    public final void a(ConnectionResult result, Api<?> api, boolean optional) {
        if (stage != 0) {
            return;
        }
        if (!result.b()) {
            b(result, api, optional);
        }
        if (d()) {
            e();
        }
    }

    @Override
    public final void a(int cause) {
        a.a((ConnectionResult) null);
    }

    /** Keeps one client's failure: the first one that is not of an optional API fails the connection. */
    final void b(ConnectionResult result, Api<?> api, boolean optional) {
        a.b.put(api.c(), result);
        if (!optional && failure == null) {
            failure = result;
        }
    }

    /** True once every client of this stage reported. */
    final boolean d() {
        remaining--;
        return remaining <= 0;
    }

    /** Goes on from a finished stage: fails, signs in, or connects. */
    final void e() {
        if (failure != null) {
            a.a(failure);
            return;
        }
        if (stage == 0 && m && k != null) {
            stage = 1;
            return;
        }
        f();
    }

    /** Goes on without the sign-in step. */
    final void g() {
        m = false;
        stage = 0;
    }

    /** The scopes the clients connect with. */
    final Set<Scope> i() {
        return p.c();
    }

    private void f() {
        zabh.a().execute(new l(this, new java.util.ArrayList<>(a.a.values())));
        a.d();
    }

    static void access$3200(zaak state, ConnectionResult result) {
        state.failure = result;
        state.a.a(result);
    }

    /** True when the sign-in failure may be passed over: no API needs the user signed in. */
    static boolean access$3700(zaak state, ConnectionResult result) {
        return !state.m;
    }

    static boolean access$4000(zaak state, int stage) {
        return state.stage == stage;
    }

    static void access$4300(zaak state, com.google.android.ads.gms.signin.internal.zaj response) {
        if (!access$4000(state, 1)) {
            return;
        }
        ConnectionResult result = response.a();
        if (!result.b()) {
            access$3200(state, result);
            return;
        }
        ResolveAccountResponse resolved = response.b();
        ConnectionResult resolvedResult = resolved.b();
        if (!resolvedResult.b()) {
            access$3200(state, resolvedResult);
            return;
        }
        state.o = resolved.a();
        state.f();
    }
}
