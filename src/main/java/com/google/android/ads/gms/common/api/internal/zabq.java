/*
 * Receives broadcasts and, when an intent's data URI has the expected scheme-specific part,
 * notifies its zabr listener and then unregisters itself from the context stored by a(Context).
 */
package com.google.android.ads.gms.common.api.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class zabq extends BroadcastReceiver {
    private final zabr b;
    private Context a;

    public zabq(zabr listener) {
        this.b = listener;
    }

    public final void a(Context context) {
        this.a = context;
    }

    /**
     * Synchronized so that unregistering and clearing the context happen together; with no stored
     * context it only clears, so a second call does nothing.
     */
    public final synchronized void a() {
        if (this.a != null) {
            this.a.unregisterReceiver(this);
        }

        this.a = null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // A missing data URI yields null, which never equals the expected string.
        String schemeSpecificPart = data != null ? data.getSchemeSpecificPart() : null;
        if ("com.google.android.ads.gms".equals(schemeSpecificPart)) {
            this.b.a();
            this.a();
        }
    }
}
