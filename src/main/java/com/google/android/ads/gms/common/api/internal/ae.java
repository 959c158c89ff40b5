package com.google.android.ads.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.ads.gms.common.api.PendingResult;

/**
 * A zacm's handler: message 0 chains a call (a PendingResult) to the next link, message 1
 * rethrows a transform's failure on this thread.
 */
final class ae extends Handler {
    private final zacm a;

    ae(zacm owner, Looper looper) {
        super(looper);
        this.a = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                a.b.a((PendingResult<?>) msg.obj);
                break;
            case 1:
                throw (RuntimeException) msg.obj;
            default:
                break;
        }
    }
}
