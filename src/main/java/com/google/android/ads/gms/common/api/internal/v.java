/*
 * Runnable that calls n() on the given GoogleApiManager.zaa.
 */
package com.google.android.ads.gms.common.api.internal;

final class v implements Runnable {
  private final GoogleApiManager.zaa a;

  v(GoogleApiManager.zaa owner) {
    this.a = owner;
  }

  @Override
  public final void run() {
    a.n();
  }
}
