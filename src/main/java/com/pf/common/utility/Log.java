/*
 * Static logging front end that formats messages, filters them by level and hands them to
 * pluggable printers. Each message from println goes first to every printer added with addPrinter,
 * whatever its level, and then, if it reaches the level threshold, to the one primary printer,
 * with tagOverride replacing the tag when it is set. The varargs overloads read the caller's stack
 * frame into a LogRecord, which supplies both tag and location prefix, and do nothing unless
 * logging has been enabled. The first addPrinter call installs a default uncaught exception
 * handler that passes crashes to the added printers, closes any that are Closeable, then chains to
 * the earlier handler.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.io.IO;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

public final class Log
{
    /**
     * Threshold for the primary printer only; the default VERBOSE is the lowest Android priority,
     * so nothing is filtered until setLevel raises it.
     */
    private static int level = VERBOSE;
    /**
     * Gates only the varargs overloads and infoCode; the tag and message overloads log whatever
     * this holds. Starts false.
     */
    private static boolean enabled = false;
    /**
     * Volatile so a setPrinter on one thread is seen by loggers on other threads without locking.
     */
    private static volatile Printer printer = Printers.DEFAULT;
    /**
     * Copy-on-write so println and the crash handler can iterate while addPrinter runs on another
     * thread; each loop walks a snapshot.
     */
    private static final List<Printer> printers = new CopyOnWriteArrayList<>();
    private static String tagOverride;

    @SuppressWarnings("UnusedDeclaration")
    public static void setLevel(final int level)
    {
        // No range check: for example WARN drops VERBOSE, DEBUG and INFO from the primary printer
        // while added printers still get them.
        Log.level = level;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getLevel()
    {
        return level;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setEnabled(final boolean enabled)
    {
        Log.enabled = enabled;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int v(String tag, String msg)
    {
        // Index 4 is one frame deeper than the varargs overloads use, because the stack is read
        // inside formatCaller, which adds its own frame above this one.
        return println(VERBOSE, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int v(String tag, String msg, Throwable tr)
    {
        // A null msg stays null in formatCaller, so string concatenation writes it as "null" ahead
        // of the newline and trace.
        return println(VERBOSE, tag, formatCaller(msg, 4) + '\n' + stackTraceOf(tr));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int v(Object... values)
    {
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        // No tag argument here; the tag comes from the caller's class name as LogRecord derives
        // it.
        return println(VERBOSE, rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int d(String tag, String msg)
    {
        return println(DEBUG, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int d(String tag, String msg, Throwable tr)
    {
        return println(DEBUG, tag, formatCaller(msg, 4) + '\n' + stackTraceOf(tr));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int d(Object... values)
    {
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        return println(DEBUG, rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int i(String tag, String msg)
    {
        return println(INFO, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int i(String tag, String msg, Throwable tr)
    {
        return println(INFO, tag, formatCaller(msg, 4) + '\n' + stackTraceOf(tr));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int i(Object... values)
    {
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        return println(INFO, rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int w(String tag, String msg)
    {
        return println(WARN, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int w(String tag, String msg, Throwable tr)
    {
        return println(WARN, tag, formatCaller(msg, 4) + '\n' + stackTraceOf(tr));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int w(Object... values)
    {
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        return println(WARN, rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int e(String tag, String msg)
    {
        return println(ERROR, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int e(String tag, String msg, Throwable tr)
    {
        return println(ERROR, tag, formatCaller(msg, 4) + '\n' + stackTraceOf(tr));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int e(Object... values)
    {
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        return println(ERROR, rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int wtfMessage(String tag, String msg)
    {
        return println(ASSERT, tag, formatCaller(msg, 4));
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int debugToCrashlytics(String tag, String message)
    {
        try {
            // Index 3 is the caller of this method, so the text gains its "(File:line)[method] "
            // prefix while the passed tag is still used for println.
            final LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], message);
            final String separateMessage = logRecord.message + threadTag();
            // Crash breadcrumbs are sent only from non-debuggable builds; println runs in both.
            if (!PfCommon.isDebuggable()) {
                Crashlytics.getInstance().core.log(separateMessage);
            }
            return println(DEBUG, tag, separateMessage);
        } catch (Exception e) {
            // Any failure, including from Crashlytics or from too shallow a stack, is swallowed
            // and reported as 0 so logging never breaks the caller.
            return 0;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int debugToCrashlytics(String tag, String message, Throwable tr)
    {
        try {
            final LogRecord logRecord = new LogRecord(Thread.currentThread().getStackTrace()[3], message);
            final String separateMessage = logRecord.message + threadTag() + '\n' + stackTraceOf(tr);
            if (!PfCommon.isDebuggable()) {
                Crashlytics.getInstance().core.log(separateMessage);
            }
            return println(DEBUG, tag, separateMessage);
        } catch (Exception e) {
            return 0;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void logException(final Throwable tr)
    {
        // Debuggable builds skip the report, and any exception raised while reporting is dropped.
        try {
            if (!PfCommon.isDebuggable()) {
                Crashlytics.logException(tr);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs the throwable as an error under the tag and hands it to the crash report as
     * {@link #logException} does.
     */
    public static void report(final String tag, final Throwable tr)
    {
        // String.valueOf turns a null message into "null"; tr itself must be non-null, since
        // getMessage is called on it.
        e(tag, String.valueOf(tr.getMessage()), tr);
        logException(tr);
    }

    /** " [Thread:id]" of the calling thread, as the log lines end. */
    public static String threadTag()
    {
        return " [Thread:" + Thread.currentThread().getId() + "]";
    }

    public static int wtf(String tag, Throwable throwable)
    {
        // Unlike the three-argument overload, this one needs a non-null throwable because it reads
        // its message first.
        return wtf(tag, throwable.getMessage(), throwable);
    }

    public static int wtf(String tag, String string, Throwable throwable)
    {
        if (throwable == null) {
            // A null throwable is replaced so every printer always receives one that carries tag
            // and message.
            throwable = new AssertionError("WTF tag:" + tag + " msg:" + string);
        }
        // No level check here, unlike println: added printers run first, then the primary printer.
        for (final Printer p : printers) {
            p.printException(tag, string, throwable);
        }
        // With Printers.DEFAULT as primary printer the throwable is rethrown, so this call does
        // not return normally.
        return printer.printException(tag, string, throwable);
    }

    public static String stackTraceOf(final Throwable e)
    {
        // UnknownHostException is reduced to its message, or an empty string when that is null,
        // instead of a full trace.
        if (e instanceof UnknownHostException) {
            return Strings.nullToEmpty(e.getMessage());
        }
        return android.util.Log.getStackTraceString(e);
    }

    private static String formatCaller(String msg, int index)
    {
        if (msg == null) {
            return null;
        }
        // Non-debuggable builds skip the stack walk and return the text without a location prefix.
        if (!PfCommon.isDebuggable()) {
            return msg;
        }
        final StackTraceElement elem = Thread.currentThread().getStackTrace()[index];
        final LogRecord rec = new LogRecord(elem, msg);
        return rec.message;
    }

    public static int println(final int level, final String tag, final String message)
    {
        // Added printers see every message with the original tag; neither the threshold nor
        // tagOverride applies to them.
        for (final Printer p : printers) {
            p.println(level, tag, message);
        }
        // Filtered messages return 0, the same value most printers return after writing.
        if (level < Log.level) {
            return 0;
        }
        // Reads the volatile field once so the same printer is used even if setPrinter runs
        // concurrently.
        final Printer printer = Log.printer;
        return printer.println(level, tagOverride != null ? tagOverride : tag, message);
    }

    public static void registerLifecycle(final Application application)
    {
        // Each callback logs at DEBUG under the fixed tag, using the activity's toString.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Shared by all registrations; since these go through Log.d, debuggable builds prefix each
     * line with the callback's own location.
     */
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
        new Application.ActivityLifecycleCallbacks()
        {
            private final String tag = "ActivityLifecycle";

            public void onActivityCreated(final Activity activity, final Bundle bundle)
            {
                Log.d(tag, "onActivityCreated " + activity);
            }

            public void onActivityStarted(final Activity activity)
            {
                Log.d(tag, "onActivityStarted " + activity);
            }

            public void onActivityResumed(final Activity activity)
            {
                Log.d(tag, "onActivityResumed " + activity);
            }

            public void onActivityPaused(final Activity activity)
            {
                Log.d(tag, "onActivityPaused " + activity);
            }

            public void onActivityStopped(final Activity activity)
            {
                Log.d(tag, "onActivityStopped " + activity);
            }

            public void onActivitySaveInstanceState(final Activity activity, final Bundle bundle)
            {
                Log.d(tag, "onActivitySaveInstanceState " + activity);
            }

            public void onActivityDestroyed(final Activity activity)
            {
                Log.d(tag, "onActivityDestroyed " + activity);
            }
        };

    public static void setPrinter(final Printer printer)
    {
        // Guarded by checkNotNull, so the primary printer is not set to null here.
        Log.printer = Preconditions2.checkNotNull(printer, "printer == null");
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void addPrinter(final Printer printer)
    {
        printers.add(Preconditions2.checkNotNull(printer, "printer == null"));
        // The first call runs PrinterCrashHandler's class initializer, whose eager instance
        // installs the handler; later calls return that same instance, so it is installed once.
        PrinterCrashHandler.getInstance(); // Install the Thread.UncaughtExceptionHandler
    }

    public static <T> T lastElement(final T[] array)
    {
        // An empty array throws ArrayIndexOutOfBoundsException; String.split always yields at
        // least one element, so LogRecord's use has one.
        return array[array.length - 1];
    }

    private static class PrinterCrashHandler implements Thread.UncaughtExceptionHandler
    {
        /**
         * Created on class initialization, so the constructor, and with it the handler swap, runs
         * when getInstance is first called.
         */
        static final PrinterCrashHandler instance = new PrinterCrashHandler();

        static PrinterCrashHandler getInstance()
        {
            return instance;
        }

        private final Thread.UncaughtExceptionHandler previousHandler;

        private PrinterCrashHandler()
        {
            // The earlier default handler, possibly null, is kept before replacing it so crashes
            // still reach it afterwards.
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            // The finally block hands the crash on to the earlier handler even if a printer's
            // close throws.
            try {
                for (final Printer p : printers) {
                    // One printer failing in its handler must not stop the rest from handling and
                    // closing.
                    try {
                        if (p instanceof Thread.UncaughtExceptionHandler) {
                            //noinspection CastToConcreteClass
                            ((Thread.UncaughtExceptionHandler) p).uncaughtException(t, e);
                        }
                    } catch (Throwable ignored) {
                    }
                    // Closing after handling lets a stream printer finish writing the crash trace
                    // before its stream shuts.
                    if (p instanceof Closeable) {
                        IO.closeQuietly((Closeable) p);
                    }
                }
            } finally {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        }
    }

    private static class CrashLogger implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(final Thread t, final Throwable e)
        {
            // Goes through wtfMessage, so the trace reaches every added printer, including the one
            // handling the crash, and the primary printer if the level permits.
            Log.wtfMessage("CrashPrinter", "Uncaught Exception!\n" + Log.stackTraceOf(e));
        }
    }

    public static final class PrintStreamPrinter
        extends CrashLogger
        implements Printer, Closeable
    {
        /**
         * Owned by this printer and closed by close(), which the crash handler calls.
         */
        private final PrintStream stream;

        @SuppressWarnings("UnusedDeclaration")
        public static PrintStreamPrinter open(final File file)
        {
            try {
                // FileOutputStream with a single argument truncates an existing file; a missing or
                // unwritable path is rethrown through Exceptions.propagate.
                return open(new FileOutputStream(Preconditions2.checkNotNull(file, "file == null")));
            } catch (FileNotFoundException e) {
                throw Exceptions.propagate(e);
            }
        }


        @Override
        public void close()
            throws IOException
        {
            stream.close();
        }

        @SuppressWarnings("UnusedDeclaration")
        public static PrintStreamPrinter open(final OutputStream os)
        {
            // Auto-flush is on, so each println flushes and lines are not lost if the process
            // dies.
            return open(new PrintStream(Preconditions2.checkNotNull(os, "os == null"), true));
        }

        @SuppressWarnings("UnusedDeclaration")
        public static PrintStreamPrinter open(final PrintStream stream)
        {
            return new PrintStreamPrinter(stream);
        }

        @SuppressWarnings("ConstructorNotProtectedInAbstractClass")
        private PrintStreamPrinter(final PrintStream stream)
        {
            super();
            this.stream = Preconditions2.checkNotNull(stream);
        }

        @Override
        public int println(final int priority, final String tag, final String msg)
        {
            // Each line looks like "MM-dd HH:mm:ss.SSS <thread id> D/Tag: msg", built by
            // LogFormatter.
            stream.println(LogFormatter.format(priority, tag, msg));
            // Always 0, not a byte count.
            return 0;
        }

        @Override
        public int printException(final String tag, final String msg, final Throwable tr)
        {
            // Written as an ASSERT line with the trace appended; unlike DEFAULT, nothing is
            // rethrown.
            return println(ASSERT, tag, msg + "\n" + Log.stackTraceOf(tr));
        }
    }

    public enum Printers implements Printer
    {
        DEFAULT
            {
                @Override
                public int println(final int priority, final String tag, final String msg)
                {
                    try {
                        // Returns the byte count from the platform; if the platform call throws,
                        // the formatted line goes to System.err and 0 is returned.
                        return android.util.Log.println(priority, tag, msg);
                    } catch (Throwable throwable) {
                        System.err.println(LogFormatter.format(priority, tag, msg));
                        return 0;
                    }
                }

                @Override
                public int printException(final String tag, final String msg, final Throwable tr)
                {
                    android.util.Log.wtf(tag, msg, tr);
                    // After logging, the throw statement ends the method abruptly in every case,
                    // so Log.wtf with this printer does not return.
                    throw Exceptions.propagate(tr);
                }

            },
        /**
         * Discards everything and returns 0, usable to silence the primary printer.
         */
        NOP
            {
                @Override
                public int println(final int priority, final String tag, final String msg)
                {
                    return 0;
                }

                @Override
                public int printException(final String tag, final String msg, final Throwable tr)
                {
                    return 0;
                }

            },
        CRASHLYTICS
            {
                @Override
                public int println(final int priority, String tag, final String msg)
                {
                    // Prefixes the kernel thread id from Process.myTid, which differs from the
                    // Java thread id used by threadTag and LogFormatter.
                    Crashlytics.log(priority, tag, android.os.Process.myTid() + ": " + msg);
                    return 0;
                }

                @Override
                public int printException(final String tag, final String msg, final Throwable tr)
                {
                    // The message goes in as an ASSERT breadcrumb before the throwable is
                    // recorded.
                    println(ASSERT, tag, msg);
                    Crashlytics.logException(tr);
                    return 0;
                }
            };
    }

    public interface Printer
    {
        /**
         * Whatever this returns is passed back by Log.println; of the printers shown here only
         * DEFAULT returns a non-zero count.
         */
        int println(final int priority, String tag, final String msg);

        int printException(final String tag, final String msg, final Throwable tr);
    }

    private static final class LogFormatter
    {
        /**
         * One formatter per thread because SimpleDateFormat keeps mutable state and cannot be
         * shared across threads.
         */
        private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>()
        {
            @Override
            protected DateFormat initialValue()
            {
                return createDateFormat();
            }

            protected DateFormat createDateFormat()
            {
                return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            }
        };

        static String format(final int priority, final String tag, final String msg)
        {
            // Uses the Java thread id of the logging thread, so lines written from different
            // threads can be told apart.
            return dateFormat.get().format(new Date()) + " " + Thread.currentThread().getId() + " " + levelChar(priority) +
                "/" + tag + ": " + msg;
        }

        static char levelChar(final int priority)
        {
            // Priorities outside the six Android levels map to '?'.
            switch (priority) {
                case ASSERT: {
                    return 'A';
                }
                case ERROR: {
                    return 'E';
                }
                case WARN: {
                    return 'W';
                }
                case INFO: {
                    return 'I';
                }
                case DEBUG: {
                    return 'D';
                }
                case VERBOSE: {
                    return 'V';
                }
                default:
                    return '?';
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class LogRecord
    {
        /**
         * Pattern "#0.00" rounds to two places and keeps a leading zero: 3.14159 gives "3.14", 0.5
         * gives "0.50".
         */
        private static final DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        public String tag, message;

        public LogRecord(final StackTraceElement elem, final Object... values)
        {
            final StringBuilder buf = new StringBuilder();
            // Each record formats with its own clone because DecimalFormat is not thread-safe and
            // the template is static.
            final DecimalFormat decimalFormat = (DecimalFormat) LogRecord.decimalFormat.clone();
            // Prefix such as "(Foo.java:42)[bar] " taken from the given frame.
            buf.append('(').append(elem.getFileName()).append(':').append(elem.getLineNumber()).append(")[")
                .append(elem.getMethodName()).append("] ");
            // Values are joined with no separator, so ("x=", 1.5f) gives "x=1.50".
            for (final Object value : values) {
                if (value == null) {
                    buf.append("null");
                } else if (Float.class.isAssignableFrom(value.getClass()) || float.class
                    .isAssignableFrom(value.getClass())) {
                    buf.append(decimalFormat.format(Float.class.cast(value)));
                } else if (Double.class.isAssignableFrom(value.getClass()) || double.class
                    .isAssignableFrom(value.getClass())) {
                    buf.append(decimalFormat.format(Double.class.cast(value)));
                } else if (PointF.class.isAssignableFrom(value.getClass())) {
                    final PointF point = PointF.class.cast(value);
                    buf.append("PointF[").append(decimalFormat.format(point.x)).append(", ")
                        .append(decimalFormat.format(point.y)).append("]");
                } else if (Rect.class.isAssignableFrom(value.getClass())) {
                    final Rect rect = Rect.class.cast(value);
                    buf.append("Rect[").append(rect.left).append(", ").append(rect.top).append(", ").append(rect.right)
                        .append(", ").append(rect.bottom).append("]");
                } else if (RectF.class.isAssignableFrom(value.getClass())) {
                    final RectF rect = RectF.class.cast(value);
                    buf.append("RectF[").append(decimalFormat.format(rect.left)).append(", ")
                        .append(decimalFormat.format(rect.top)).append(", ").append(decimalFormat.format(rect.right))
                        .append(", ").append(decimalFormat.format(rect.bottom)).append("]");
                } else if (value instanceof Throwable) {
                    // A Throwable value becomes its full stack trace through Guava.
                    buf.append(Throwables.getStackTraceAsString((Throwable) value));
                } else {
                    buf.append(value.toString());
                }
            }
            this.message = buf.toString();
            // For "com.pf.app.MainActivity$1" the last dot segment is "MainActivity$1" and the
            // part before '$' gives the tag "MainActivity".
            this.tag = Log.lastElement(elem.getClassName().split("\\.")).split("\\$")[0];
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int infoCode(final Object... values)
    {
        // Bypasses the printers and the level and writes straight to android.util.Log.i under a
        // "Code-" tag.
        if (!enabled) {
            return 0;
        }
        // stack index 3 is the calling frame
        final LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        rec.tag = "Code-" + rec.tag;
        return android.util.Log.i(rec.tag, rec.message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int logCodeWithTrace(int depth, final Object... values)
    {
        // stack index 3 is the calling frame
        final LogRecord rec = new LogRecord(Thread.currentThread().getStackTrace()[3], values);
        rec.tag = "Code-" + rec.tag;
        // The header is logged at DEBUG and its platform return value is what the method returns.
        int result = android.util.Log.d(rec.tag, rec.message);
        // Frames from index 4 up are the callers above the logged frame; for depth 2 frames 4 and
        // 5 are printed, and a depth of 0 or less still prints one frame since the count drops
        // after printing.
        for (int i = 4; i < Thread.currentThread().getStackTrace().length; ++i) {
            final StackTraceElement elem = Thread.currentThread().getStackTrace()[i];
            android.util.Log
                .i(rec.tag, "\t - (" + elem.getFileName() + ":" + elem.getLineNumber() + ")[" + elem.getMethodName() + "]");
            if (--depth <= 0) {
                break;
            }
        }
        return result;
    }
}
