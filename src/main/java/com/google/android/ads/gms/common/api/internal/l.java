/*
 * Runs under zaak's lock via p: it stores zaak.i() into a.d.c, then calls a(o, that value) on each
 * listed client.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.Api;

import java.util.ArrayList;

final class l extends p {
  private final ArrayList<Api.Client> a;
  private final zaak b;

  public l(zaak owner,
        ArrayList<Api.Client> clients) {
    super(owner);
    this.b = owner;
    this.a = clients;
  }

  @Override
  public final void a() {
    b.a.d.c = b.i();
    for (Api.Client client : a) {
      client.a(b.o, b.a.d.c);
    }
  }
}
