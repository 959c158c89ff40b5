package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.GoogleApiAvailabilityLight;

/**
 * API client work tied to an activity's life cycle (b() started, c() resumed, d() stopped, e()
 * destroyed) that waits for the services package: b(result, index) reports a failure to resolve;
 * the services package cannot be installed from here, so each failure goes straight to
 * a(result, index); f() runs once the package can serve.
 */
public abstract class zal {
    protected LifecycleFragment a;
    protected final GoogleApiAvailabilityLight d = new GoogleApiAvailabilityLight();

    protected abstract void a(ConnectionResult result, int index);

    protected abstract void f();

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public final void a(LifecycleFragment fragment) {
        this.a = fragment;
    }

    final void b(ConnectionResult result, int index) {
        if (result.b()) {
            f();
        } else {
            a(result, index);
        }
    }
}
