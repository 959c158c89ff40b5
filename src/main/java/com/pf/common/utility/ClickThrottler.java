/*
 * Rate-limits user input by opening a window in which later events are rejected and other tracked
 * views are disabled. Each throttled listener calls throttleFor: the first event passes, opens the
 * window and posts a delayed CLEAR_THROTTLE message to the main-looper handler. Later events in
 * the window are dropped and, unless a hold is active, restart that timer. When the message
 * arrives, enableAll re-enables only the views this class disabled. Seek bar drags keep the window
 * open through depth until the drag ends.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides rate-limiting of clicks on Views and similar components that would result in multiple clicks in a short
 * period of time.
 */
public final class ClickThrottler {

    /**
     * Provides a shared {@link ClickThrottler}.
     */
    public interface ThrottleHolder {
        ClickThrottler getThrottle();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageWhat.CLEAR_THROTTLE) {
                enableAll();
            }
        }
    };

    /**
     * Both sets are backed by WeakHashMap, so tracking or disabling a view does not keep it from
     * being garbage collected.
     */
    private final Set<View> disabledViews = Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());
    private final Set<View> trackedViews = Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());
    private boolean throttling;
    /**
     * Delay used for every posted clear. A listener's timeout replaces it only when that listener
     * opens a new window, so events inside the window reuse the opener's timeout.
     */
    private long timeoutMs = TimeUnit.MILLISECONDS.toMillis(400);

    // Number of holds keeping the throttle active past the timeout.
    private int depth;

    public View.OnClickListener throttleClick(View.OnClickListener listener) {
        return throttleClick(400, TimeUnit.MILLISECONDS, listener);
    }

    public View.OnClickListener throttleClick(long timeout, TimeUnit unit, View.OnClickListener listener) {
        return new ThrottledClickListener(listener, unit.toMillis(timeout));
    }

    private class ThrottledClickListener extends ThrottledListener<View.OnClickListener> implements View.OnClickListener {

        ThrottledClickListener(View.OnClickListener listener, long timeoutMs) {
            super(listener, timeoutMs);
        }

        @Override
        public void onClick(View v) {
            // isThrottled has already opened or extended the window, so a rejected click is
            // dropped but still restarts the timer.
            if (isThrottled(v)) {
                return;
            }

            mListener.onClick(v);
            // Posts the clear again after the wrapped listener returns, so the window is measured
            // from the end of the listener's work.
            scheduleRelease(v);
        }

    }

    public View.OnLongClickListener throttleLongClick(View.OnLongClickListener listener) {
        return throttleLongClick(400, TimeUnit.MILLISECONDS, listener);
    }

    public View.OnLongClickListener throttleLongClick(long timeout, TimeUnit unit, View.OnLongClickListener listener) {
        return new ThrottledLongClickListener(listener, unit.toMillis(timeout));
    }

    private class ThrottledLongClickListener extends ThrottledListener<View.OnLongClickListener> implements View.OnLongClickListener {

        ThrottledLongClickListener(View.OnLongClickListener listener, long timeoutMs) {
            super(listener, timeoutMs);
        }

        @Override
        public boolean onLongClick(View v) {
            if (isThrottled(v)) {
                // Returning false reports the rejected long click as not consumed.
                return false;
            } else {
                boolean ret = mListener.onLongClick(v);
                scheduleRelease(v);
                return ret;
            }
        }

    }

    private class ThrottledSeekBarListener extends ThrottledListener<OnSeekBarChangeListener> implements OnSeekBarChangeListener {

        /**
         * True when the current drag began inside an open window; the whole drag, including its
         * progress callbacks, is then ignored.
         */
        private boolean trackingTouch;

        ThrottledSeekBarListener(OnSeekBarChangeListener listener, long timeoutMs) {
            super(listener, timeoutMs);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!trackingTouch) {
                mListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            trackingTouch = isThrottled(seekBar);

            if (!trackingTouch) {
                // isThrottled posted a clear while depth was zero; holdThrottle raises depth and
                // enterThrottle removes that message, so the window stays open for the whole drag.
                holdThrottle(seekBar);
                mListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!trackingTouch) {
                mListener.onStopTrackingTouch(seekBar);
            } else {
                trackingTouch = false;
                return;
            }
            // Dropping the hold posts a fresh clear once depth is back to zero. Disabling the seek
            // bar adds it to disabledViews, so it is re-enabled with the rest.
            releaseHold();
            disableView(seekBar);
        }
    }

    private class ThrottledListener<T> {
        final T mListener;
        final long mTimeoutMs;

        ThrottledListener(T listener, long timeoutMs) {
            mListener = listener;
            mTimeoutMs = timeoutMs;
        }

        boolean isThrottled(View view) {
            return throttleFor(mTimeoutMs, view);
        }

        @Override
        public String toString() {
            return "ThrottledListener [mListener=" + mListener + ", mTimeoutMs=" + mTimeoutMs + "]";
        }
    }

    public void throttleSeekBar(SeekBar seekBar, OnSeekBarChangeListener listener) {
        throttleSeekBar(seekBar, 400, TimeUnit.MILLISECONDS, listener);
    }

    public void throttleSeekBar(SeekBar seekBar, long timeout, TimeUnit unit, OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new ThrottledSeekBarListener(listener, unit.toMillis(timeout)));
        track(seekBar);
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void beginThrottling() {
        // Passing null excludes no view, so every tracked view is disabled; the delay is whatever
        // timeoutMs already holds.
        scheduleRelease(null);
    }

    /**
     * Returns true when a window was already open and the caller should skip its action; false
     * means this call opened the window.
     */
    public boolean tryThrottle(long timeout, TimeUnit unit, View view) {
        return throttleFor(unit.toMillis(timeout), view);
    }

    public void track(View view) {
        if (view != null) {
            trackedViews.add(view);
            // A view tracked during an open window is disabled at once, so it joins that window.
            if (throttling) {
                disableView(view);
            }
        }
    }

    private void enterThrottle(View view) {
        // Other views are disabled only on the first entry, and the view that triggered the window
        // stays enabled.
        if (!throttling) {
            disableOthers(view);
        }
        throttling = true;
        handler.removeMessages(MessageWhat.CLEAR_THROTTLE);
    }

    private void scheduleRelease(View view) {
        enterThrottle(view);
        if (depth == 0) {
            handler.sendEmptyMessageDelayed(MessageWhat.CLEAR_THROTTLE, timeoutMs);
        }
    }

    private void holdThrottle(View view) {
        ++depth;
        enterThrottle(view);
    }

    private void releaseHold() {
        // Only the release that brings depth to zero schedules the clear; a release at depth zero
        // does nothing.
        if (depth > 0 && --depth == 0) {
            handler.removeMessages(MessageWhat.CLEAR_THROTTLE);
            handler.sendEmptyMessageDelayed(MessageWhat.CLEAR_THROTTLE, timeoutMs);
        }
    }

    private boolean throttleFor(long timeoutMs, View view) {
        // For example, with the 400 ms default, a click at 0 ms passes; a click at 300 ms is
        // rejected and moves the clear to 700 ms.
        boolean throttled = throttling;
        if (!throttled) {
            this.timeoutMs = timeoutMs;
        }
        scheduleRelease(view);
        return throttled;
    }

    private void disableOthers(View exclude) {
        for (View view : trackedViews) {
            if (view != exclude) {
                disableView(view);
            }
        }
    }

    private void disableView(View view) {
        // Only views that were enabled are recorded, so a view that was already disabled stays
        // disabled after enableAll.
        if (view != null && view.isEnabled()) {
            view.setEnabled(false);
            disabledViews.add(view);
        }
    }

    private void enableAll() {
        for (View view : disabledViews) {
            view.setEnabled(true);
        }
        disabledViews.clear();
        throttling = false;
    }

    private interface MessageWhat {
        int CLEAR_THROTTLE = 1;
    }

}
