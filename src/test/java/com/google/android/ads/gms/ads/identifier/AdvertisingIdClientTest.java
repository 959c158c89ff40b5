/*
 * Checks under Robolectric that AdvertisingIdClient.getAdvertisingIdInfo returns the id a bound
 * fake binder replies with and unbinds once afterwards. A second test checks that the call throws
 * IOException when its action cannot be bound. Both calls go through offMainThread, so main-looper
 * work posted by Robolectric can run while the worker waits.
 */
package com.google.android.ads.gms.ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    /** Runs the call on a worker while the main thread delivers the binding. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // One worker thread; shutdownNow in finally interrupts it even when get throws.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = worker.submit(call);
            // idleMainLooper runs the tasks pending on the main thread, such as service connection
            // callbacks, then sleeps 5 ms so the worker can move on.
            while (!future.isDone()) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            // An exception thrown by the call comes out wrapped in ExecutionException.
            return future.get();
        } finally {
            worker.shutdownNow();
        }
    }

    @Test
    public void readsTheIdFromTheBoundServiceAndUnbinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // enforceInterface checks the descriptor token the client wrote. Any code other than
        // GET_ID answers "wrong call", so the id assertion also checks the transaction code.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(AdvertisingIdClient.DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(code == AdvertisingIdClient.GET_ID ? "ad-id-42" : "wrong call");
                return true;
            }
        };
        // Routes bindService for this action and package to the fake binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AdvertisingIdClient.SERVICE_ACTION).setPackage(AdvertisingIdClient.SERVICES_PACKAGE),
                new ComponentName(AdvertisingIdClient.SERVICES_PACKAGE, "IdService"), service);

        AdvertisingIdClient.Info info = offMainThread(() -> AdvertisingIdClient.getAdvertisingIdInfo(app));

        assertEquals("ad-id-42", info.getId());
        // Exactly one unbound connection shows the client unbound after reading.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutTheServiceItThrowsIOException() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes bindService for this action fail.
        shadowOf(app).declareActionUnbindable(AdvertisingIdClient.SERVICE_ACTION);

        // Catching inside the callable returns the IOException itself rather than an
        // ExecutionException from get.
        Exception failure = offMainThread(() -> {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(app);
                return null;
            } catch (IOException e) {
                return e;
            }
        });

        // instanceof is false for null, so a call that returned normally fails here.
        assertTrue(failure instanceof IOException);
    }
}
