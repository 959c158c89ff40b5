/*
 * Parses one JSON ad-unit payload into an object tree. The constructor reads the required "adUnit"
 * object into AdUnit and walks the required "adUnitItems" array, building one AdUnitItem per
 * element, and each item may build an AdUnitItemWeekStartPage. Only those two top-level keys are
 * mandatory. A bad element is logged and skipped, and fields read with opt* fall back to the
 * org.json defaults ("", 0 or false) when their key is absent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.records;

import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.JsonUtils;

public final class AdUnitContent
{

    private final AdUnit adUnit;
    private final List<AdUnitItem> adUnitItems;

    /**
     * Throws JSONException if "adUnit" or "adUnitItems" is missing or has the wrong type, so no
     * instance exists without both parts.
     */
    public AdUnitContent(final JSONObject jsonObj) throws JSONException {
        this.adUnit = new AdUnit(jsonObj.getJSONObject("adUnit"));
        // Items are appended in array order, so the list keeps the payload's order minus any
        // skipped elements.
        this.adUnitItems = new LinkedList<>();
        JSONArray adUnitItemsJSONArray = jsonObj.getJSONArray("adUnitItems");
        for (int i = 0; i < adUnitItemsJSONArray.length(); i++) {
            // The per-element try keeps one malformed entry from losing the rest: for an array
            // [obj, 5, obj], getJSONObject(1) throws, the whole payload is logged, and the list
            // ends with two items.
            try {
                JSONObject adUnitItemJSONObject = adUnitItemsJSONArray.getJSONObject(i);
                AdUnitItem adUnitItem = new AdUnitItem(adUnitItemJSONObject);
                this.adUnitItems.add(adUnitItem);
            } catch (final JSONException e) {
                Log.wtf("AdUnitContent", "jsonObj=" + jsonObj, e);
            }
        }
    }//end ctor

    /**
     * Returns the stored list itself, not a copy, so a caller's changes are seen by every other
     * holder of this instance.
     */
    public List<AdUnitItem> getAdUnitItems() {
        return adUnitItems;
    }//end func

    public static final class AdUnitItem
    {
        private final String adUnitItemID;
        private final String title;
        private final String description;
        private final String type;
        private final String actionURL;
        private final String tag;
        private final String adImageURL;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final String dfpAdUnitID;
        private final String adSource;
        private final AdUnitItemWeekStartPage weekStartPage;
        private final int order;
        private final int weight;
        private final int displayLimitation;
        private final boolean queen;
        private final long endDate;
        private final long lastModified;

        /**
         * Fields read with optString, optInt, optLong and optBoolean become "", 0, 0L or false
         * when their key is missing.
         */
        public AdUnitItem(final JSONObject jsonObj) {
            this.adUnitItemID = jsonObj.optString("adUnitItemID");
            this.weight = JsonUtils.getInt(jsonObj, "weight");
            this.endDate = JsonUtils.getLong(jsonObj, "endDate");
            this.order = jsonObj.optInt("order");
            // The JSON key is "DFPAdUnitID", in a different case from the field, and org.json key
            // lookups are case-sensitive.
            this.dfpAdUnitID = jsonObj.optString("DFPAdUnitID");
            this.title = jsonObj.optString("title");
            this.description = jsonObj.optString("description");
            this.type = jsonObj.optString("type");
            this.adImageURL = jsonObj.optString("adImageURL");

            // The page is optional: if "weekStarPage" is absent or not an object, or if the page
            // constructor throws anything at all, the field stays null, so readers must null-check
            // it.
            AdUnitItemWeekStartPage weekStartPage = null;
            try {
                weekStartPage = new AdUnitItemWeekStartPage(jsonObj.getJSONObject("weekStarPage"));
            } catch (final Throwable ignored) {
            }
            this.weekStartPage = weekStartPage;

            this.lastModified = jsonObj.optLong("lastModified");
            this.actionURL = jsonObj.optString("actionURL");
            this.queen = jsonObj.optBoolean("queen");
            this.displayLimitation = jsonObj.optInt("displayLimitation");
            this.tag = jsonObj.optString("tag");
            this.minAppVersion = jsonObj.optString("minAppVersion");
            this.maxAppVersion = jsonObj.optString("maxAppVersion");
            this.adSource = jsonObj.optString("adSource");
        }

        public String getAdSource() {
            return adSource;
        }

        public static class AdUnitItemWeekStartPage
        {
            /**
             * Starts empty and is filled by the constructor, so a failed parse still leaves an
             * empty, usable list.
             */
            private final List<String> lookGuids = new LinkedList<>();
            private final String buttonText;

            public AdUnitItemWeekStartPage(final JSONObject jsonObj) {
                // If "lookGUID" is missing or not an array, the error is logged and the list stays
                // empty; an element that getString rejects ends the loop but keeps the GUIDs read
                // before it, and buttonText is read in either case.
                try {
                    JSONArray lookGUIDJSONArray = jsonObj.getJSONArray("lookGUID");
                    for (int i = 0; i < lookGUIDJSONArray.length(); i++)
                        this.lookGuids.add(lookGUIDJSONArray.getString(i));
                } catch (final JSONException e) {
                    Log.e("AdUnitItem", "WeekStartPage", e);
                }
                this.buttonText = jsonObj.optString("buttonText");
            }//end ctor
        }//end class
    }//end class

    public static class AdUnit
    {
        private final String adUnitID;
        private final String adUnitVersion;
        private final int rotationPeriod;
        private final int maxDisplayCount;

        /**
         * The optString and optInt fields default to "" and 0 when missing; rotationPeriod goes
         * through JsonUtils.getInt instead.
         */
        public AdUnit(final JSONObject jsonObj) {
            this.adUnitID = jsonObj.optString("adUnitID");
            this.rotationPeriod = JsonUtils.getInt(jsonObj, "rotationPeriod");
            this.adUnitVersion = jsonObj.optString("adUnitVersion");
            this.maxDisplayCount = jsonObj.optInt("maxDisplayCount");
        }//end ctor
    }//end class

}//end class
