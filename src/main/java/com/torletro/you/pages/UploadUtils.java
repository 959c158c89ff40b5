/*
 * Holds the pieces that the photo, voice and video uploads share: the step results, what is known
 * of each file, the progress of a video's parts, the JSON records for completion calls, and a few
 * file and log helpers. UploadItemInfo and VideoUploadInfo each turn into JSON and can be rebuilt
 * from it, so an upload's state can be stored and picked up again. VideoUploadInfo locks on itself
 * for every change to its part list, while the flags of each Part are volatile, so upload threads
 * can change them without that lock. The build*Json methods all start from fileJson and then add
 * the keys of their own media kind.
 */
package com.torletro.you.pages;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared pieces of the media upload: the step results, what is known of each file, the parts of a
 * video upload, the JSON records sent with a completion call, and the upload log.
 */
public class UploadUtils {

    /**
     * Saved by ordinal in an upload context, so the order stays fixed.
     */
    public enum UploadResultType {
        /**
         * The constants are grouped by step, and each step's failures come before its success, so
         * adding a constant anywhere but at the end would change what stored ordinals mean.
         */
        STEP_1_FAIL,
        STEP_1_SUCCESS,
        STEP_2_VOICE_FAIL,
        STEP_2_VIDEO_FAIL,
        STEP_2_SMALL_FAIL,
        STEP_2_SUCCESS,
        STEP_3_VOICE_FAIL,
        STEP_3_VIDEO_FAIL,
        STEP_3_SMALL_FAIL,
        STEP_3_BIG_FAIL,
        STEP_3_SUCCESS
    }

    /**
     * One file to send: its bytes (or, for a video, its path and size), name, size in pixels and MD5.
     */
    public static class UploadItemInfo {
        /**
         * When data is set, fileJson reports its length as the size; otherwise it uses fileSize,
         * as for a video that is read from filePath.
         */
        public byte[] data;
        public String filePath;
        public long fileSize;
        public String fileName;
        public String displayName;
        public String path;
        public int width;
        public int height;
        public String md5;

        public UploadItemInfo() {
        }

        /**
         * Restores what toString wrote; the bytes are read again from nothing, so data stays null.
         */
        public UploadItemInfo(JSONObject json) {
            // In org.json, put with a null value removes the key, so a field that was null when
            // toString ran is missing here and comes back as null; missing numbers come back as 0.
            filePath = json.optString("filePath", null);
            fileSize = json.optLong("fileSize");
            fileName = json.optString("fileName", null);
            displayName = json.optString("displayName", null);
            path = json.optString("path", null);
            width = json.optInt("width");
            height = json.optInt("height");
            md5 = json.optString("md5", null);
        }

        /**
         * This is the stored form read by the JSON constructor, not a debug string; the bytes in
         * data are never written.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("filePath", filePath);
                json.put("fileSize", fileSize);
                json.put("fileName", fileName);
                json.put("displayName", displayName);
                json.put("path", path);
                json.put("width", width);
                json.put("height", height);
                json.put("md5", md5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    /**
     * The parts a video is sent in: one, or several of a fixed size when the upload is multipart.
     */
    public static class VideoUploadInfo {
        /**
         * partCount is only stored and restored; getPartCount counts the parts actually added,
         * which can differ from it.
         */
        public long partCount = 1;
        public boolean isMultipart;
        private final List<Part> parts = new ArrayList<>();

        public static class Part {
            public int index;
            public String url;
            public long size;
            public long offset;
            /**
             * These are volatile so that a flag set by one upload thread is seen by another thread
             * that reads it without the list's lock.
             */
            public volatile boolean success;
            public volatile boolean finished;
            /**
             * The connection and its stream are live objects that toJson does not save; release
             * closes them and sets both to null.
             */
            public HttpURLConnection connection;
            public DataOutputStream outputStream;
            private volatile long uploadedSize;

            public long getUploadedSize() {
                return uploadedSize;
            }

            public void setUploadedSize(long uploadedSize) {
                this.uploadedSize = uploadedSize;
            }
        }

        public VideoUploadInfo() {
        }

        /**
         * A part lacking index, url, size or offset makes getInt, getString or getLong throw, and
         * that JSONException ends the constructor.
         */
        public VideoUploadInfo(JSONObject json) throws JSONException {
            partCount = json.optLong("partCount", 1);
            isMultipart = json.optBoolean("isMultipart");
            JSONArray array = json.optJSONArray("parts");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject part = array.getJSONObject(i);
                // Only success was saved, so addPart also uses it as finished: a part saved with
                // success false comes back not finished.
                addPart(UploadMediaHelper.MediaType.VIDEO, part.getInt("index"), part.getString("url"),
                        part.getLong("size"), part.getLong("offset"), part.optBoolean("success"));
            }
        }

        /**
         * finished starts equal to success, so a part added as already sent counts as done, and a
         * new unsent part does not.
         */
        public synchronized void addPart(UploadMediaHelper.MediaType type, int index, String url, long size, long offset, boolean success) {
            Part part = new Part();
            part.index = index;
            part.url = url;
            part.size = size;
            part.offset = offset;
            part.success = success;
            part.finished = success;
            parts.add(part);
        }

        /**
         * Parts are numbered from 1; null when there is no part of that number.
         */
        public synchronized Part getPart(int index) {
            // This compares each part's index field, not its place in the list; if two parts share
            // an index, the first one added is returned.
            for (Part part : parts) {
                if (part.index == index) {
                    return part;
                }
            }
            return null;
        }

        public synchronized int getPartCount() {
            return parts.size();
        }

        public synchronized void clearParts() {
            // Releasing first closes the connections while the parts can still be reached; after
            // clear they could not be.
            release();
            parts.clear();
        }

        /**
         * With no parts this returns true, because there is nothing left unfinished.
         */
        public synchronized boolean isAllDone() {
            for (Part part : parts) {
                if (!part.finished) {
                    return false;
                }
            }
            return true;
        }

        public synchronized boolean isAllSuccess() {
            for (Part part : parts) {
                if (!part.success) {
                    return false;
                }
            }
            // Unlike isAllDone, an empty list gives false, so a video whose parts were never added
            // does not count as uploaded.
            return !parts.isEmpty();
        }

        /**
         * Closes the connections that parts still hold.
         */
        public synchronized void release() {
            // If closing the stream throws, the error is printed and the connection is still
            // disconnected and cleared.
            for (Part part : parts) {
                try {
                    if (part.outputStream != null) {
                        part.outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (part.connection != null) {
                    part.connection.disconnect();
                }
                part.outputStream = null;
                part.connection = null;
            }
        }

        /**
         * finished, uploadedSize and the connection are left out, so a restored part has
         * uploadedSize 0 and its finished flag set from success.
         */
        public synchronized String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("partCount", partCount);
                json.put("isMultipart", isMultipart);
                JSONArray array = new JSONArray();
                for (Part part : parts) {
                    array.put(new JSONObject().put("index", part.index).put("url", part.url).put("size", part.size)
                            .put("offset", part.offset).put("success", part.success));
                }
                json.put("parts", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The two strings are joined with no separator, so detail must carry its own leading space or
     * colon.
     */
    public static void logError(String tag, String message, String detail) {
        Log.e(tag, message + detail);
    }

    /**
     * The whole file is read into memory at once.
     */
    public static byte[] readFileBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * The folder of base joined with the file name of file; file alone when base is empty.
     */
    public static String buildPath(String base, String file) {
        // buildPath("/a/b", "/x/y.jpg") gives "/a/b/y.jpg"; a null file returns base as it is, and
        // an empty or null base returns file with its folders kept.
        if (file == null) {
            return base;
        }
        if (base == null || base.isEmpty()) {
            return file;
        }
        return base + File.separator + new File(file).getName();
    }

    /**
     * This always gives the text of an empty JSON object, {}.
     */
    public static String emptyMediaJson() {
        return new JSONObject().toString();
    }

    /**
     * The record of a small image (or a video's cover) sent with its completion call.
     */
    public static String buildThumbnailJson(UploadItemInfo info, String filePath, String md5) {
        // With path null, fileJson stores filePath under "path".
        return fileJson(info, filePath, md5, null).toString();
    }

    public static String buildImageJson(UploadItemInfo info, String filePath, String md5, String path, String color) {
        JSONObject json = fileJson(info, filePath, md5, path);
        try {
            json.put("color", color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String buildVoiceJson(UploadItemInfo info, String filePath, String md5, String duration, String mediaType) {
        JSONObject json = fileJson(info, filePath, md5, null);
        try {
            json.put("duration", duration);
            json.put("mediaType", mediaType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String buildVideoJson(UploadItemInfo info, String filePath, String md5, String audioDuration, String transcode,
                                        long videoDuration, long totalDuration) {
        JSONObject json = fileJson(info, filePath, md5, null);
        try {
            json.put("audioDuration", audioDuration);
            json.put("transcode", transcode);
            json.put("videoDuration", videoDuration);
            json.put("totalDuration", totalDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * info may be null, and then the record holds only md5 and path.
     */
    private static JSONObject fileJson(UploadItemInfo info, String filePath, String md5, String path) {
        JSONObject json = new JSONObject();
        try {
            json.put("md5", md5);
            json.put("path", path != null ? path : filePath);
            if (info != null) {
                json.put("fileName", info.fileName);
                json.put("displayName", info.displayName);
                json.put("width", info.width);
                json.put("height", info.height);
                // With 2048 bytes in data and fileSize 0, the record says 2048; with data null it
                // gives fileSize, as for a video read from disk.
                json.put("fileSize", info.data != null ? info.data.length : info.fileSize);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
