/*
 * Runnable that passes the stored ConnectionResult to a(ConnectionResult) on the given
 * GoogleApiManager.zaa.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;

final class x implements Runnable {
  private final GoogleApiManager.zaa b;
  private final ConnectionResult a;

  x(GoogleApiManager.zaa owner,
      ConnectionResult result) {
    this.b = owner;
    this.a = result;
  }

  @Override
  public final void run() {
    b.a(a);
  }
}
