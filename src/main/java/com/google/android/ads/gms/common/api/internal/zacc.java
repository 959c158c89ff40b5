package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.util.concurrent.NumberedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class zacc {
    /**
     * One shared pool of two threads, named through NumberedThreadFactory with the
     * GAC_Transform prefix, that runs the result transforms.
     */
    private static final ExecutorService a = Executors.newFixedThreadPool(
            2, new NumberedThreadFactory("GAC_Transform"));

    public static ExecutorService a() {
        return a;
    }
}
