/*
 * Checks each client's availability through a GoogleApiAvailabilityCache before binding it, and
 * reports a bad code through j. Clients with e() true and flag c false are checked first and must
 * all return 0; otherwise the rest are tried until one returns 0. Clients then get bound with
 * their h callback, or receive code 16 through k when e() is true and they are still unavailable.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.internal.GoogleApiAvailabilityCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class i extends p {
  final zaak a;
  private final Map<Api.Client, h> b;

  public i(
      zaak owner,
      Map<Api.Client, h> callbacksByClient) {
    super(owner);
    this.a = owner;
    this.b = callbacksByClient;
  }

  @Override
  public final void a() {
    GoogleApiAvailabilityCache c = new GoogleApiAvailabilityCache(a.d);
    List<Api.Client> clientsRequiringConsent = new ArrayList();
    List<Api.Client> clientsNotRequiringConsent = new ArrayList();
    for (Api.Client client : b.keySet()) {
      if (client.e() && !b.get(client).c) {
        clientsRequiringConsent.add(client);
      } else {
        clientsNotRequiringConsent.add(client);
      }
    }
    // Starts at -1, so an empty client map leaves e nonzero and the connection is reported with
    // code -1.
    int e = -1;
    if (!clientsRequiringConsent.isEmpty()) {
      for (Api.Client client : clientsRequiringConsent) {
        e = c.a(a.c, client);
        if (e != 0) {
          break;
        }
      }
    } else {
      // Here one available client is enough: codes 2 then 0 stop at the 0, while 2 then 3 leave e
      // as 3.
      for (Api.Client client : clientsNotRequiringConsent) {
        e = c.a(a.c, client);
        if (e == 0) {
          break;
        }
      }
    }
    if (e != 0) {
      ConnectionResult statusFailureConnectionResult = new ConnectionResult(e, null);
      a.a.a(
          new j(this, a, statusFailureConnectionResult));
      return;
    }
    if (a.m) {
      a.k.A();
    }
    for (Api.Client client : b.keySet()) {
      h serviceBindingCallback = b.get(client);
      if (client.e() && c.a(a.c, client) != 0) {
        a.a.a(
            new k(this, a, serviceBindingCallback));
      } else {
        client.a(serviceBindingCallback);
      }
    }
  }
}
