/*
 * zal subclass that ties a set of API keys to a GoogleApiManager. b() and c() pass it to f.a when
 * the set is not empty, d() passes it to f.b, and both a(ConnectionResult, int) and f() forward to
 * the manager.
 */
package com.google.android.ads.gms.common.api.internal;

import android.support.v4.util.ArraySet;

import com.google.android.ads.gms.common.ConnectionResult;

public class zaae extends zal {
  private GoogleApiManager f;
  private ArraySet<zai<?>> e;

  zaae(GoogleApiManager manager, ArraySet<zai<?>> keys) {
    this.f = manager;
    this.e = keys;
  }

  @Override
  public void b() {
    super.b();
    i();
  }

  @Override
  public void c() {
    super.c();
    i();
  }

  @Override
  public void d() {
    super.d();
    // The superclass call runs first, and then the manager is told through f.b(this).
    f.b(this);
  }

  @Override
  protected final void a(ConnectionResult connectionResult, int apiAvailability) {
    f.b(connectionResult, apiAvailability);
  }

  @Override
  protected final void f() {
    f.c();
  }

  final ArraySet<zai<?>> g() {
    return e;
  }

  private final void i() {
    if (!e.isEmpty()) {
      f.a(this);
    }
  }

}
