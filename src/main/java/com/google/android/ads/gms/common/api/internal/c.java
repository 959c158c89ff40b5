/*
 * Completion listener that zaab attaches to each tracked TaskCompletionSource's task; when that
 * task completes, the source is removed from zaab's map b, so later bulk completion no longer
 * reaches it.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.tasks.OnCompleteListener;
import com.google.android.ads.gms.tasks.Task;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

final class c implements OnCompleteListener {
  private final zaab b;
  private final TaskCompletionSource<?> a;

  c(zaab pendingOps, TaskCompletionSource<?> source) {
    this.b = pendingOps;
    this.a = source;
  }

  @Override
  public final void a(Task task) {
    this.b.b.remove(a);
  }
}
