/*
 * Reports hair camera actions as "YMK_Hair_Cam" events at "ver" "3". The previous-page Source is a
 * static field shared by all events. It can be set directly, or passed between screens by
 * writeToIntent and restored by readFromIntent. Each Operation adds its own parameters: CAPTURE
 * reads the timer and skin beautify preferences, and BACK uses the static startTime.
 * setFeatureGuids can add per-feature guids to the instance map afterwards.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public class YMKHairCamEvent extends BaseEvent {
    public enum Source {
        LAUNCHER("launcher"),
        DEEP_LINK("deeplink"),
        PREVIEW_PAGE("preview_page"),
        SINGLE_VIEW("single_view"),
        YMK_SHOP("ymk_shop");
        private final String name;

        private Source(String name) {
            this.name = name;
        }

        public void addParams(Map<String, String> params) {
            params.put("previous_page", name);
        }

        /**
         * Looks up the constant whose string equals value, and throws AssertionError when none
         * matches, including for a null value.
         */
        public static Source fromValue(String value) {
            for (Source source : values()) {
                if (source.name.equals(value)) {
                    return source;
                }
            }
            throw new AssertionError();
        }

        /**
         * Acts only when the class-name extra matches this enum, so an Intent not written by
         * writeToIntent leaves the current source unchanged.
         */
        public static void readFromIntent(Intent intent) {
            final String typeName = intent.getStringExtra("SourceClassName");
            if (Objects.equals(Source.class.getName(), typeName)) {
                setSource(fromValue(intent.getStringExtra("Source")));
            }
        }

        public void writeToIntent(Intent intent) {
            intent.putExtra("Source", name);
            intent.putExtra("SourceClassName", Source.class.getName());
        }

    }

    public enum Operation {
        SHOW("show"),
        CAPTURE("capture") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                // Any nonzero timer setting counts as on.
                params.put("timer", onOff(PreferenceHelper.getTimerSetting() != 0));
                params.put("skin_beautify", onOff(PreferenceHelper.isSkinBeautifyEnabled()));
            }
        },
        BACK("back") {
            @Override
            public void addParams(Map<String, String> params) {
                super.addParams(params);
                // startTime is a public static that callers must set to a System.nanoTime reading;
                // the stay time is the difference from that reading.
                params.put("staytime", nanosToMillisString(System.nanoTime() - startTime));
            }
        },
        SETTING("setting"),
        CHANGE_CAMERA("changecamera"),
        HIDE_EFFECTS("hideeffects"),
        SINGLE_VIEW("single_view"),
        DETAIL("details"),
        SKIN_BEAUTIFY("skin_beautify"),
        TIMER("timer"),
        SHINE_INTENSITY("shine_intensity"),
        COLOR_INTENSITY("color_intensity"),
        BUY_NOW("buy_now"),
        ADD_TO_CART("add_to_cart"),
        CART("cart"),;

        private final String name;

        private Operation(String path) {
            this.name = path;
        }

        public void addParams(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public static long startTime;

    /**
     * Instance field initialisers run before the constructor body, so params already exists when
     * the constructor fills it.
     */
    private Map<String, String> params = new HashMap<>();

    public static void setSource(Source source) {
        YMKHairCamEvent.source = source;
    }

    public YMKHairCamEvent(Operation operation) {
        super("YMK_Hair_Cam");
        source.addParams(params);
        operation.addParams(params);
        params.put("ver", "3");
        addCommonParams(params);
    }

    /**
     * Keys are built from the feature's event name, as prefix + "_sku_guid" and prefix +
     * "_item_guid". A null feature adds nothing, and putIfNotEmpty skips empty guids.
     */
    public YMKHairCamEvent setFeatureGuids(YMKFeatures.EventFeature feature, String skuGuid, String itemGuid) {
        if (feature != null) {
            final String prefix = feature.getEventName();
            putIfNotEmpty(prefix + "_sku_guid", skuGuid);
            putIfNotEmpty(prefix + "_item_guid", itemGuid);
        }
        return this;
    }

    private void putIfNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    private static Source source = Source.LAUNCHER;
}
