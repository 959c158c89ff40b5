/*
 * Lists the directory that LogFiles reports, keeps the regular file with the latest modification
 * time, and offers it to a share chooser as a readable stream; with no directory, an unreadable
 * one or no files it returns without showing anything.
 */
package com.renvivel.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvivel.billing.LogFiles;
import com.pf.common.utility.UriUtils;

import java.io.File;

/** Sends the app's newest log file (of the Logger folder) through an app the user picks. */
public final class LogSender {
    private LogSender() {
    }

    public static void sendLatestLog(Context context) {
        String dirPath = LogFiles.getLogDirectory();
        File[] files = dirPath != null ? new File(dirPath).listFiles() : null;
        File latest = null;
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped, and on equal times the file listed first stays, since
                // only a strictly newer one replaces it.
                if (file.isFile() && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        if (latest == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, latest.getName())
                .putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(Uri.fromFile(latest)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, latest.getName());
        // A context that is not an activity has no task of its own, so the chooser must start in a
        // new one.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // No app takes the file.
        }
    }
}
