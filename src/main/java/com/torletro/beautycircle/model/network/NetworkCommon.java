/*
 * Turns paged JSON server responses into typed result holders. Each nested class's constructor
 * parses one JSON string and fills the inherited totalSize and results, plus its own extra fields.
 * On any parsing exception it logs and falls back to an empty results list. When the element type
 * is a PostBase, PageResult and GroupPage build one value map from the "dyTxts" tags and attach it
 * to every post's tags.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.DynamicTextTag;
import com.torletro.beautycircle.model.PostBase;
import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkCommon {
    public static class PageResult<T> {
        public Integer totalSize = null;
        public ArrayList<T> results = null;
        
        public String seq = null;
        public List<DynamicTextTag> dynamicTexts;

        public PageResult() {
        }

        /**
         * A missing or non-array "results" throws, so the catch runs; fields parsed before that
         * point, such as seq, keep their values.
         */
        public PageResult(Class<T> cls, String jsonStr) {
            try {
                final JSONObject obj = new JSONObject(jsonStr);
                totalSize = obj.optInt("totalSize", 0); // default 0					
                seq = obj.optString("seq", null);
                results = Model.<T>listFromJsonArray(cls, obj.getJSONArray("results"));
                dynamicTexts = Model.listFromJsonArray(DynamicTextTag.class, obj.optJSONArray("dyTxts"));
                // The cast below works only because of the isAssignableFrom check. All posts share
                // the same map instance, and posts with null tags are skipped.
                if(PostBase.class.isAssignableFrom(cls) && !CollectionUtils.isEmpty(dynamicTexts)) {
                    Map<String, String> values = DynamicTextTag.buildValueMap(dynamicTexts);
                    if(results != null) {
                        for(T result : results) {
                            PostBase postBase = (PostBase)result;
                            if(postBase != null && postBase.tags != null) {
                                postBase.tags.dynamicTextMap = values;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                // This is reset to 0 even if it was parsed before the failure, so callers see an
                // empty page rather than a count that does not match the results.
                totalSize = 0;
                results = new ArrayList<>();
            }
        }
    }

    public static class ListResult<T extends Model> extends PageResult<T> {

        public ListResult() {
        }

        /**
         * The implicit super() call runs the empty PageResult constructor, so nothing is parsed
         * twice. totalSize is never assigned here and stays null, even on success.
         */
        public ListResult(Class<T> cls, String jsonStr) {
            try {
                final JSONObject obj = new JSONObject(jsonStr);
                results = Model.<T>modelListFromJsonArray(cls, obj.getJSONArray("results"));
            } catch (Exception e) {
                Log.e(e);
                results = new ArrayList<>();
            }
        }
    }

    public static class TimedResult<T extends Model> extends PageResult<T> {
        public Date currentTime = null;

        /**
         * The empty superclass constructor also runs here, leaving seq and dynamicTexts null.
         */
        public TimedResult(Class<T> cls, String jsonStr) {
            try {
                final JSONObject obj = new JSONObject(jsonStr);
                totalSize = obj.optInt("totalSize", 0); // default 0
                long ts = obj.optLong("currentTime", 0);
                // A missing or zero "currentTime" leaves currentTime null instead of the epoch.
                if (ts != 0) currentTime = new Date(ts);
                final JSONArray resultsArr = obj.getJSONArray("results");
                Log.v("Success on getting result; totalSize: ", totalSize);
                results = Model.<T>listFromJsonArray(cls, resultsArr);
            } catch (Exception e) {
                Log.e(e);
                totalSize = 0;
                results = new ArrayList<>();
            }
        }
    }

    public static class GroupPage<T extends Model> extends PageResult<T> {
        public String groupId = null;
        public Long nextCursor = null;
        public String pageSeq = null;

        public String lSrc = null;
        public String evtTitle = null;
        public EvtMeta evtMeta = null;
        /**
         * Tags are stored here, not in the inherited dynamicTexts, which stays null for group
         * pages.
         */
        public List<DynamicTextTag> dynamicTextTags;

        public GroupPage(Class<T> cls, String jsonStr) {
            try {
                final JSONObject obj = new JSONObject(jsonStr);
                totalSize = obj.optInt("totalSize", 0); // default 0
                // If the server omits "groupId", the field holds the NOT_DEFINED marker instead of
                // null.
                groupId = obj.optString("groupId", "NOT_DEFINED");
                // An absent "next" gives 0, not null, so callers must treat 0 as the end of
                // paging.
                nextCursor = obj.optLong("next", 0);
                pageSeq = obj.optString("seq", null);

                lSrc = obj.optString("lSrc", null);
                evtTitle = obj.optString("evtTitle", null);
                evtMeta = Model.<EvtMeta>fromJson(EvtMeta.class, obj.optString("evtMeta"));
                dynamicTextTags = Model.listFromJsonArray(DynamicTextTag.class, obj.optJSONArray("dyTxts"));

                // results
                final JSONArray resultsArr = obj.getJSONArray("results");
                Log.v("Success on getting result; totalSize: ", totalSize);
                results = Model.<T>listFromJsonArray(cls, resultsArr);
                // This is the same post tagging as in PageResult, driven by this class's own tag
                // list.
                if(PostBase.class.isAssignableFrom(cls) && !CollectionUtils.isEmpty(dynamicTextTags)) {
                    Map<String, String> values = DynamicTextTag.buildValueMap(dynamicTextTags);
                    if(results != null) {
                        for(T result : results) {
                            PostBase postBase = (PostBase)result;
                            if(postBase != null && postBase.tags != null) {
                                postBase.tags.dynamicTextMap = values;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                totalSize = 0;
                results = new ArrayList<>();
            }
        }
    }

    /**
     * Holds the value parsed from the group page's "evtMeta" field; only bgColor is read from it.
     */
    public static class EvtMeta extends Model implements Model.SerializedAsString {
        public String bgColor;
    }
}
