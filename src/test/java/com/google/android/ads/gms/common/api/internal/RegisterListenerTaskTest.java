/*
 * Runs zaf over a zabw holding a register and an unregister method, against a connected zaa. It
 * then expects the source's task to answer true to both a() and b(). It also expects the object
 * connection.c() keeps under "listener" to have field a equal to the register method.
 */
package com.google.android.ads.gms.common.api.internal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterListenerTaskTest {

    @Test
    public void registeringOnAConnectionCompletesTheTaskAndKeepsTheListenerUnderItsKey() throws Exception {
        GoogleApiManager.zaa<?> connection = new GoogleApiManager.zaa<>(
                new GoogleApiManager(Looper.getMainLooper()), new TestClient(true, callbacks -> { }));
        RegisterListenerMethod<Api.AnyClient, Object> register =
                new RegisterListenerMethod<Api.AnyClient, Object>("listener", new Feature[0], false) {
            @Override
            protected void a(Api.AnyClient client, TaskCompletionSource<Void> source) {
                source.a((Void) null);
            }
        };
        // Has an empty body, so nothing it does can change the assertions.
        UnregisterListenerMethod<Api.AnyClient, Object> unregister = new UnregisterListenerMethod<Api.AnyClient, Object>() {
            @Override
            protected void a(Api.AnyClient client, TaskCompletionSource<Boolean> source) {
            }
        };
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        new zaf(new zabw(register, unregister), source).a(connection);

        assertTrue(source.a().a());
        assertTrue(source.a().b());
        // The key matches the name the register method was built with.
        assertSame(register, connection.c().get("listener").a);
    }
}
