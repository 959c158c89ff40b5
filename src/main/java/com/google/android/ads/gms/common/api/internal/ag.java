package com.google.android.ads.gms.common.api.internal;

import android.os.IBinder;

import com.google.android.ads.gms.common.api.zac;

import java.lang.ref.WeakReference;

/**
 * Ties a pending result to its client's binder: when the service dies, the result is cancelled
 * and its id reported; once the result is used up, the tie is undone.
 */
final class ag implements IBinder.DeathRecipient, ah {
    private final WeakReference<BasePendingResult<?>> a;
    private final WeakReference<zac> b;
    private final WeakReference<IBinder> c;

    /** The last argument is the compiler's access marker; it is always null. */
    ag(BasePendingResult<?> result, zac resultStore, IBinder binder, Void marker) {
        this.a = new WeakReference<BasePendingResult<?>>(result);
        this.b = new WeakReference<>(resultStore);
        this.c = new WeakReference<>(binder);
    }

    @Override
    public final void a(BasePendingResult<?> result) {
        unlink();
    }

    @Override
    public final void binderDied() {
        BasePendingResult<?> result = a.get();
        zac resultStore = b.get();
        if (result != null) {
            result.a();
            if (resultStore != null) {
                resultStore.a(result.c());
            }
        }
        unlink();
    }

    private void unlink() {
        IBinder binder = c.get();
        if (binder != null) {
            try {
                binder.unlinkToDeath(this, 0);
            } catch (java.util.NoSuchElementException e) {
                // It was not linked (the result needed no binder).
            }
        }
    }
}
