/*
 * Optionally copies the app log into a timestamped text file on external storage, switched on by a
 * boolean string resource. initialize creates a single logger. The logger names its file when it
 * is constructed and then attaches a print-stream printer for that file to the shared Log.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.Context;
import android.os.Environment;

import com.pf.common.utility.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class FileLogger {
    private final File logFile;
    private boolean started;
    private static FileLogger instance;

    public static void initialize(Context context) {
        // instance is set even if startLogging fails, so a failed start is not retried; when the
        // flag is off nothing is stored, and each call checks the flag again.
        if(instance == null && isLogToFileEnabled(context)) {
            instance = new FileLogger();
            instance.startLogging();
        }

    }

    private static boolean isLogToFileEnabled(Context context) {
        try {
            // Only the string "true", ignoring case, parses as true; a missing resource throws,
            // and the catch turns that into false.
            return Boolean.parseBoolean(context.getString(R.string.EN_ENABLE_LOG_TO_FILE));
        } catch (Throwable e) {
            return false;
        }
    }

    private FileLogger() {
        this.logFile = buildLogFile(new Date());
    }

    private void startLogging() {
        try {
            Log.addPrinter(Log.PrintStreamPrinter.open(this.logFile));
            this.started = true;
        } catch (Throwable ignored) {
            ;
        }

    }

    private static File buildLogFile(Date now) {
        // Hyphens replace colons in the time part so the file name contains no colons, and
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd\'T\'HH-mm-ss.SSS", Locale.US);
        return new File(Environment.getExternalStorageDirectory(), "YMK_LOG_" + fmt.format(now) + ".txt");
    }
}
