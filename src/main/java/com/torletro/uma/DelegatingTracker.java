/*
 * Forwards each Tracker method to whatever getDelegate() returns, calling it again on every
 * invocation, so a subclass can change the target over time or throw instead of returning one.
 */
package com.torletro.uma;

import java.util.Map;

abstract class DelegatingTracker implements Tracker {

    /**
     * Must return a non-null Tracker, otherwise each forwarded call fails with a
     * NullPointerException.
     */
    protected abstract Tracker getDelegate();

    @Override
    public void onTerminate() {
        getDelegate().onTerminate();
    }

    @Override
    public void beginSession() {
        getDelegate().beginSession();
    }

    @Override
    public void endSession() {
        getDelegate().endSession();
    }

    @Override
    public void recordView(String segment) {
        getDelegate().recordView(segment);
    }

    @Override
    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        getDelegate().recordEvent(key, segmentation, count, sum);
    }

    @Override
    public void setUserId(String id) {
        getDelegate().setUserId(id);
    }

    /**
     * Always return a fixed tracker.
     */
    static class FixedTracker extends DelegatingTracker {

        protected final Tracker delegate;

        /**
         * The target is fixed for the life of this object and never re-read from elsewhere.
         */
        FixedTracker(Tracker delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Tracker getDelegate() {
            return delegate;
        }
    }
}
