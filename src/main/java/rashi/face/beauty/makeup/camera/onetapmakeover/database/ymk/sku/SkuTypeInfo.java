/*
 * Parses one type entry from JSON, where both "type" and "lastModified" are required; lastModified
 * is read as a string and then converted to a long.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuTypeInfo {
    private long lastModified;
    private String type;

    public SkuTypeInfo(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        // Text that is not a valid long makes parseLong throw NumberFormatException.
        this.lastModified = Long.parseLong(json.getString("lastModified"));
    }

    public String getType() {
        return type;
    }

    public long getLastModified() {
        return lastModified;
    }
}
