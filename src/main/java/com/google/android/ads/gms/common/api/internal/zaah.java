/*
 * zabd state of a zabe manager that runs API calls directly on their clients. b() returns true
 * after a.a(null) unless a.d.e() holds; in that case it sets flag b, calls a() on each zacm in
 * a.d.d and returns false. d() and c() clear that flag: d() then calls a.d.e.a() and retries b(),
 * while c() queues f. A call whose client's b() is false and whose key is in a.b gets Status 17,
 * and a DeadObjectException queues e.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.common.internal.Preconditions;
import com.google.android.ads.gms.common.internal.SimpleClientAdapter;

public final class zaah implements zabd {
  /**
   * While true, b() returns false at once, and d() and c() each act only when it is true.
   */
  private boolean b = false;
  final zabe a;

  public zaah(zabe stateManager) {
    this.a = stateManager;
  }

  @Override
  public final boolean b() {
    if (b) {
      return false;
    }
    if (a.d.e()) {
      b = true;
      for (zacm clientCallback : a.d.d) {
        clientCallback.a();
      }
      return false;
    }
    a.a((ConnectionResult) null);
    return true;
  }

  @Override
  public final void a() {}

  @Override
  public final void a(int i) {
    a.a((ConnectionResult) null);
    a.e.a(i, b);
  }

  @Override
  public final void a(Bundle bundle) {}

  @Override
  public final void a(ConnectionResult connectionResult,
      Api<?> api, boolean useCallback) {}

  @Override
  public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
    try {
      a.d.e.a(call);
      zaaw api = a.d;
      Api.AnyClientKey<A> apiKey = call.d();

      Api.Client client = api.b.get(apiKey);
      Preconditions.a(client, "Appropriate Api was not requested.");

      if (client.b() || !a.b.containsKey(call.d())) {
        call.a(client instanceof SimpleClientAdapter ? ((SimpleClientAdapter) client).z() : client);
      } else {
        call.a(new Status(17));
      }
    } catch (DeadObjectException e) {
      a.a(new e(this, this));
    }
    return call;
  }

  final void d() {
    if (b) {
      b = false;
      a.d.e.a();
      b();
    }
  }

  @Override
  public final void c() {
    if (b) {
      b = false;
      a.a(new f(this, this));
    }
  }

}
