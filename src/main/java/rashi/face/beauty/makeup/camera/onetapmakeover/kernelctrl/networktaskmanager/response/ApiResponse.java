package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.Category;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MKCategoryV2Status;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuTypeInfo;

/**
 * The content server's status answer: when each kind of content (beauty tip categories and films,
 * suggestions, extras, makeup items and categories, announcements, SKUs of each type) last
 * changed, and the keys the SKU requests use. The app compares these times with its caches to
 * know what to fetch again.
 *
 * <p>A part that the answer lacks or that cannot be read is null (objects) or 0 (times); the
 * status itself is required.
 */
public class ApiResponse extends BaseResponse {
    private static final String TAG = "ApiResponse";

    private final long lastModified;
    private final long suggestionLastModified;
    private final long extraLastModified;
    private final long categoryLastModified;
    private final long shortKey;
    private final long timestamp;
    private final Collection<Category> categories;
    private final MkStatus mkStatus;
    private final MKCategoryV2Status categoryStatus;
    private final Timestamp announcementStatus;
    private final JSONArray skuStatusArray;
    private final List<SkuTypeInfo> skuTypeInfos;

    public ApiResponse(String response) throws IOException, JSONException {
        super(response);
        lastModified = json.optLong("lastModified");
        suggestionLastModified = json.optLong("suggestionLastModified");
        extraLastModified = json.optLong("extraLastModified");
        categoryLastModified = json.optLong("categoryLastModified");
        shortKey = json.optLong("shortKey");
        timestamp = json.optLong("timestamp");
        categories = parseCategories(json.optJSONArray("categories"));

        MkStatus mk = null;
        JSONObject mkJson = json.optJSONObject("mk_status");
        if (mkJson != null) {
            try {
                mk = new MkStatus(mkJson);
            } catch (JSONException e) {
                Log.w(TAG, "mk_status", e);
            }
        }
        mkStatus = mk;

        MKCategoryV2Status category = null;
        JSONObject categoryJson = json.optJSONObject("mk_category_status");
        if (categoryJson != null) {
            try {
                category = new MKCategoryV2Status(categoryJson);
            } catch (Exception e) {
                Log.w(TAG, "mk_category_status", e);
            }
        }
        categoryStatus = category;

        JSONObject announcement = json.optJSONObject("announcement");
        announcementStatus = announcement != null ? new Timestamp(announcement) : null;

        skuStatusArray = json.optJSONArray("skuStatus");
        List<SkuTypeInfo> infos = null;
        if (skuStatusArray != null) {
            try {
                infos = fromJsonArray(skuStatusArray);
            } catch (Exception e) {
                Log.w(TAG, "skuStatus", e);
            }
        }
        skuTypeInfos = infos;
    }

    private static Collection<Category> parseCategories(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<Category> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                result.add(new Category(array.getJSONObject(i)));
            } catch (Exception e) {
                Log.w(TAG, "category " + i, e);
            }
        }
        return result;
    }

    /** The SKU status of each SKU type; an entry that cannot be read throws. */
    public static List<SkuTypeInfo> fromJsonArray(JSONArray array) throws JSONException {
        List<SkuTypeInfo> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(new SkuTypeInfo(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(result);
    }

    /** When the brand's SKUs last changed. */
    public long getLastModified() {
        return lastModified;
    }

    public long getSuggestionLastModified() {
        return suggestionLastModified;
    }

    public long getExtraLastModified() {
        return extraLastModified;
    }

    /** When the beauty tip category list last changed. */
    public long getCategoryLastModified() {
        return categoryLastModified;
    }

    /** The key of the brand order request. */
    public long getShortKey() {
        return shortKey;
    }

    /** The server's time of the answer. */
    public long getTimestamp() {
        return timestamp;
    }

    /** The beauty tip categories with their badge times. */
    public Collection<Category> getCategories() {
        return categories;
    }

    public Collection<Category> getCategoryList() {
        return categories;
    }

    public MkStatus getMkStatus() {
        return mkStatus;
    }

    /** The makeup category tree's status. */
    public MKCategoryV2Status getMKCategoryV2Status() {
        return categoryStatus;
    }

    public MKCategoryV2Status getCategoryStatus() {
        return categoryStatus;
    }

    public Timestamp getAnnouncementStatus() {
        return announcementStatus;
    }

    public JSONArray getSkuStatusArray() {
        return skuStatusArray;
    }

    public List<SkuTypeInfo> getSkuTypeInfos() {
        return skuTypeInfos;
    }

    /** The makeup items' status: when they last changed and the tree's version. */
    public static final class MkStatus {
        private final JSONObject json;
        private final long lastModified;
        private final long version;

        public MkStatus(JSONObject json) throws JSONException {
            this.json = json;
            this.lastModified = json.getLong("lastModified");
            this.version = json.optLong("version");
        }

        public long getLastModified() {
            return lastModified;
        }

        public long getVersion() {
            return version;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    /** When one kind of content last changed (0 when the answer does not say). */
    public static final class Timestamp {
        private final long lastModified;

        Timestamp(JSONObject json) {
            this.lastModified = json.optLong("lastModified");
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
