/*
 * Reports one API client's service-binding result to a weakly held zaak; this must happen on that
 * zaak's handler thread and under its lock b. Only while access$4000(client, 0) holds, a result
 * whose b() is false goes to client.b with the API and flag c, and client.e() then runs if
 * client.d() holds.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Looper;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.internal.BaseGmsClient;
import com.google.android.ads.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;

final class h implements BaseGmsClient.ConnectionProgressReportCallbacks {
  private final Api<?> b;
  /**
   * Weak, so a cleared owner makes a() return at once.
   */
  private final WeakReference<zaak> a;
  final boolean c;

  public h(zaak client, Api<?> api, boolean signedIn) {
    this.a = new WeakReference(client);
    this.b = api;
    this.c = signedIn;
  }

  @Override
  public final void a(ConnectionResult result) {
    zaak client = a.get();
    if (client == null) {
      return;
    }
    Preconditions.a(Looper.myLooper() == client.a.d.a(),
        "onReportServiceBinding must be called on the GoogleApiClient handler thread");
    client.b.lock();
    try {
      if (!zaak.access$4000(client, 0)) {
        return;
      }
      if (!result.b()) {
        client.b(result, b, c);
      }
      if (client.d()) {
        client.e();
      }
    } finally {
      client.b.unlock();
    }
  }
}
