/*
 * Manages one shared binding to the Chrome custom tabs service and hands out its client as a
 * future. connect binds on first use, completes the shared future when the service connects, and
 * gives each caller a three-second timeout; a timeout unbinds and blocks new attempts for 15
 * minutes. A service disconnect unbinds and dismisses every registered ChromeTab. init must run
 * before connect or unbind, and the static state is meant for the main thread, with use from other
 * threads logged.
 */
package com.pf.common.chrometabs;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.HandlerExecutorService;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Chrome custom tabs service connection.
 */
public final class ChromeTabs {

    private static final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // connectFuture is only ever assigned a SettableFuture in connect, which makes the
            // cast valid; if an unbind has already cleared it, the late client is ignored.
            ListenableFuture<CustomTabsClient> f = connectFuture;
            if (f != null) {
                ((SettableFuture<CustomTabsClient>) f).set(client);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            resetConnection();
            ChromeTab.disconnectAll();
        }
    };

    /*
     * Time of the last binding timeout; binding is not retried within 15 minutes after it.
     */
    private static long lastFailedBindNanos = Long.MIN_VALUE;
    private static ListenableFuture<CustomTabsClient> connectFuture;
    
    static void traceCall(String msg) {
        warnIfOffMainThread(msg);
    }

    static void resetConnection() {
        unbind();
    }

    public static void init(Context c) {
        appContext = c.getApplicationContext();
    }

    private static Context requireContext() {
        Context c = appContext;
        if (c == null) {
            throw new IllegalStateException("PfChromeTabs.init() must be called first.");
        }
        return c;
    }

    private static void unbind() {
        if (connectFuture == null) {
            // The log carries a NotAnError instance and nothing is thrown, so a second unbind only
            // logs.
            Log.wtf("PfChromeTabs", "unbind twice? isMainThread=" + (Thread.currentThread() == Looper.getMainLooper().getThread()),
                    new NotAnError());
        } else {
            warnIfOffMainThread("unbind");
        }
        if (connectFuture != null) {
            requireContext().unbindService(connection);
            connectFuture = null;
        }
    }

    private static void warnIfOffMainThread(String msg) {
        Thread diffThread = Thread.currentThread();

        if (diffThread != Looper.getMainLooper().getThread()) {
            Log.wtf("PfChromeTabs", msg + " thread=" + diffThread.getName() + "@" + Integer.toHexString(System.identityHashCode(diffThread)),
                    new NotAnError());
        }
    }

    public static ListenableFuture<CustomTabsClient> connect() {

        // lastFailedBindNanos starts at Long.MIN_VALUE, so before any timeout the subtraction
        // wraps to a negative value for a positive nanoTime, and the >= 0 check lets binding
        // proceed.
        long minutesSinceLastFailure = TimeUnit.NANOSECONDS.toMinutes(System.nanoTime() - lastFailedBindNanos);
        // Do not retry binding within 15 minutes after a binding timeout.
        if (minutesSinceLastFailure >= 0 && minutesSinceLastFailure < 15) {
            return Futures.immediateFailedFuture(new TimeoutException("Previous binding timeout within 15 minutes. Assume Chrome is never used."));
        }
        // Callers share one pending future, so repeated connects bind the service only once until
        // it is reset.
        if (connectFuture == null) {
            if (!CustomTabsClient.bindCustomTabsService(requireContext(), "com.android.chrome", connection)) {
                return Futures.immediateFailedFuture(new RuntimeException("CustomTabsClient.bindCustomTabsService() failed."));
            }
            connectFuture = SettableFuture.create();
        }

        // Only wait for 3 seconds.
        ListenableFuture<CustomTabsClient> f = Futures.withTimeout(connectFuture, 3, TimeUnit.SECONDS, HandlerExecutorService.mainThreadExecutor());
        // Each caller gets its own timed view of the shared future; on a TimeoutException the
        // binding is dropped and the time recorded, while this callback ignores other failures.
        return FutureUtils.attach(f, new DefaultFutureCallback<CustomTabsClient>() {
            @Override
            public void onFailure(Throwable t) {
                try {
                    throw t;
                } catch (TimeoutException e) {
                    resetConnection();
                    lastFailedBindNanos = System.nanoTime();
                } catch (Throwable shouldNotOccur) {
                    // Ignore
                }
            }
        });
    }

    private static Context appContext;

    /**
     * A tab shown through Chrome custom tabs; live tabs are dismissed when the service disconnects.
     */
    public static class ChromeTab extends android.support.customtabs.CustomTabsCallback {

        /**
         * A copy-on-write set, so duplicates are ignored and dismissAll iterates a snapshot even
         * if dismiss() adds or removes tabs.
         */
        private static final Collection<ChromeTab> liveTabs = new CopyOnWriteArraySet<ChromeTab>();

        /**
         * Called on each live tab when the service disconnects.
         */
        protected void dismiss() {
        }

        static void disconnectAll() {
            dismissAll();
        }

        /**
         * Dismiss all running {@link ChromeTab}s
         */
        private static void dismissAll() {
            ChromeTabs.traceCall("onServiceDisconnected");
            for (ChromeTab t : liveTabs) {
                t.dismiss();

            }
            // Cleared after the loop, so tabs added during dismissal are dropped as well.
            liveTabs.clear();
        }

        protected static void addToLiveTabs(ChromeTab chromeTab) {
            ChromeTabs.traceCall("addToShowList");
            liveTabs.add(chromeTab);
        }

        protected static void removeFromLiveTabs(ChromeTab chromeTab) {
            ChromeTabs.traceCall("removeFromShowList");
            liveTabs.remove(chromeTab);
        }
    }
}
