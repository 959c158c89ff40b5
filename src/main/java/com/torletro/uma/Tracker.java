package com.torletro.uma;

import java.util.Map;

/**
 * Tracker interface.
 */
interface Tracker {
    /**
     * Dummy tracker when not initialized.
     */
    Tracker noOpTracker = new NoOpTracker();

    /**
     * Throws once UMA is terminated, otherwise does nothing.
     */
    Tracker terminatedTracker = new DelegatingTracker() {
        // Checked on every forwarded call, so any call after UMA.terminated is set throws. Before
        // that, calls go to noOpTracker.
        @Override
        protected Tracker getDelegate() {
            if (UMA.terminated) {
                throw new IllegalStateException("Already terminated! onTerminate() was called.");
            }
            return noOpTracker;
        }
    };

    /**
     * Records a view.
     *
     * @param viewString View or Activity class path.
     */
    void recordView(String viewString);

    /**
     * Records an event.
     *
     * @param key          Event's key.
     * @param segmentation Values of segmentation.
     * @param value        Event value
     * @param sum          Accumulated duration
     */
    void recordEvent(String key, Map<String, String> segmentation, int value, double sum);

    /**
     * Record session start.
     */
    void beginSession();

    /**
     * Record session end.
     */
    void endSession();

    /**
     * Set's user ID to enable unique user tracking
     *
     * @param id ID String
     */
    void setUserId(String id);

    /**
     * Terminate tracker.
     */
    void onTerminate();

    /**
     * Every method ignores its arguments, nulls included.
     */
    class NoOpTracker implements Tracker {
        @Override
        public void recordView(String viewString) {
        }

        @Override
        public void recordEvent(String key, Map<String, String> segmentation, int value, double sum) {
        }

        @Override
        public void beginSession() {
        }

        @Override
        public void endSession() {
        }

        @Override
        public void setUserId(String id) {
        }

        @Override
        public void onTerminate() {
        }
    }
}
