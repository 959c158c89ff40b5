package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One makeup category of the category service: its id, name and version. A category whose version
 * changed since the stored copy is marked updated.
 */
public class MakeupCategory {
    private final long id;
    private final String name;
    private final long version;
    private boolean updated;

    /**
     * The id is required; the name reads as "" and the version as 0 when missing.
     */
    public MakeupCategory(JSONObject json) throws JSONException {
        this.id = json.getLong("categoryId");
        this.name = json.optString("name", "");
        this.version = json.optLong("version", 0L);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        return version;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

    /** The category as the service's JSON, read back by the JSON constructor. */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("categoryId", id).put("name", name).put("version", version);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
