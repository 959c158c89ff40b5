/*
 * Looks up a video's duration in milliseconds, first in MediaStore's external video table by
 * matching the file path, then, if that gives 0, by opening the file with MediaPlayer; 0 means
 * both attempts failed.
 */
package com.pf.common.utility;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

public final class VideoUtils {
    public static long getVideoDuration(Context context, String filePath) {
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String[] cursor_cols = {MediaStore.Video.Media.DURATION};
        // Matches rows whose DATA column equals filePath exactly, passed as a selection argument.
        final String where = MediaStore.Video.Media.DATA + "=?";
        final String[] selectionArgs = {
                filePath
        };

        final Cursor cursor = context.getContentResolver().query(uri, cursor_cols, where, selectionArgs, null);
        long duration = 0;
        if(cursor != null) {
            // Only the first matching row is read; no match leaves duration at 0.
            if (cursor.moveToFirst()) {
                duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            }
            cursor.close();
        }

        // A zero from MediaStore, whether missing or stored as 0, triggers the MediaPlayer
        // fallback.
        if(duration == 0) {
            try {
                // MediaPlayer.create returns null when it cannot open the file; the resulting
                // exception is caught, logged, and duration stays 0.
                final MediaPlayer mp = MediaPlayer.create(context, Uri.parse(filePath));
                duration = mp.getDuration();
                mp.release();
            } catch (Exception e) {
                android.util.Log.d("OtherUtils", "Fail to get duration by MediaPlayer");
            }
        }

        return duration;
    }
}
