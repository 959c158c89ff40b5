/*
 * Turns an availability check into a Task. The TaskCompletionSource e succeeds when the check
 * returns 0, fails with an exception built from a ConnectionResult's status, and fails with a
 * CancellationException when e() runs.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.common.internal.ApiExceptionUtil;
import com.google.android.ads.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CancellationException;

public class zabu extends zal {
    private TaskCompletionSource<Void> e = new TaskCompletionSource<Void>();

    @Override
    protected final void a(ConnectionResult result, int arg) {
        Status status = new Status(result.c(), result.e(), result.d());
        this.e.a(ApiExceptionUtil.a(status));
    }

    @Override
    protected final void f() {
        // d checks the context returned by a.a(), and a result of 0 completes the task
        // successfully.
        int availability = this.d.a(this.a.a());
        if (availability == 0) {
            this.e.a((Void) null);
        } else {
            // A nonzero code is wrapped in a ConnectionResult and passed to b only while the task
            // is still incomplete.
            if (!this.e.a().a()) {
                b(new ConnectionResult(availability, null), 0);
            }

        }
    }

    @Override
    public void e() {
        super.e();
        this.e.b(new CancellationException("Host activity was destroyed before Google Play services could be made available."));
    }
}
