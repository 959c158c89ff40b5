/*
 * State step that passes the stored ConnectionResult to the owning i's zaak through access$3200,
 * if the manager's state is unchanged.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;

final class j extends s {
  private final i b;
  private final ConnectionResult a;

  j(i owner, zabd stateCallback,
      ConnectionResult result) {
    super(stateCallback);
    this.b = owner;
    this.a = result;
  }

  @Override
  public final void a() {
    zaak.access$3200(b.a, a);
  }
}
