package com.google.android.ads.gms.internal.base;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler the client's state machines post to.
 */
public class zal extends Handler {
    public zal() {
    }

    public zal(Looper looper) {
        super(looper);
    }
}
