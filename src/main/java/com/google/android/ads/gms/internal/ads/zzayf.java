package com.google.android.ads.gms.internal.ads;

import com.google.android.ads.gms.common.util.concurrent.NumberedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The ads engine's executors: a runs its background work, c times its waits.
 */
public final class zzayf {
    public static final Executor a = Executors.newCachedThreadPool(new NumberedThreadFactory("AdWorker"));
    public static final ScheduledExecutorService c =
            Executors.newSingleThreadScheduledExecutor(new NumberedThreadFactory("AdTimer"));

    private zzayf() {
    }
}
