/*
 * Handler on the given Looper for zaaw: message 1 calls zaaw.i(), message 2 calls zaaw.h(), and
 * any other id is logged as a warning and ignored.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class q extends com.google.android.ads.gms.internal.base.zal {
  private zaaw a;

  q(zaaw api, Looper looper) {
    super(looper);
    this.a = api;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        a.i();
        break;
      case 2:
        a.h();
        break;
      default:
        int msgId = msg.what;
        Log.w("GoogleApiClientImpl", "Unknown message id: " + msgId);
    }
  }
}
