/*
 * Rebuilds a manager's per-API ConnectionResult map o and its overall result r under the manager's
 * lock f when a task mapping API keys to strings completes. Three cases are handled: task.b() true
 * marks every API with ConnectionResult.a, an AvailabilityException from task.c() supplies per-API
 * results, and any other exception empties o and sets r to code 8. Waiters on condition i are
 * signalled before the lock is released.
 */
package com.google.android.ads.gms.common.api.internal;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.AvailabilityException;
import com.google.android.ads.gms.tasks.OnCompleteListener;
import com.google.android.ads.gms.tasks.Task;

import java.util.Map;

// Completion listener for the connectionless availability check.
final class as
    implements OnCompleteListener<Map<zai<?>, String>> {
  private final zax a;

  as(zax manager) {
    this.a = manager;
  }

  @Override
  public final void a(Task<Map<zai<?>, String>> task) {
    a.f.lock();
    try {
      // Nothing changes when the manager's n is false; the finally block still unlocks.
      if (!a.n) {
        return;
      }
      if (task.b()) {
        a.o = new ArrayMap(a.a.size());
        for (zaw holder : a.a.values()) {
          a.o.put(holder.b(), ConnectionResult.a);
        }
      } else if (task.c() instanceof AvailabilityException) {
        AvailabilityException exception = (AvailabilityException) task.c();
        if (a.l) {
          a.o = new ArrayMap(a.a.size());
          for (zaw holder : a.a.values()) {
            zai<?> apiKey = holder.b();
            ConnectionResult connectionResult = exception.a(holder);
            if (a.a(holder, connectionResult)) {
              a.o.put(apiKey, new ConnectionResult(16));
            } else {
              a.o.put(apiKey, connectionResult);
            }
          }
        } else {
          a.o = exception.a();
        }
        a.r = a.g();
      } else {
        Log.e("ConnectionlessGAC", "Unexpected availability exception", task.c());
        a.o = new ArrayMap();
        a.r = new ConnectionResult(8);
      }
      if (a.p != null) {
        // Entries in p are copied last, so they override the results just computed.
        a.o.putAll(a.p);
        a.r = a.g();
      }
      if (a.r == null) {
        a.d();
        a.e();
      } else {
        zax.access$4100(a, false);
        a.e.a(a.r);
      }
      a.i.signalAll();
    } finally {
      a.f.unlock();
    }
  }
}
