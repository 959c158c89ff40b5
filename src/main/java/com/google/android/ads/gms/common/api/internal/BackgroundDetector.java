package com.google.android.ads.gms.common.api.internal;

/**
 * Tells whether the app went to the background or came back.
 */
public final class BackgroundDetector {
    private BackgroundDetector() {
    }

    /** Hears that the app went to the background (true) or came back (false). */
    public interface BackgroundStateChangeListener {
        void a(boolean inBackground);
    }
}
