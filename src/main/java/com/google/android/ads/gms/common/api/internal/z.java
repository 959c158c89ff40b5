/*
 * Runnable that calls c.a() on the zaa held by the given y.
 */
package com.google.android.ads.gms.common.api.internal;

final class z implements Runnable {
  private final y a;

  z(y owner) {
    this.a = owner;
  }

  @Override
  public final void run() {
    a.a.c.a();
  }
}
