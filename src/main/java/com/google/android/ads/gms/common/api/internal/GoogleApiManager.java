package com.google.android.ads.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Status;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs the calls of the APIs' connections (zaa) on its handler q: a(zaae)/b(zaae) add and drop the
 * activity-bound work that waits for the services package, b(result, index) fails the connections
 * with a failure that could not be resolved, c() tells them the package can serve again.
 * Message 1 on q carries whether the app went to the background.
 */
public class GoogleApiManager {
    /** The status the calls still pending fail with when the client signs out. */
    public static final Status a = new Status(4, "The client signed out.");

    final Handler q;
    private final Set<zaae> waiting = new CopyOnWriteArraySet<>();
    private final Set<zaa<?>> connections = new CopyOnWriteArraySet<>();
    private volatile boolean inBackground;

    public GoogleApiManager(Looper looper) {
        this.q = new Handler(looper, this::handle);
    }

    private boolean handle(Message message) {
        if (message.what == 1) {
            inBackground = (Boolean) message.obj;
            return true;
        }
        return false;
    }

    final void a(zaae work) {
        waiting.add(work);
    }

    final void b(zaae work) {
        waiting.remove(work);
    }

    final void b(ConnectionResult result, int index) {
        for (zaa<?> connection : connections) {
            connection.a(result);
        }
    }

    final void c() {
        for (zaa<?> connection : connections) {
            connection.c.a(new BaseGmsClientProgress(connection));
        }
    }

    /** Tells a connection how its client's binding went. */
    private static final class BaseGmsClientProgress
            implements com.google.android.ads.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks {
        private final zaa<?> connection;

        BaseGmsClientProgress(zaa<?> connection) {
            this.connection = connection;
        }

        @Override
        public void a(ConnectionResult result) {
            if (result.b()) {
                connection.this$0.q.post(new v(connection));
            } else {
                connection.this$0.q.post(new x(connection, result));
            }
        }
    }

    /**
     * One API's connection: its client c and the calls waiting for it; n() runs them once it is
     * connected, o() keeps them when it is suspended, a(result) fails them.
     */
    public static final class zaa<O extends Api.ApiOptions> {
        final GoogleApiManager this$0;
        final Api.Client c;
        private final Queue<zab> pending = new ArrayDeque<>();
        private final Map<Object, zabw> listeners = new HashMap<>();

        zaa(GoogleApiManager manager, Api.Client client) {
            this.this$0 = manager;
            this.c = client;
            manager.connections.add(this);
        }

        final void n() {
            while (!pending.isEmpty()) {
                zab call = pending.peek();
                try {
                    call.a(this);
                } catch (DeadObjectException e) {
                    o();
                    return;
                }
                pending.remove();
            }
        }

        final void o() {
            // The calls wait in the queue until the client connects again.
        }

        final void a(ConnectionResult result) {
            Status status = new Status(result.c(), result.e(), result.d());
            while (!pending.isEmpty()) {
                pending.remove().a(status);
            }
        }

        public final Api.Client b() {
            return c;
        }

        final Map<Object, zabw> c() {
            return listeners;
        }
    }
}
