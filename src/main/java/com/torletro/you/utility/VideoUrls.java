package com.torletro.you.utility;

import android.net.Uri;

import java.util.Locale;
import java.util.Objects;

public class VideoUrls {

    /**
     * From a video URL, return the video ID.
     *
     * @return Return the video id, otherwise return null.
     */
    public static String getVideoId(Uri uri) {

        if (uri == null) { return null; }
        String videoId = null;
        try {
            // A null host (a relative URI, for example) throws here and is caught below, so the
            // method returns null. Locale.US keeps the lowercasing independent of the device
            // locale.
            String host = Objects.requireNonNull(uri.getHost()).toLowerCase(Locale.US);
            if (host.endsWith("youtube.com")) {
                videoId = uri.getQueryParameter("v");
            } else if (host.endsWith("youtu.be")) {
                videoId = uri.getPath();
                if (videoId != null) {
                    // Drops the leading slash of the path, e.g. "/abc123" gives "abc123".
                    videoId = videoId.substring(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return videoId;
    }

    /**
     * Check if a video URL refer to Youtube.
     *
     * @return Return true if it is a Youtube URL;
     *  otherwise return false.
     */
    public static boolean isYoutubeUrl(Uri uri) {

        try {
            // A youtube.com link with no "v" parameter has no ID and so returns false here.
            return getVideoId(uri) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Check if a video URL refer to Youku.
     *
     * @return Return true if it is a Youku URL;
     *  otherwise return false.
     */
    public static boolean isYoukuUrl(Uri uri) {

        if (uri == null) { return false; }
        boolean youkuUrl = false;
        try {
            String host = Objects.requireNonNull(uri.getHost()).toLowerCase(Locale.US);
            if (host.endsWith("youku.com")) {
                youkuUrl = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return youkuUrl;
    }

    /**
     * Check if a video URL is a direct link pointing to a mp4 video.
     *
     * @return Return true if it is a mp4 URL;
     *  otherwise return false.
     */
    public static boolean isMp4Url(Uri uri) {

        if (uri == null) { return false; }
        boolean mp4Url = false;
        String fileName = uri.getLastPathSegment();
        if (fileName != null) {
            // The match is case-sensitive, so ".MP4" fails. The query is not part of the last
            // segment, so "clip.mp4?x=1" still matches.
            mp4Url = fileName.endsWith(".mp4");
        }
        return mp4Url;
    }

    public static boolean isVideoUrl(Uri uri) {
        // The checks run in this order and stop at the first match.
        return isYoutubeUrl(uri) || isYoukuUrl(uri) || isMp4Url(uri);
    }
}
