package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.notice;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One notice of the notice list service: its id, date, the feature it announces with its
 * description, and the action (name and URL) it offers.
 */
public class Notice {
    private final long id;
    private final Date date;
    private final String feature;
    private final String featureDescription;
    private final String actionName;
    private final String actionUrl;

    /**
     * The id is required; the date is the "publishDate" time in milliseconds (0 when missing).
     */
    public Notice(JSONObject json) throws JSONException {
        this.id = json.getLong("noticeId");
        this.date = new Date(json.optLong("publishDate", 0L));
        this.feature = json.optString("feature", "");
        this.featureDescription = json.optString("featureDescription", "");
        this.actionName = json.optString("actionName", "");
        this.actionUrl = json.optString("actionUrl", "");
    }

    public long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getFeature() {
        return feature;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
