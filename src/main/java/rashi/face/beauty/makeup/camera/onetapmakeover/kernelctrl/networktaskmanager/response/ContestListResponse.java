/*
 * Turns a JSON reply's "contestList" array into Contest2 entries, each of which can become
 * ContentValues for a database row. Each Contest2 keeps its source JSONObject, so the full record
 * can be stored next to the few fields copied out of it. A second constructor wraps an existing
 * list instead of parsing, and both paths fill the same contests list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ContestListResponse extends BaseResponse {
    private final List<Contest2> contests = new ArrayList<>();

    public ContestListResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        final JSONArray array = json.optJSONArray("contestList");
        // A missing or non-array "contestList" gives length 0 and an empty list; a non-object
        // element makes getJSONObject throw JSONException out of the constructor.
        final int length = (array != null ? array.length() : 0);
        for (int i = 0; i < length; ++i) {
            contests.add(new Contest2(array.getJSONObject(i)));
        }
    }

    public ContestListResponse(final List<Contest2> contests) {
        this.contests.addAll(contests);
    }

    public List<Contest2> getContests() {
        return contests;
    }

    public static class Contest2 {
        /**
         * Kept whole so toContentValues can store the complete record under JsonString.
         */
        private final JSONObject json;

        public final String guid;
        public final int contestId;
        public final String imageUrl;
        public final long endDate;

        public Contest2(final JSONObject json) {
            this.json = json;
            // The opt getters do not throw: missing keys give "" for strings and 0 for numbers.
            this.guid = json.optString("guid");
            this.contestId = json.optInt("contestId");
            this.imageUrl = json.optString("imageURL");
            this.endDate = json.optLong("endDate");
        }

        public ContentValues toContentValues() {
            final ContentValues values = new ContentValues();
            values.put("ContestId", contestId);
            values.put("ContestGUID", guid);
            values.put("ContestEndDate", endDate);
            values.put("JsonString", json.toString());
            // The two extra columns are always written as empty strings rather than left out.
            values.put("Ext_1", "");
            values.put("Ext_2", "");

            return values;
        }
    }
}
