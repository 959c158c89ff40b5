package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * One beauty film of a category as the film list service gives it: its id, where it plays
 * ({@code source}, e.g. "Youtube"), its link, thumbnail and description.
 */
public class BeautyFilm {
    private final long id;
    private final String source;
    private final URI linkUri;
    private final URI thumbnailUri;
    private final String description;

    /**
     * The id is required; a missing or malformed link or thumbnail reads as null.
     */
    public BeautyFilm(JSONObject json) throws JSONException {
        this.id = json.getLong("filmId");
        this.source = json.optString("source", null);
        this.linkUri = parseUri(json.optString("link", null));
        this.thumbnailUri = parseUri(json.optString("thumbnail", null));
        this.description = json.optString("description", "");
    }

    private static URI parseUri(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return URI.create(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public URI getLinkUri() {
        return linkUri;
    }

    public URI getThumbnailUri() {
        return thumbnailUri;
    }

    public String getDescription() {
        return description;
    }

    /** The film as the service's JSON, read back by the JSON constructor. */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("filmId", id).put("source", source)
                    .put("link", linkUri == null ? null : linkUri.toString())
                    .put("thumbnail", thumbnailUri == null ? null : thumbnailUri.toString())
                    .put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
