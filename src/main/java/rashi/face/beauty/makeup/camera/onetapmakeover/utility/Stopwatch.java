/*
 * A process-wide stopwatch that keeps a stack of nanoTime marks for each integer key. elapsed pops
 * the newest mark, so nested marks on one key are measured innermost first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Stopwatch {

    private Map<Integer, List<Long>> timings = new HashMap<>();

    private Stopwatch() {}

    public void start() {
        mark(0);
    }

    public void mark(int key) {
        long startTime = System.nanoTime();
        List<Long> list = timings.get(key);
        if (list == null) {
            list = new ArrayList<>();
            timings.put(key, list);
        }
        list.add(startTime);
    }

    public long elapsed(int key, TimeUnit targetUnit) {
        List<Long> list = timings.get(key);
        if (list == null)
            return -1L;
        int index = list.size() - 1;
        if (index < 0)
            return -1L;
        // Each call consumes one mark. After start() and then mark(0), the first elapsed(0)
        // measures from the second mark, the next from the first, and a third call returns -1.
        long deltaNanos = System.nanoTime() - list.remove(index);
        // convert truncates, so 1,999,999 ns reports as 1 ms.
        return targetUnit == TimeUnit.NANOSECONDS
                ? deltaNanos
                : targetUnit.convert(deltaNanos, TimeUnit.NANOSECONDS);
    }

    public String formatElapsedMillis(String format) {
        // Measures from the latest start(), since start marks key 0.
        return formatElapsed(format, 0, TimeUnit.MILLISECONDS);
    }

    public String formatElapsed(String format, int key, TimeUnit targetUnit) {
        return String.format(Locale.US, format, elapsed(key, targetUnit));
    }
    /**
     * The holder class creates the instance on the first call and relies on class initialization
     * for lazy, thread-safe creation.
     */
    public static Stopwatch getInstance() {return Holder.instance; }
    private static class Holder
    {
        public static Stopwatch instance = new Stopwatch();
    }
}
