/*
 * Forwards background-state changes to GoogleApiManager's handler q as message 1, with the boolean
 * as its object.
 */
package com.google.android.ads.gms.common.api.internal;

final class u implements BackgroundDetector.BackgroundStateChangeListener {
  private final GoogleApiManager a;

  u(GoogleApiManager manager) {
    this.a = manager;
  }

  @Override
  public final void a(boolean inBackground) {
    a.q.sendMessage(
        a.q.obtainMessage(1, inBackground));
  }
}
