/*
 * Holds one picked picture and turns it into a JSON string and back, so it can be stored and
 * rebuilt later. The JSON constructor reads the same keys that toJson writes. Setters change the
 * id and name after creation. The external flag can be set but is neither read back nor saved.
 */
package com.torletro.you.pages.photoimport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture picked to be sent or uploaded: its file and, once it belongs to a message, that
 * message's id.
 */
public class ImageItem {
    private String messageId;
    private long imageId;
    private String thumbnailPath;
    private String imagePath;
    private String name;
    private int orientation;
    /**
     * Set to -1 when the JSON it was built from has no "fileSize".
     */
    private long fileSize;
    private String mimeType;
    /** Whether the picture came from outside the app (shared to it); not saved. */
    private boolean external;

    public ImageItem(String messageId, long imageId, String thumbnailPath, String imagePath, String name,
                     int orientation, long fileSize, String mimeType) {
        this.messageId = messageId;
        this.imageId = imageId;
        this.thumbnailPath = thumbnailPath;
        this.imagePath = imagePath;
        this.name = name;
        this.orientation = orientation;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
    }

    /**
     * Only "imageId" and "imagePath" are required, because getLong and getString throw
     * JSONException when the key is missing. A missing text key becomes "", a missing orientation
     * becomes 0, and a missing size becomes -1.
     */
    public ImageItem(JSONObject json) throws JSONException {
        this(json.optString("messageId"), json.getLong("imageId"), json.optString("thumbnailPath"),
                json.getString("imagePath"), json.optString("name"), json.optInt("orientation"),
                json.optLong("fileSize", -1), json.optString("mimeType"));
    }

    /**
     * A field that is null is left out of the output, because org.json drops a key put with null.
     * A missing imagePath makes the JSON constructor throw when the string is read back.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("messageId", messageId);
            json.put("imageId", imageId);
            json.put("thumbnailPath", thumbnailPath);
            json.put("imagePath", imagePath);
            json.put("name", name);
            json.put("orientation", orientation);
            json.put("fileSize", fileSize);
            json.put("mimeType", mimeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getMessageId() {
        return messageId;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public String getPath() {
        return imagePath;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
