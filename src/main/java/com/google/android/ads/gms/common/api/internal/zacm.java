/*
 * Links a PendingResult to either a ResultTransform or ResultCallbacks, with all work done under
 * the lock object e. When a result arrives, a success goes to the transform as an ad task on the
 * zacc executor or straight to the callbacks. A failure has its status recorded and forwarded, and
 * then the result is released. A failure recorded before a PendingResult is attached is replayed
 * by b() in place of the pending result.
 */
package com.google.android.ads.gms.common.api.internal;

import android.util.Log;

import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.api.PendingResult;
import com.google.android.ads.gms.common.api.Releasable;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.ResultCallback;
import com.google.android.ads.gms.common.api.ResultCallbacks;
import com.google.android.ads.gms.common.api.ResultTransform;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.common.api.TransformedResult;
import com.google.android.ads.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;

public final class zacm<R extends Result> extends TransformedResult<R> implements ResultCallback<R> {

    Object e;
    ResultTransform<? super R, ? extends Result> a;
    zacm<? extends Result> b;
    WeakReference<GoogleApiClient> g;
    ae h;
    private volatile ResultCallbacks<? super R> c;
    private PendingResult<R> d;
    private Status f;
    private boolean i;

    @Override
    public final void a(R result) {
        synchronized (this.e) {
            // Success is judged by result.a().d(). A transform takes priority over callbacks, and
            // callbacks run only while c() is true.
            if (result.a().d()) {
                if (this.a != null) {
                    zacc.a().submit(new ad(this, result));
                } else if (this.c()) {
                    this.c.b(result);
                }
            } else {
                // The failure status is recorded and forwarded first, and only then is the result
                // released.
                this.a(result.a());
                b(result);
            }

        }
    }

    public final void a(PendingResult<?> pendingResult) {
        synchronized (this.e) {
            this.d = (PendingResult<R>) pendingResult;
            this.b();
        }
    }

    private final void b() {
        // With neither a transform nor callbacks there is nothing to deliver, so attaching does
        // nothing further.
        if (this.a == null && this.c == null) {
            return;
        }

        GoogleApiClient client = this.g.get();
        // Flag i makes the client's a(this) run at most once, and only when a transform exists and
        // the weakly held client is still reachable.
        if (!this.i && this.a != null && client != null) {
            client.a(this);
            this.i = true;
        }

        // A stored failure takes precedence; the pending result is asked to deliver to this
        // callback only when no failure is stored.
        Status failureStatus = this.f;
        if (failureStatus != null) {
            this.b(failureStatus);
        } else if (this.d != null) {
            this.d.a(this);
        }

    }

    private final void a(Status status) {
        synchronized (this.e) {
            this.f = status;
            this.b(this.f);
        }

    }

    private final void b(Status status) {
        synchronized (this.e) {
            if (this.a != null) {
                // The transform maps the failure status, a null mapping fails the precondition,
                // and the mapped status goes to the chained zacm b.
                status = this.a.a(status);
                Preconditions.a(status, "onFailure must not return null");
                this.b.a(status);
            } else if (this.c()) {
                this.c.a(status);
            }

        }
    }

    /**
     * Clearing c stops later deliveries to callbacks, because c() then returns false.
     */
    final void a() {
        this.c = null;
    }

    private final boolean c() {
        GoogleApiClient client = this.g.get();
        // Callbacks run only when they are set and the GoogleApiClient in the weak reference has
        // not been cleared.
        return this.c != null && client != null;
    }

    private static void b(Result result) {
        if (result instanceof Releasable) {
            // A RuntimeException thrown while releasing is logged as a warning and not rethrown.
            try {
                ((Releasable) result).b();
            } catch (RuntimeException exception) {
                String resultText = String.valueOf(result);
                Log.w("TransformedResultImpl", "Unable to release " + resultText, exception);
            }

        }
    }

    /**
     * Static bridges through which other classes release a result or record a failure status.
     */
    static void access$3000(zacm callback, Result result) {
        b(result);
    }

    static void access$3400(zacm callback, Status status) {
        callback.a(status);
    }
}
