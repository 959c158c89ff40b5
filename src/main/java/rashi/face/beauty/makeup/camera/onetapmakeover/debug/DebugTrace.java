package rashi.face.beauty.makeup.camera.onetapmakeover.debug;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Times named sections of work: begin (or start) opens a section and its close (or stop) records
 * how long it took. The records are written to the log by flush.
 */
public final class DebugTrace {

    private static final String TAG = "DebugTrace";
    private static final List<String> finished = new ArrayList<>();

    private DebugTrace() {
    }

    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    public static TraceSection start(String tag, String name) {
        return begin(tag, name);
    }

    /** Writes the sections closed since the last flush to the log. */
    public static void flush() {
        List<String> lines;
        synchronized (finished) {
            lines = new ArrayList<>(finished);
            finished.clear();
        }
        for (String line : lines) {
            Log.v(TAG, line);
        }
    }

    public static final class TraceSection implements AutoCloseable {
        private final String tag;
        private final String name;
        private final long startMs = SystemClock.elapsedRealtime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        /** Records the section once; a second close does nothing. */
        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            long elapsed = SystemClock.elapsedRealtime() - startMs;
            synchronized (finished) {
                finished.add(tag + ": " + name + " took " + elapsed + " ms");
            }
        }

        public void stop() {
            close();
        }
    }
}
