package com.torletro.beautycircle.utility;

import android.net.Uri;

import java.util.Locale;

/**
 * Checks on the media links of posts.
 */
public final class UriUtils {
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m3u8", ".3gp", ".webm", ".mov", ".mkv"};

    private UriUtils() {
    }

    /** A link with some text in it. */
    public static boolean isValid(Uri uri) {
        return uri != null && !uri.toString().trim().isEmpty();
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

    /** The link without surrounding blanks, as a web link when it names no scheme. */
    public static Uri normalize(Uri uri) {
        if (!isValid(uri)) {
            return uri;
        }
        String text = uri.toString().trim();
        Uri result = Uri.parse(text);
        return result.getScheme() == null ? Uri.parse("http://" + text) : result;
    }
}
