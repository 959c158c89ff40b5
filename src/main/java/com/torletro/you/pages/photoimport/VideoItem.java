/*
 * Holds one picked video and turns it into a JSON string and back with matching keys. Length is
 * kept in milliseconds. The width and height come from whoever builds the item. The file size is
 * not stored and is read from disk on each call. The cache path is set separately and is not part
 * of the JSON.
 */
package com.torletro.you.pages.photoimport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A video picked to be sent: its file, cover picture, length in milliseconds and size.
 */
public class VideoItem {
    private String messageId;
    private long videoId;
    private String videoPath;
    private String thumbnailPath;
    private String displayName;
    /**
     * Milliseconds; 0 or less means the length is unknown (see hasDurationInfo).
     */
    private long duration;
    private boolean transcoded;
    private int width;
    private int height;
    /** The copy of the video the app keeps (the importer's cache file, or a default one); not saved. */
    private String cachePath;

    public VideoItem(String messageId, long videoId, String videoPath, String thumbnailPath, String displayName,
                     long duration, boolean transcoded, int width, int height) {
        this.messageId = messageId;
        this.videoId = videoId;
        this.videoPath = videoPath;
        this.thumbnailPath = thumbnailPath;
        this.displayName = displayName;
        this.duration = duration;
        this.transcoded = transcoded;
        this.width = width;
        this.height = height;
    }

    /**
     * Only "videoId" and "videoPath" are required, since getLong and getString throw when they are
     * missing. A missing duration becomes 0, so hasDurationInfo then reports false. A missing
     * "transcoded" becomes false and a missing size becomes 0 by 0.
     */
    public VideoItem(JSONObject json) throws JSONException {
        this(json.optString("messageId"), json.getLong("videoId"), json.getString("videoPath"),
                json.optString("thumbnailPath"), json.optString("displayName"), json.optLong("duration"),
                json.optBoolean("transcoded"), json.optInt("width"), json.optInt("height"));
    }

    /**
     * cachePath is not written, so a rebuilt item has none until setCachePath is called again.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("messageId", messageId);
            json.put("videoId", videoId);
            json.put("videoPath", videoPath);
            json.put("thumbnailPath", thumbnailPath);
            json.put("displayName", displayName);
            json.put("duration", duration);
            json.put("transcoded", transcoded);
            json.put("width", width);
            json.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public long getVideoId() {
        return videoId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * A video built from JSON without "duration" has 0 here and reports false.
     */
    public boolean hasDurationInfo() {
        return duration > 0;
    }

    /**
     * getDuration, getDurationMs and getTotalDuration all return the same field.
     */
    public long getDurationMs() {
        return duration;
    }

    public long getTotalDuration() {
        return duration;
    }

    public boolean isTranscoded() {
        return transcoded;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Reads the file's current length on every call and gives 0 when the file does not exist, so
     * the value can change after the item is made.
     */
    public long getFileSize() {
        return new File(videoPath).length();
    }
}
