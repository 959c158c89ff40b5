/*
 * Checks that disposing the Single made from a pending future cancels that future and sends
 * nothing to RxJava's global error handler.
 */
package com.pf.common.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

public class RxConvertersTest {

    /** Disposing before the future finishes (the compare button let go early) reaches no global handler. */
    @Test
    public void disposeBeforeTheFutureEndsCrashesNothing() {
        final List<Throwable> undelivered = new ArrayList<>();
        // Errors are collected here instead of going to RxJava's default, which hands
        // undeliverable errors to the thread's uncaught-exception handler; the reset in finally
        // restores the default for other tests.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            SettableFuture<String> future = SettableFuture.create();
            Disposable disposable = RxConverters.toSingle(future, CallingThread.ANY).subscribe(s -> { }, e -> { });

            disposable.dispose();

            assertTrue(future.isCancelled());
            // Comparing the string puts any collected errors into the failure message.
            assertEquals("[]", undelivered.toString());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}
