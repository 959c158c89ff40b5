package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * One beauty tip category of the category list service: its id, name, title, description, cover
 * image and the page it links to.
 */
public class CategoryItem {
    private final long id;
    private final String name;
    private final String title;
    private final String description;
    private final URI coverUri;
    private final String url;

    /**
     * The id is required; a missing or malformed cover reads as null.
     */
    public CategoryItem(JSONObject json) throws JSONException {
        this.id = json.getLong("categoryId");
        this.name = json.optString("name", "");
        this.title = json.optString("longName", "");
        this.description = json.optString("description", "");
        String cover = json.optString("coverImgURL", "");
        URI parsed;
        try {
            parsed = cover.isEmpty() ? null : URI.create(cover.trim());
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        this.coverUri = parsed;
        this.url = json.optString("url", "");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public URI getCoverUri() {
        return coverUri;
    }

    public String getUrl() {
        return url;
    }

    /** The item as the service's JSON, read back by the JSON constructor. */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("categoryId", id).put("name", name).put("longName", title)
                    .put("description", description).put("coverImgURL", coverUri == null ? "" : coverUri.toString())
                    .put("url", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
