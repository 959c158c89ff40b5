package com.torletro.you.utility;

import android.util.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The chat module's own log: each tag is appended to a file of its own below the app's files
 * folder, so it can be looked at and sent from the log browser.
 */
public class ULogUtility {

    public static File getLogFile(String tag) {
        File dir = new File(Globals.getAppContext().getFilesDir(), "ulog");
        dir.mkdirs();
        return new File(dir, tag + ".log");
    }

    public static synchronized void log(String tag, String... parts) {
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            line.append(part);
        }
        Log.i(tag, line.toString());
        try (FileWriter writer = new FileWriter(getLogFile(tag), true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + line + "\n");
        } catch (IOException e) {
            Log.e(tag, "cannot write log", e);
        }
    }
}
