/*
 * Drives CommonServiceClient and zzk through connect under Robolectric, recording each callback as
 * a string in heard so tests can assert the exact order. Helpers install a package record with a
 * chosen versionCode and route bindService for the start action to a chosen binder. The main
 * looper is idled after each connect so posted callbacks run before the assertions.
 */
package com.google.android.ads.gms.common.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.internal.location.zzk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceClientTest {
    private static final String PACKAGE = "com.google.android.ads.gms";
    private static final String ACTION = "com.google.android.ads.gms.common.service.START";
    /**
     * The descriptor the served binder is tagged with in the first test.
     */
    private static final String DESCRIPTOR = "com.google.android.ads.gms.common.internal.service.ICommonService";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private final GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void a(Bundle connectionHint) {
            heard.add("connected");
        }

        @Override
        public void a(int cause) {
            heard.add("suspended " + cause);
        }
    };
    /**
     * Records the value of result.c(), which the tests compare as text.
     */
    private final GoogleApiClient.OnConnectionFailedListener failed = result -> heard.add("failed " + result.c());

    private void installServices(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The version is the only field the tests vary.
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void serveBinder(Binder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), new ComponentName(PACKAGE, "CommonService"), binder);
    }

    private CommonServiceClient client() {
        return new CommonServiceClient(app, Looper.getMainLooper(), new ClientSettings(), callbacks, failed);
    }

    @Test
    public void connectsToTheBoundServiceAndHearsItGo() throws Exception {
        installServices(1);
        Binder service = new Binder();
        // With a null owner, queryLocalInterface finds no local object; the test then expects the
        // client's service to answer asBinder with this binder.
        service.attachInterface(null, DESCRIPTOR);
        serveBinder(service);
        CommonServiceClient client = client();

        client.connect();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("connected"), heard);
        assertTrue(client.getService() instanceof CommonServiceInterface);
        assertEquals(service, client.getService().asBinder());

        // Calls onServiceDisconnected on the first bound connection, as if the service had gone.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(PACKAGE, "CommonService"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connected", "suspended 1"), heard);
        assertFalse(client.isConnected());
    }

    @Test
    public void failsWithoutTheServicesPackageOrWithAnotherService() {
        CommonServiceClient client = client();
        // No package is installed yet at this point.
        client.connect();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("failed " + 1), heard);

        installServices(1);
        Binder other = new Binder();
        // Tagged with a different descriptor than DESCRIPTOR; this connect is expected to add
        // "failed 10".
        other.attachInterface(null, "some.other.IService");
        serveBinder(other);
        client.connect();
        ShadowLooper.idleMainLooper();
        // heard keeps the first failure, so both appear in order.
        assertEquals(List.of("failed 1", "failed 10"), heard);
        assertFalse(client.isConnected());
    }

    @Test
    public void theLocationClientNeedsItsMinimumVersion() {
        installServices(11924999);
        // zzk is built with the same callbacks and listener, so its failure lands in heard.
        zzk location = new zzk(app, Looper.getMainLooper(), callbacks, failed, "client", new ClientSettings());

        location.connect();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("failed 2"), heard);
        // No bound connection, so the connect never reached bindService.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
