/*
 * Calls zaah.a(1) when run while the manager's state is unchanged.
 */
package com.google.android.ads.gms.common.api.internal;

final class e extends s {
  private final zaah a;

  e(zaah owner, zabd stateCallback) {
    super(stateCallback);
    this.a = owner;
  }

  @Override
  public final void a() {
    a.a(1);
  }
}
