/*
 * Handler on the given Looper for zabe: message 1 carries an s step and runs it against zabe,
 * message 2 rethrows its RuntimeException on this thread, and other ids are only logged.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class t extends com.google.android.ads.gms.internal.base.zal {

  private final zabe a;

  t(zabe stateManager, Looper looper) {
    super(looper);
    this.a = stateManager;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        s stateStep = (s) msg.obj;
        stateStep.a(a);
        break;
      case 2:
        throw (RuntimeException) msg.obj;
      default:
        int msgId = msg.what;
        Log.w("GACStateManager", "Unknown message id: " + msgId);
    }
  }

}
