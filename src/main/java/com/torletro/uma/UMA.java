package com.torletro.uma;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

/**
 * Entry point of the usage tracking: events, views and sessions go to the tracker that init made,
 * and to none before init or after consent is withdrawn.
 */
public final class UMA {

    /**
     * Once set, every call of Tracker.terminatedTracker throws.
     */
    static volatile boolean terminated;

    public static final Logger logger = new Logger(Logger2.ANDROID);

    private static volatile Context context;
    private static volatile Tracker tracker = Tracker.noOpTracker;
    private static volatile Tracker consentedTracker;
    private static volatile boolean consent = true;

    private UMA() {
    }

    /**
     * Creates the tracker that reports to server under appKey; vendorInfo goes with every request.
     */
    public static synchronized void init(Context appContext, String server, String appKey, String vendorInfo) {
        context = appContext.getApplicationContext();
        consentedTracker = new DelegatingTracker.FixedTracker(
                new CountlyTracker(context, server, appKey, new ExtraData(context, vendorInfo)));
        tracker = consent ? consentedTracker : Tracker.noOpTracker;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Without consent nothing is recorded; with it the tracker made by init records again.
     */
    public static synchronized void setConsent(boolean granted) {
        consent = granted;
        if (!terminated) {
            tracker = granted && consentedTracker != null ? consentedTracker : Tracker.noOpTracker;
        }
    }

    public static void logEvent(String key) {
        logEvent(key, Collections.<String, String>emptyMap(), 1);
    }

    public static void logEvent(String key, Map<String, String> params, int count) {
        tracker().recordEvent(key, params, count, 0);
    }

    /**
     * Writes a line to the log that goes with crash reports.
     */
    public static void log(String message) {
        logger.i("UMA", message);
    }

    /**
     * Sends the events recorded so far, now.
     */
    public static void flush() {
        if (tracker() != Tracker.noOpTracker) {
            CountlyAccess.getCountly().flush();
        }
    }

    private static Tracker tracker() {
        return tracker;
    }

    /**
     * android.util.Log's calls, written through a Logger2.
     */
    public static final class Logger {
        private final Logger2 out;

        Logger(Logger2 out) {
            this.out = out;
        }

        public void d(String tag, String msg) {
            out.println(Log.DEBUG, tag, msg);
        }

        public void d(String tag, String msg, Throwable t) {
            out.println(Log.DEBUG, tag, msg + '\n' + Log.getStackTraceString(t));
        }

        public void i(String tag, String msg) {
            out.println(Log.INFO, tag, msg);
        }

        public void w(String tag, String msg, Throwable t) {
            out.println(Log.WARN, tag, msg + '\n' + Log.getStackTraceString(t));
        }

        public void e(String tag, String msg) {
            out.println(Log.ERROR, tag, msg);
        }

        public void e(String tag, String msg, Throwable t) {
            out.println(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(t));
        }
    }
}
