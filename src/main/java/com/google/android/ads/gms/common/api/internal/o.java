/*
 * Connection callbacks for zaak: a connection registers an m callback through zaak's k.a,
 * suspension is ignored, and a failed ConnectionResult is handled under zaak's lock b.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.GoogleApiClient;

// connection state callbacks
final class o implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  private final zaak a;

  o(zaak owner) {
    this.a = owner;
  }

  @Override
  public final void a(int i) {}

  @Override
  public final void a(Bundle bundle) {
    a.k.a(
        new m(a));
  }

  @Override
  public final void a(ConnectionResult connectionResult) {
    a.b.lock();
    try {
      // When access$3700 accepts the result, g() and e() run; otherwise it is passed on to
      // access$3200.
      if (zaak.access$3700(a, connectionResult)) {
        a.g();
        a.e();
      } else {
        zaak.access$3200(a, connectionResult);
      }
    } finally {
      a.b.unlock();
    }
  }
}
