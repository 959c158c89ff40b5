package com.torletro.beautycircle.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.Log;

/**
 * Media files a post is written with: whether one is a video, and a video's picture.
 */
public class MediaUtility {
    /** Whether the file at uri is a video (by the type its name gives). */
    public static boolean isVideo(Uri uri) {
        return NetworkFile.getContentType(uri.toString()).startsWith("video/");
    }

    /** A frame of the video at uri to show for it, or null when it cannot be read. */
    public static Bitmap getVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.w("MediaUtility", "getVideoThumbnail " + uri, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
