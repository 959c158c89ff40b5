/*
 * Passes a null Bundle to the state manager's e.a, if the manager's state is unchanged.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;

final class f extends s {
  private final zaah a;

  f(zaah owner, zabd stateCallback) {
    super(stateCallback);
    this.a = owner;
  }

  @Override
  public final void a() {
    a.a.e.a((Bundle) null);
  }
}
