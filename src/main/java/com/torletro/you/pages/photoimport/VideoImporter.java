package com.torletro.you.pages.photoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.you.utility.StringUtils2;

/**
 * Reads a video shared to the chat from the device's media store, and names the copy the chat
 * module keeps of it.
 */
public class VideoImporter {
    private final Context context;

    public VideoImporter(Context context) {
        this.context = context;
    }

    /**
     * The video the link names (its media store id, file, name, length and size); null when the
     * media store does not know it.
     */
    public VideoItem getVideoItem(Uri uri) {
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(1) == null) {
                return null;
            }
            return new VideoItem("", cursor.getLong(0), cursor.getString(1), null, cursor.getString(2),
                    cursor.getLong(3), false, cursor.getInt(4), cursor.getInt(5));
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The file the chat module keeps its copy of the video of this id in. */
    public String getCachePath(long videoId) {
        return StringUtils2.getMediaFilePath(context, String.valueOf(videoId));
    }
}
