package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;

/**
 * A state of zabe's connection (disconnected, connecting, connected): a() enters it, c() connects,
 * b() disconnects (true when it may), a(call) runs or queues a call, and the rest hear the
 * connection's callbacks.
 */
public interface zabd {
    void a();

    <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call);

    boolean b();

    void c();

    void a(Bundle connectionHint);

    void a(ConnectionResult result, Api<?> api, boolean optional);

    void a(int cause);
}
