/*
 * Runnable that calls the owner's d.c with the owner's field c.
 */
package com.google.android.ads.gms.common.api.internal;

final class g implements Runnable {
  private final zaak a;

  g(zaak owner) {
    this.a = owner;
  }

  @Override
  public final void run() {
    a.d.c(a.c);
  }
}
