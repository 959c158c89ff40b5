/*
 * Sign-out callback that posts a z runnable to GoogleApiManager's handler q, so the follow-up runs
 * on that handler's thread.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.internal.BaseGmsClient;

final class y implements BaseGmsClient.SignOutCallbacks {
  final GoogleApiManager.zaa a;

  y(GoogleApiManager.zaa owner) {
    this.a = owner;
  }

  @Override
  public final void a() {
    a.this$0.q.post(
        new z(this));
  }
}
