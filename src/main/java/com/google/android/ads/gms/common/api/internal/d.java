/*
 * Pairs an API key with a Boolean TaskCompletionSource, exposed through the getters a() and b().
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.tasks.TaskCompletionSource;

final class d {
  private zai<?> a;
  private TaskCompletionSource<Boolean> b;

  public final zai<?> a() {
    return a;
  }

  public final TaskCompletionSource<Boolean> b() {
    return b;
  }
}
