package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * One downloadable template (a filter, frame or collage) of a template list: its id and guid,
 * its type, the address of its zip and the zip's size. The JSON it was read from is kept, so that
 * a cache can store the item and read it back.
 */
public class TemplateItem {
    private final JSONObject json;
    private final String id;
    private final String guid;
    private final String type;
    private final URI downloadUri;
    private final long fileSize;

    /**
     * The id, guid and download URL are required; a malformed URL throws.
     */
    public TemplateItem(JSONObject json) throws JSONException {
        this.json = json;
        this.id = json.getString("id");
        this.guid = json.getString("guid");
        this.type = json.optString("type", "");
        try {
            this.downloadUri = new URI(json.getString("downloadUrl").trim());
        } catch (java.net.URISyntaxException e) {
            throw new JSONException("downloadUrl: " + e.getMessage());
        }
        this.fileSize = json.optLong("fileSize", 0L);
    }

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public URI getDownloadUri() {
        return downloadUri;
    }

    public long getFileSize() {
        return fileSize;
    }

    public JSONObject toJson() {
        return json;
    }
}
