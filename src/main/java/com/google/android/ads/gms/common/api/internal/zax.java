package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A connectionless client's state: its APIs (a), whether it is connecting (n), each API's
 * availability (o, with p's entries over them) and the first failure among them (r). Everything
 * is guarded by f; waiters on i are woken when the check ends; e hears the outcome.
 */
final class zax {
    final Map<Api.AnyClientKey<?>, zaw<?>> a;
    final Lock f;
    final Condition i;
    final zabt e;
    /** True while a failure that needs sign-in is kept as cancelled (16), to be asked again. */
    final boolean l;
    boolean n;
    Map<zai<?>, ConnectionResult> o;
    Map<zai<?>, ConnectionResult> p;
    ConnectionResult r;

    zax(Map<Api.AnyClientKey<?>, zaw<?>> apis, Lock lock, zabt callbacks, boolean keepSignInFailures) {
        this.a = apis;
        this.f = lock;
        this.i = lock.newCondition();
        this.e = callbacks;
        this.l = keepSignInFailures;
    }

    /** The first API's failure, or null when every API is available. */
    final ConnectionResult g() {
        for (ConnectionResult result : o.values()) {
            if (!result.b()) {
                return result;
            }
        }
        return null;
    }

    /** Every API is available: the check is over. */
    final void d() {
        n = false;
    }

    /** Tells the callbacks the client is connected. */
    final void e() {
        e.a((android.os.Bundle) null);
    }

    /** True for a failure that needs the user signed in (code 4). */
    final boolean a(zaw<?> api, ConnectionResult result) {
        return l && result.c() == 4;
    }

    static boolean access$4100(zax state, boolean connecting) {
        state.n = connecting;
        return connecting;
    }
}
