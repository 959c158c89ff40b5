package com.google.android.ads.gms.common.api.internal;

import java.lang.ref.WeakReference;

final class r extends zabr {
  private WeakReference<zaaw> a;

  r(zaaw api) {
    a = new WeakReference(api);
  }

  @Override
  public final void a() {
    zaaw api = a.get();
    if (api == null) {
      return;
    }
    api.h();
  }
}
