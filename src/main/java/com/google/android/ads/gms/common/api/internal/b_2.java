/*
 * Listener that zaab registers on each tracked pending result; once that result reports a status
 * it is removed from zaab's map a, so later bulk completion skips it.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.PendingResult;
import com.google.android.ads.gms.common.api.Status;

final class b_2 implements PendingResult.StatusListener {
  private final zaab b;
  private final BasePendingResult<?> a;

  b_2(zaab pendingTasks, BasePendingResult<?> result) {
    this.b = pendingTasks;
    this.a = result;
  }

  @Override
  public final void a(Status status) {
    b.a.remove(a);
  }
}
