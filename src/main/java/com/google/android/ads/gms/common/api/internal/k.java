/*
 * State step that hands the stored progress callbacks a ConnectionResult with code 16, if the
 * manager's state is still the one captured.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.internal.BaseGmsClient;

final class k extends s {
  private final BaseGmsClient.ConnectionProgressReportCallbacks a;

  k(i owner, zabd stateCallback,
        BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
    super(stateCallback);
    this.a = callbacks;
  }

  @Override
  public final void a() {
    a.a(new ConnectionResult(16, null));
  }
}
