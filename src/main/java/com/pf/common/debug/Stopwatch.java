/*
 * Collects timing statistics over repeated splits. start returns a Split; its stop or close adds
 * the elapsed nanoseconds to the total and count, updates min and max in the stopwatch's unit, and
 * passes the split to a listener that logs a summary line at debug level under the stopwatch's
 * name. DISABLED hands out a shared split that does nothing, so callers wrap timed code the same
 * way whether timing is on or off.
 */
package com.pf.common.debug;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.util.LogPrinter;
import android.util.Printer;

import com.pf.common.base.Preconditions2;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
    public interface Listener {
        public void onSplit(Stopwatch timer, long split);
    }

    private static class PrintingListener implements Listener {
        private final Printer printer;

        protected PrintingListener(Printer printer) {
            this.printer = Preconditions2.checkNotNull(printer);
        }

        @Override
        public final void onSplit(Stopwatch timer, long split) {
            // Builds one line per split, such as #3 elapsed:12 total:40 avg/min/max:13/10/18, with
            // each value in the stopwatch's unit.
            String text = "#" + timer.getCount() +
                    " elapsed:" + split +
                    " total:" + timer.getTotal() +
                    " avg/min/max:" + timer.getAverage() + "/" + timer.getMin() + "/" + timer.getMax();
            printer.println(text);
        }
    }
    
    /**
     * Its start never creates a RunningSplit, so its counters keep their initial values.
     */
    public static final Stopwatch DISABLED = new Stopwatch(null, null) {
        @Override
        public Split start() {
            return NOOP_SPLIT;
        }
    };

    

    private final String name;
    private final TimeUnit unit;
    private long totalNanos;
    private long count;
    private long minNanos = Long.MAX_VALUE;
    private long maxNanos = Long.MIN_VALUE;
    private Listener listener;

    private Stopwatch(String name, TimeUnit unit) {
        this.name = name;
        this.unit = unit;
        this.listener = new PrintingListener(new LogPrinter(Log.DEBUG, name));
    }

    public static Stopwatch create(String name, TimeUnit unit) {
        return new Stopwatch(name, unit);
    }

    public static Stopwatch start(boolean enabled, String name) {
        return startIf(enabled, name, TimeUnit.MILLISECONDS);
    }

    /**
     * Each enabled call builds a new stopwatch with fresh counters; a disabled call returns the
     * shared DISABLED instance.
     */
    public static Stopwatch startIf(boolean enabled, String name, TimeUnit unit) {
        return enabled ? create(name, unit) : DISABLED;
    }

    public Split start() {
        return new RunningSplit();
    }

    public long getMin() {
        return minNanos;
    }

    public long getMax() {
        return maxNanos;
    }

    public long getTotal() {
        return toUnit(totalNanos);
    }

    public long getCount() {
        return count;
    }

    /**
     * Averages in nanoseconds before converting, and TimeUnit truncates: 3,500,000 ns over 2
     * splits gives 1,750,000 ns, which is 1 in milliseconds. With no splits the result is 0.
     */
    public long getAverage() {
        return count > 0 ? toUnit(Math.round(1.0 * totalNanos/count)) : 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public interface Split extends AutoCloseable {
        public long stop();

        @Override
        public void close();
    }

    private static final Split NOOP_SPLIT = new Split() {
        @Override
        public long stop() {
            return 0;
        }

        @Override
        public void close() {

        }
    };

    private class RunningSplit implements Split {
        private long nanos;

        {
            // The start time is taken when the split is created, so timing begins as soon as
            // start() returns.
            nanos = System.nanoTime();
        }

        @Override
        public long stop(){
            assert nanos >= 0;
            long split = System.nanoTime() - nanos;
            // Marks the split as stopped, so a later close does not record it a second time.
            nanos = -1;
            totalNanos += split;
            long splitTime = toUnit(split);
            if ( minNanos > splitTime )
                minNanos = splitTime;
            if ( maxNanos < splitTime )
                maxNanos = splitTime;

            count ++;

            listener.onSplit(Stopwatch.this, splitTime);

            return splitTime;
        }

        @Override
        public void close() {
            if (nanos >= 0)
                stop();
        }
    }

    private long toUnit(long nanos) {
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }
}
