/*
 * Tracks outstanding BasePendingResult objects in a synchronized weak set, and registers each one
 * with listener d, which removes it from the set. a() detaches every tracked result from that
 * listener and sorts it. A result with null c() is dropped only when g() is true. Any other result
 * loses its ResultCallback and is either tied to its client's binder through an ag or has a()
 * called when no live binder exists. b() passes status a to every tracked result.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.ResultCallback;
import com.google.android.ads.gms.common.api.Status;
import com.google.android.ads.gms.common.util.VisibleForTesting;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class zacp {
    public static final Status a = new Status(8, "The connection to Google Play services was lost");
    /**
     * Empty typed array for toArray, so that the snapshots come back as BasePendingResult arrays.
     */
    private static final BasePendingResult<?>[] c = new BasePendingResult[0];
    @VisibleForTesting
    Set<BasePendingResult<?>> b = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BasePendingResult<?>, Boolean>()));
    private Map<Api.AnyClientKey<?>, Api.Client> e;
    private ah d = result -> b.remove(result);

    public zacp(Map<Api.AnyClientKey<?>, Api.Client> clients) {
        this.e = clients;
    }

    final void a(BasePendingResult<? extends Result> pendingResult) {
        this.b.add(pendingResult);
        pendingResult.a(this.d);
    }

    public final void a() {
        // Works on a snapshot, so entries can be removed from b during the loop.
        BasePendingResult[] pendingResults = this.b.toArray(c);
        int count = pendingResults.length;

        for (int index = 0; index < count; ++index) {
            BasePendingResult<?> pendingResult = pendingResults[index];
            pendingResult.a((ah) null);
            if (pendingResult.c() == null) {
                if (pendingResult.g()) {
                    this.b.remove(pendingResult);
                }
            } else {
                pendingResult.a((ResultCallback) null);
                IBinder binder = this.e.get(((BaseImplementation.ApiMethodImpl) pendingResult).d()).h();
                ag deathListener;
                // When f() is true, an ag is attached without linking it to the binder's death.
                if (pendingResult.f()) {
                    deathListener = new ag(pendingResult, null, binder, null);
                    pendingResult.a(deathListener);
                } else if (binder != null && binder.isBinderAlive()) {
                    deathListener = new ag(pendingResult, null, binder, null);
                    pendingResult.a(deathListener);

                    try {
                        binder.linkToDeath(deathListener, 0);
                    } catch (RemoteException e) {
                        pendingResult.a();
                    }
                } else {
                    // With no live binder, the listener is cleared again and a() is called.
                    pendingResult.a((ah) null);
                    pendingResult.a();
                }

                // Every result with a non-null c() leaves the set, whichever branch ran.
                this.b.remove(pendingResult);
            }
        }
    }

    public final void b() {
        BasePendingResult[] pendingResults
                = this.b.toArray(c);

        for (BasePendingResult<?> pendingResult : pendingResults) {
            // Each entry in the snapshot receives status a, which is built with code 8.
            pendingResult.c(a);
        }
    }
}
