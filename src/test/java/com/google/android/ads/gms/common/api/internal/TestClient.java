/*
 * Implements Api.Client with fixed answers for tests in this package: b() returns the connected
 * flag given at construction, h() returns null and a() does nothing. a(callbacks) passes the
 * callbacks to the given Consumer, so each test decides what that call does.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.IBinder;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.internal.BaseGmsClient;

import java.util.function.Consumer;

/** A client for this package's tests: connected or not, it hands each connect request to the given step. */
class TestClient implements Api.Client {
    /**
     * Set once at construction; b() reports it unchanged.
     */
    private final boolean connected;
    private final Consumer<BaseGmsClient.ConnectionProgressReportCallbacks> onConnect;

    TestClient(boolean connected, Consumer<BaseGmsClient.ConnectionProgressReportCallbacks> onConnect) {
        this.connected = connected;
        this.onConnect = onConnect;
    }

    @Override
    public void a() {
    }

    @Override
    public boolean b() {
        return connected;
    }

    @Override
    public void a(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        onConnect.accept(callbacks);
    }

    @Override
    public IBinder h() {
        return null;
    }
}
