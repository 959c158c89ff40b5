/*
 * Runnable that calls o() on the given GoogleApiManager.zaa.
 */
package com.google.android.ads.gms.common.api.internal;

final class w_2 implements Runnable {
  private final GoogleApiManager.zaa a;

  w_2(GoogleApiManager.zaa owner) {
    this.a = owner;
  }

  @Override
  public final void run() {
    a.o();
  }
}
