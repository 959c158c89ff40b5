package ycl.livecore.utility;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Measures the time between start and stop of each id, on the monotonic clock.
 */
public final class ElapsedTimer {

    private static final ElapsedTimer INSTANCE = new ElapsedTimer();

    private final Map<Integer, Long> startNanos = new HashMap<>();

    private ElapsedTimer() {
    }

    public static ElapsedTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Starts, or starts again, the measure of id.
     */
    public synchronized void start(int id) {
        startNanos.put(id, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Ends the measure of id and returns its time in unit; 0 when id was not started.
     */
    public synchronized long stop(int id, TimeUnit unit) {
        Long start = startNanos.remove(id);
        if (start == null) {
            return 0;
        }
        return unit.convert(SystemClock.elapsedRealtimeNanos() - start, TimeUnit.NANOSECONDS);
    }
}
