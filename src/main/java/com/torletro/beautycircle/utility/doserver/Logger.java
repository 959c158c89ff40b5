package com.torletro.beautycircle.utility.doserver;

import android.content.Context;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log of the consultation service: each line goes to the device log and, for a logger made by
 * create, is added to its own file in the log folder (where call recordings are kept too).
 * NO_OP drops every line.
 */
public class Logger implements PairEventListener {
    /** Lines go to the device log only. */
    public static final Logger DEFAULT = new Logger(null, true);
    /** Lines are dropped. */
    public static final Logger NO_OP = new Logger(null, false);

    private final File file;
    private final boolean enabled;
    private volatile boolean closed;

    private Logger(File file, boolean enabled) {
        this.file = file;
        this.enabled = enabled;
    }

    /** The folder of the log files, made when missing. */
    public static File getLogDir() {
        File dir = new File(PfCommon.getContext().getFilesDir(), "doserver_log");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w("Logger", "cannot make " + dir);
        }
        return dir;
    }

    /** A logger that also keeps its lines in the file "log_<id>.txt" of the log folder. */
    public static Logger create(Context context, int id) {
        return new Logger(new File(getLogDir(), "log_" + id + ".txt"), true);
    }

    @Override
    public void logInfo(String tag, String msg) {
        write("I", tag, msg);
    }

    @Override
    public void logWarning(String tag, String msg) {
        write("W", tag, msg);
    }

    @Override
    public void logError(String tag, String msg) {
        write("E", tag, msg);
    }

    @Override
    public void logDebug(String tag, String msg) {
        write("D", tag, msg);
    }

    public void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public void error(String tag, String msg) {
        logError(tag, msg);
    }

    /** Ends the log file; later lines go to the system log only. */
    public void close() {
        closed = true;
    }

    private void write(String level, String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.println(levelOf(level), tag, msg);
        if (file == null || closed) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (this) {
            try (Writer out = new FileWriter(file, true)) {
                out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w("Logger", "cannot write " + file, e);
            }
        }
    }

    private static int levelOf(String level) {
        switch (level) {
            case "E":
                return android.util.Log.ERROR;
            case "W":
                return android.util.Log.WARN;
            case "I":
                return android.util.Log.INFO;
            default:
                return android.util.Log.DEBUG;
        }
    }
}
