/*
 * Callback that holds zaak weakly; if zaak is still alive it queues an n step carrying the zaj
 * response on zaak's a, and otherwise it drops the response.
 */
package com.google.android.ads.gms.common.api.internal;

import java.lang.ref.WeakReference;

final class m extends com.google.android.ads.gms.signin.internal.zac {
  private final WeakReference<zaak> a;

  m(zaak owner) {
    a = new WeakReference(owner);
  }

  @Override
  public final void a(com.google.android.ads.gms.signin.internal.zaj response) {
    zaak owner = a.get();
    if (owner == null) {
      return;
    }
    owner.a.a(new n(this, owner, owner, response));
  }
}
