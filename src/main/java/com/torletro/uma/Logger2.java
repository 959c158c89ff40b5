package com.torletro.uma;

import android.util.Log;

import com.torletro.uma.internal.ThrowableUtils;

public interface Logger2 {

    /**
     * Forwards to android.util.Log.
     */
    Logger2 ANDROID = new Logger2() {
        @Override
        public int println(int priority, String tag, String msg) {
            return Log.println(priority, tag, msg);
        }

        @Override
        public int wtf(String tag, String msg, Throwable tr) {
            // Logs the message, then throws the given exception or an AssertionError.
            Log.wtf(tag, msg, tr);
            // On ANDROID, wtf never returns normally. Callers must expect an exception whenever
            // this logger is installed.
            throw ThrowableUtils.wrap(tr == null ? new AssertionError("WTF"
                + " tag:" + tag + " msg:" + msg) : tr);
        }
    };

    /**
     * Drops everything, and its wtf returns 0 without throwing, so code after a wtf call keeps
     * running.
     */
    Logger2 NO_OP = new Logger2() {
        @Override
        public int println(int priority, String tag, String msg) {
            return 0;
        }

        @Override
        public int wtf(String tag, String msg, Throwable tr) {
            return 0;
        }
    };

    /**
     * Prints a message to log.
     *
     * @param priority One of {@link Log#ASSERT} to {@link Log#DEBUG}.
     * @param tag      Same as {@link Log}'s.
     * @param msg      Same as {@link Log}'s.
     * @return See {@link Log}'s.
     * @see Log
     * @see #ANDROID
     */
    int println(int priority, String tag, String msg);

    /**
     * Prints a dangerous message to log. {@link #ANDROID} throws after logging.
     *
     * @param tag Same as {@link Log}'s.
     * @param msg Same as {@link Log}'s.
     * @param tr  A nullable exception.
     * @return See {@link Log}'s.
     * @throws RuntimeException WTF is expected.
     * @see Log
     * @see #ANDROID
     */
    int wtf(String tag, String msg, Throwable tr);
}
