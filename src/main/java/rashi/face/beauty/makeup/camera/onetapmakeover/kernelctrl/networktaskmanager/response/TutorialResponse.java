package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The how-to (tutorial) post of each look: the server's {@code "results"} object maps a look's
 * name to a record with the post's {@code "url"}. Names are kept in lower case, as looks are
 * looked up by their lower-cased style name.
 */
public class TutorialResponse extends BaseResponse {

    /** Where a look's tutorial is. */
    public static final class DownloadRecord {
        public final String url;

        public DownloadRecord(String url) {
            this.url = url;
        }
    }

    private final Map<String, DownloadRecord> records;

    public TutorialResponse(String response) throws IOException, JSONException {
        super(response);
        records = recordMapFromJson(json.optJSONObject("results"));
    }

    /**
     * The records of a name-to-record object; null or an entry without a URL gives no record.
     */
    public static Map<String, DownloadRecord> recordMapFromJson(JSONObject json) {
        if (json == null) {
            return Collections.emptyMap();
        }
        Map<String, DownloadRecord> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject record = json.optJSONObject(name);
            String url = record != null ? record.optString("url", "") : "";
            if (!url.isEmpty()) {
                map.put(name.toLowerCase(Locale.US), new DownloadRecord(url));
            }
        }
        return map;
    }

    public static Map<String, DownloadRecord> toRecordMap(TutorialResponse response) {
        return response.records;
    }
}
