/*
 * Checks that calling q.handleMessage with a what of 1 ends with TestClient's connect step being
 * run for the single client zaaw holds.
 */
package com.google.android.ads.gms.common.api.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;

import com.google.android.ads.gms.common.api.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientHandlerTest {

    @Test
    public void resumeMessageAsksTheClientToConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.ads.gms";
        // A package with this name is put into Robolectric's package manager before zaaw is built.
        shadowOf(app.getPackageManager()).installPackage(services);
        // Counted down by TestClient's connect step.
        CountDownLatch connecting = new CountDownLatch(1);
        Api.ClientKey<Api.Client> key = new Api.ClientKey<>();
        Api<Api.ApiOptions.NoOptions> testApi = new Api<>("test", null, key);
        // The client reports itself not connected.
        Map<Api.AnyClientKey<?>, Api.Client> clients = Collections.singletonMap(key, new TestClient(false, callbacks -> connecting.countDown()));
        zaaw api = new zaaw(app, Looper.getMainLooper(), clients, null,
                Collections.<Api<?>, Boolean>singletonMap(testApi, false), null);

        // handleMessage is called directly, with no target handler, so nothing is queued.
        new q(api, Looper.getMainLooper()).handleMessage(Message.obtain(null, 1));

        // Waits up to 5 seconds, so a connect step that runs later or on another thread still
        // counts; await is true only if the latch reached zero.
        assertTrue(connecting.await(5, TimeUnit.SECONDS));
    }
}
