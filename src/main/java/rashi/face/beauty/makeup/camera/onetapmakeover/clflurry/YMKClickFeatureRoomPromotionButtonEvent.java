/*
 * Builds the click event from a Builder. The constructor starts from buildVersionMap, copies the
 * builder's keys over it, adds the static page when one is set, and passes the whole map to
 * addParams. After build, setFeature can still add FeatureName, and toJson turns the event's
 * params into JSON with Gson. The builder keeps the browser status both as a param and as a field,
 * so callers can read it back.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.common.json.JsonUtils;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_Click_FeatureRoom_Promotion_Button": a product's purchase, free sample, more info or
 * review button was clicked. When the button opens a browser tab, the same builder reports the
 * tab's loading and loaded states. The page is static: it holds for every event built afterwards.
 */
public final class YMKClickFeatureRoomPromotionButtonEvent extends BaseEvent {

    public enum Page {
        LIVE_CAM("livecam");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        CHROMETAB("chrometab");

        private final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        LOADING("loading"),
        LOADED("loaded");

        private final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    /**
     * Volatile, so a page set by setPage on one thread is seen by constructors running on another.
     * While it is null, no "page" param is added.
     */
    @Nullable
    private static volatile Page page;

    public static void setPage(@Nullable Page page) {
        YMKClickFeatureRoomPromotionButtonEvent.page = page;
    }

    private YMKClickFeatureRoomPromotionButtonEvent(Builder builder) {
        super("YMK_Click_FeatureRoom_Promotion_Button", "2");
        Map<String, String> params = buildVersionMap();
        // The builder's entries are copied after the version map, so a builder key with the same
        // name replaces it. The page is put last and so replaces any earlier "page" key.
        params.putAll(builder.params);
        if (page != null) {
            params.put("page", page.name);
        }
        addParams(params);
    }

    /**
     * Writes into the built event's params, so it can be called after build(). A null feature
     * leaves the params unchanged, and the same event is returned for chaining.
     */
    public YMKClickFeatureRoomPromotionButtonEvent setFeature(@Nullable YMKFeatures.EventFeature feature) {
        if (feature != null) {
            params.put("FeatureName", feature.getFeatureName());
        }
        return this;
    }

    /**
     * The event's params as a JSON object, to hand the click on to the page it opens.
     */
    public String toJson() {
        return JsonUtils.GSON.toJson(params);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();
        /**
         * Kept beside the "browser_status" param so getBrowserStatus can return the enum. It stays
         * null until setBrowserStatus is called.
         */
        @Nullable
        private BrowserStatus browserStatus;

        public Builder(@Nullable String skuGuid, @Nullable String itemGuid, @NonNull String button) {
            putIfPresent("sku_guid", skuGuid);
            putIfPresent("item_guid", itemGuid);
            params.put("button", button);
        }

        /**
         * Null values are skipped, so a missing guid leaves its key out of the event instead of
         * mapping it to null.
         */
        private void putIfPresent(String key, @Nullable String value) {
            if (value != null) {
                params.put(key, value);
            }
        }

        public Builder setHasUrl(boolean hasUrl) {
            params.put("has_url", yesNo(hasUrl));
            return this;
        }

        public Builder setEventFeature(@Nullable YMKFeatures.EventFeature feature) {
            if (feature != null) {
                params.put("FeatureName", feature.getFeatureName());
            }
            return this;
        }

        public Builder setBrowserType(@NonNull BrowserType browserType) {
            params.put("browser_type", browserType.name);
            return this;
        }

        public Builder setBrowserStatus(@NonNull BrowserStatus browserStatus) {
            this.browserStatus = browserStatus;
            params.put("browser_status", browserStatus.name);
            return this;
        }

        @Nullable
        public BrowserStatus getBrowserStatus() {
            return browserStatus;
        }

        /**
         * The constructor copies the builder's entries, so builder calls made after build() don't
         * change an event that is already built.
         */
        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(this);
        }
    }
}
