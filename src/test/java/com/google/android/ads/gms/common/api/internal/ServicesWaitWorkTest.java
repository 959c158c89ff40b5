/*
 * Builds a manager with one not-connected TestClient whose connect step records its callbacks. It
 * then calls zaae's b() and b(ConnectionResult.a, 0), in that order, and expects exactly one
 * recorded connect request.
 */
package com.google.android.ads.gms.common.api.internal;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.v4.util.ArraySet;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.internal.BaseGmsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesWaitWorkTest {

    @Test
    public void startedWorkAsksTheConnectionsToConnectOnceTheServicesCanServe() {
        GoogleApiManager manager = new GoogleApiManager(Looper.getMainLooper());
        List<BaseGmsClient.ConnectionProgressReportCallbacks> connecting = new ArrayList<>();
        // The zaa is built but not kept in a local.
        new GoogleApiManager.zaa<>(manager, new TestClient(false, connecting::add));
        ArraySet<zai<?>> keys = new ArraySet<>();
        // The zai gets a fresh ClientKey and a null second argument.
        keys.add(new zai<>(new Api<Api.ApiOptions.NoOptions>("test", null, new Api.ClientKey<>()), null));
        zaae work = new zaae(manager, keys);

        work.b();
        work.b(ConnectionResult.a, 0);

        // Exactly one, so a repeated request also fails the test.
        assertEquals(1, connecting.size());
    }
}
