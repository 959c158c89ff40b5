package com.torletro.you.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A picture, voice or video that the server holds for a chat album, with its small and original
 * files: where the server has them and where they are on this device.
 */
public class MediaRecord {

    public static class MediaInfo {
        public String url;
        public String downloadUrl;
        public String localPath;

        MediaInfo(JSONObject json) {
            if (json != null) {
                url = json.optString("url", null);
                downloadUrl = json.optString("downloadUrl", null);
                localPath = json.optString("localPath", null);
            }
        }

        JSONObject toJsonObject() throws JSONException {
            return new JSONObject().put("url", url).put("downloadUrl", downloadUrl).put("localPath", localPath);
        }
    }

    private long mediaId;
    private String albumId;
    private String mediaType;
    private int width;
    private int height;
    private Date createTime;
    private MediaInfo thumbnail;
    private MediaInfo original;

    /**
     * Reads a record as toJson writes it, which is also how the server describes a stored media.
     */
    public MediaRecord(JSONObject json) throws JSONException {
        mediaId = json.getLong("mediaId");
        albumId = json.optString("albumId", null);
        mediaType = json.optString("mediaType", null);
        width = json.optInt("width");
        height = json.optInt("height");
        createTime = new Date(json.optLong("createTime", System.currentTimeMillis()));
        thumbnail = json.has("thumbnail") ? new MediaInfo(json.getJSONObject("thumbnail")) : null;
        original = json.has("original") ? new MediaInfo(json.getJSONObject("original")) : null;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mediaId", mediaId);
            json.put("albumId", albumId);
            json.put("mediaType", mediaType);
            json.put("width", width);
            json.put("height", height);
            json.put("createTime", createTime.getTime());
            if (thumbnail != null) {
                json.put("thumbnail", thumbnail.toJsonObject());
            }
            if (original != null) {
                json.put("original", original.toJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The record of the server's copy of this media (newMediaId) in another album: the same
     * files and size. includeDetails asks the server to copy the media's notes too, which this
     * record does not hold.
     */
    public MediaRecord copy(String albumId, long newMediaId, boolean includeDetails) throws JSONException {
        MediaRecord copy = new MediaRecord(new JSONObject(toJson()));
        copy.mediaId = newMediaId;
        copy.albumId = albumId;
        return copy;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public MediaInfo getThumbnail() {
        return thumbnail;
    }

    public MediaInfo getOriginal() {
        return original;
    }
}
