/*
 * Tracks outstanding BasePendingResults and TaskCompletionSources so they can be completed
 * together with one Status. Each tracked item gets a listener, b_2 or c, that removes it once it
 * finishes, and the maps hold weak keys, so items with no other references drop out. b() reaches
 * only items registered with the flag true and uses GoogleApiManager.a, while c() reaches every
 * item and uses zacp.a; tasks receive the Status wrapped in an ApiException.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.ApiException;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

// PendingResults and Tasks
public final class zaab {
  /**
   * Synchronized weak-key map from each pending result to the flag given at registration.
   */
  final Map<BasePendingResult<?>, Boolean> a =
      Collections.synchronizedMap(new WeakHashMap<BasePendingResult<?>, Boolean>());
  final Map<TaskCompletionSource<?>, Boolean> b =
      Collections.synchronizedMap(new WeakHashMap<TaskCompletionSource<?>, Boolean>());

  final void a(BasePendingResult<? extends Result> result,
      boolean useCallback) {
    a.put(result, Boolean.valueOf(useCallback));
    result.a(
        new b_2(this, result));
  }

  final <TResult> void a(TaskCompletionSource<TResult> source,
      boolean useCallback) {
    b.put(source, useCallback);
    source.a().a(
        new c(this, source));
  }

  final boolean a() {
    return !a.isEmpty() || !b.isEmpty();
  }

  public final void b() {
    a(false, GoogleApiManager.a);
  }

  public final void c() {
    a(true, zacp.a);
  }

  @SuppressWarnings("unchecked")
  private final void a(boolean useCallback, Status status) {
    Map<BasePendingResult<?>, Boolean> pendingResultsCopy;
    // Each map is copied under its own lock, so completion runs without holding either lock and
    // listeners can remove entries meanwhile.
    synchronized (a) {
      pendingResultsCopy = new HashMap(this.a);
    }
    Map<TaskCompletionSource<?>, Boolean> pendingTasksCopy;
    synchronized (b) {
      pendingTasksCopy = new HashMap(this.b);
    }
    for (Map.Entry<BasePendingResult<?>, Boolean> entry : pendingResultsCopy.entrySet()) {
      if (useCallback || entry.getValue().booleanValue()) {
        entry.getKey().c(status);
      }
    }
    for (Map.Entry<TaskCompletionSource<?>, Boolean> entry : pendingTasksCopy.entrySet()) {
      if (useCallback || entry.getValue().booleanValue()) {
        ((TaskCompletionSource) entry.getKey()).b(new ApiException(status));
      }
    }
  }
}
