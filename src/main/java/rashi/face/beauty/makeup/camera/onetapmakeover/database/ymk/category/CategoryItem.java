package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.LookPreviewInfo;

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
    /** Where the banner's cover (x, y, w, h) and its name (textX, textY, textW, textH) go on the category page. */
    private final LookPreviewInfo.FloatRect coverRect;
    private final LookPreviewInfo.FloatRect textRect;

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
        this.coverRect = rect(json, "x", "y", "w", "h");
        this.textRect = rect(json, "textX", "textY", "textW", "textH");
    }

    private static LookPreviewInfo.FloatRect rect(JSONObject json, String x, String y, String w, String h) {
        float left = (float) json.optDouble(x, 0);
        float top = (float) json.optDouble(y, 0);
        return new LookPreviewInfo.FloatRect(left, top, left + (float) json.optDouble(w, 0), top + (float) json.optDouble(h, 0));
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

    public LookPreviewInfo.FloatRect getCoverRect() {
        return coverRect;
    }

    public LookPreviewInfo.FloatRect getTextRect() {
        return textRect;
    }

    /** The item as the service's JSON, read back by the JSON constructor. */
    public JSONObject toJson() {
        try {
            return new JSONObject().put("categoryId", id).put("name", name).put("longName", title)
                    .put("description", description).put("coverImgURL", coverUri == null ? "" : coverUri.toString())
                    .put("url", url)
                    .put("x", coverRect.left).put("y", coverRect.top).put("w", coverRect.right - coverRect.left).put("h", coverRect.bottom - coverRect.top)
                    .put("textX", textRect.left).put("textY", textRect.top).put("textW", textRect.right - textRect.left).put("textH", textRect.bottom - textRect.top);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
