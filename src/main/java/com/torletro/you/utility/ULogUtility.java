/*
 * Writes the chat module's log lines to logcat and, with a timestamp, to per-tag files under the
 * app's files folder. Each log kind has its own folder under "ulog", named after the enum
 * constant. A matching export folder under the app's external files folder can be emptied first.
 * log is synchronized, so calls from different threads append one whole line at a time. Only the
 * tag "Datbase" goes to the DB folder; every other tag goes to Default.
 */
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
 * The chat module's own logs: one folder per kind below the app's files folder, one file per tag,
 * so they can be looked at and exported from the log browser (LogBrowserActivity).
 */
public class ULogUtility {

    /**
     * Each constant's name is used as-is for a folder name, so renaming a constant moves its logs
     * to a new folder.
     */
    public enum LogType {
        XMPP, GCM, SendPhoto, Heartbeat, Notification, DB, VoiceCall, UnreadCnt, Umodule, Default
    }

    /**
     * Creates the folder on each call if it is missing, so callers always get a path to an
     * existing folder (files/ulog/<name>).
     */
    private static String logDir(LogType type) {
        File dir = new File(Globals.getAppContext().getFilesDir(), "ulog" + File.separator + type.name());
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Where a kind of log is copied to be opened by another app; emptied first when clear is set.
     */
    private static String exportDir(LogType type, boolean clear) {
        File dir = new File(Globals.getAppContext().getExternalFilesDir(null), "ulog_export" + File.separator + type.name());
        if (clear) {
            // listFiles returns null when the folder does not exist yet, and the loop then does
            // nothing. Only entries directly in the folder are deleted, and a non-empty subfolder
            // is left in place.
            File[] old = dir.listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
        }
        // The folder is created after the clearing step, so a first call with clear set still
        // returns a folder that exists.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getXmppLogDir() {
        return logDir(LogType.XMPP);
    }

    public static String getGcmLogDir() {
        return logDir(LogType.GCM);
    }

    public static String getSendPhotoLogDir() {
        return logDir(LogType.SendPhoto);
    }

    public static String getHeartbeatLogDir() {
        return logDir(LogType.Heartbeat);
    }

    public static String getNotificationLogDir() {
        return logDir(LogType.Notification);
    }

    public static String getDbLogDir() {
        return logDir(LogType.DB);
    }

    public static String getVoiceCallLogDir() {
        return logDir(LogType.VoiceCall);
    }

    public static String getUnreadCntLogDir() {
        return logDir(LogType.UnreadCnt);
    }

    public static String getUmoduleLogDir() {
        return logDir(LogType.Umodule);
    }

    public static String getDefaultLogDir() {
        return logDir(LogType.Default);
    }

    public static String getXmppExportDir(boolean clear) {
        return exportDir(LogType.XMPP, clear);
    }

    public static String getGcmExportDir(boolean clear) {
        return exportDir(LogType.GCM, clear);
    }

    public static String getSendPhotoExportDir(boolean clear) {
        return exportDir(LogType.SendPhoto, clear);
    }

    public static String getHeartbeatExportDir(boolean clear) {
        return exportDir(LogType.Heartbeat, clear);
    }

    public static String getNotificationExportDir(boolean clear) {
        return exportDir(LogType.Notification, clear);
    }

    public static String getDbExportDir(boolean clear) {
        return exportDir(LogType.DB, clear);
    }

    public static String getVoiceCallExportDir(boolean clear) {
        return exportDir(LogType.VoiceCall, clear);
    }

    public static String getUnreadCntExportDir(boolean clear) {
        return exportDir(LogType.UnreadCnt, clear);
    }

    public static String getUmoduleExportDir(boolean clear) {
        return exportDir(LogType.Umodule, clear);
    }

    public static String getDefaultExportDir(boolean clear) {
        return exportDir(LogType.Default, clear);
    }

    /**
     * The file a tag's lines go to: the database's in the DB folder, the others in the default one.
     */
    public static File getLogFile(String tag) {
        // The comparison is exact and case-sensitive, so any other spelling of the tag logs to the
        // default folder.
        boolean db = tag.equals("Datbase");
        return new File(db ? getDbLogDir() : getDefaultLogDir(), tag + ".log");
    }

    /**
     * The parts are joined with no separator, so log("X", "id=", "7") writes "id=7".
     */
    public static synchronized void log(String tag, String... parts) {
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            line.append(part);
        }
        Log.i(tag, line.toString());
        // The true flag opens the file in append mode, so each call adds to the end of the file
        // instead of replacing it.
        try (FileWriter writer = new FileWriter(getLogFile(tag), true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + line + "\n");
        } catch (IOException e) {
            // A failed file write is only reported to logcat, and the line was already sent to
            // logcat above.
            Log.e(tag, "cannot write log", e);
        }
    }
}
