/*
 * State step that forwards the stored zaj response to zaak's access$4300, provided the manager is
 * still in the captured state.
 */
package com.google.android.ads.gms.common.api.internal;

final class n extends s {
  private final zaak a;
  private final com.google.android.ads.gms.signin.internal.zaj b;

  n(m signInResponseCallback,
        zabd stateCallback, zaak owner,
        com.google.android.ads.gms.signin.internal.zaj response) {
    super(stateCallback);
    this.a = owner;
    this.b = response;
  }

  @Override
  public final void a() {
    zaak.access$4300(a, b);
  }
}
