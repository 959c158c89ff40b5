/*
 * Checks that running zag on a connection, when its call's a throws RemoteException, leaves
 * source.a().c() holding exactly the object that the lambda passed to zag returns.
 */
package com.google.android.ads.gms.common.api.internal;

import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCallTaskTest {

    @Test
    public void aCallThatFailsRemotelyFailsItsTaskWithTheMappedException() throws Exception {
        // TestClient reports itself connected and does nothing when asked to connect.
        GoogleApiManager.zaa<?> connection = new GoogleApiManager.zaa<>(
                new GoogleApiManager(Looper.getMainLooper()), new TestClient(true, callbacks -> { }));
        TaskApiCall<Api.AnyClient, String> call = new TaskApiCall<Api.AnyClient, String>(new Feature[0], false) {
            @Override
            protected void a(Api.AnyClient client, TaskCompletionSource<String> source) throws RemoteException {
                throw new RemoteException("service gone");
            }
        };
        // A distinct instance, so assertSame proves this object came from the lambda and not from
        // the RemoteException.
        Exception mapped = new Exception("mapped");
        TaskCompletionSource<String> source = new TaskCompletionSource<>();

        // The lambda ignores its argument and always returns mapped.
        new zag<>(call, source, status -> mapped).a(connection);

        assertSame(mapped, source.a().c());
    }
}
