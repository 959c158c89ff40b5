package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.torletro.beautycircle.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Checks on the media links of posts, and the app's own links.
 */
public final class UriUtils {
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m3u8", ".3gp", ".webm", ".mov", ".mkv"};

    private UriUtils() {
    }

    /** A link with some text in it. */
    public static boolean isValid(Uri uri) {
        return uri != null && !uri.toString().trim().isEmpty();
    }

    /** A post whose attachments hold a video file (fileType "Video"). */
    public static boolean isVideoPost(com.torletro.beautycircle.model.PostBase post) {
        if (post == null || post.attachments == null || post.attachments.files == null) {
            return false;
        }
        for (com.torletro.beautycircle.model.PostBase.PostAttachmentFile file : post.attachments.files) {
            if (file != null && "Video".equalsIgnoreCase(file.fileType)) {
                return true;
            }
        }
        return false;
    }

    /** A link that plays as a video: a YouTube page or a video file. */
    public static boolean isVideoUri(Uri uri) {
        if (!isValid(uri)) {
            return false;
        }
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        if (host.equals("youtu.be") || host.endsWith("youtube.com")) {
            return true;
        }
        String path = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
        for (String extension : VIDEO_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a link of the app's own scheme ("ybc://...") in the deep link screen; false for any
     * other link, which the caller opens its own way.
     */
    public static boolean handleUri(Activity activity, Uri uri) {
        if (activity == null || uri == null || !activity.getString(R.string.bc_scheme_ybc).equals(uri.getScheme())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setClassName(activity, "com.torletro.beautycircle.controller.activity.DeepLinkActivity");
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The link without surrounding blanks, as a web link when it names no scheme. */
    /** A frame of the video (its first one) at the uri, or null when it can't be read. */
    public static Bitmap getThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    public static Uri normalize(Uri uri) {
        if (!isValid(uri)) {
            return uri;
        }
        String text = uri.toString().trim();
        Uri result = Uri.parse(text);
        return result.getScheme() == null ? Uri.parse("http://" + text) : result;
    }
}
