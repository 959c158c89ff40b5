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
}
