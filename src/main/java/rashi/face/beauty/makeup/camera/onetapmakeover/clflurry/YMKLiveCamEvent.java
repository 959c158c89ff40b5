/*
 * Builds and sends YMK_LiveCam analytics events for the live makeup camera screen. Callers first
 * set screen-wide context through the static setters: entry source, selected feature, button link
 * and route, recording data and the user-created flag. They then construct an event from an
 * operation, a mode and a tab category. The constructor has the current Source and the Operation
 * constant write their keys, adds mode-dependent and category keys, and passes the map to
 * addCommonParams. Operation constants read the shared static fields and EventHelper during
 * construction, so the setters must run before the event is built, and the chained instance
 * methods add optional keys afterwards.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LastLocationHolder;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

public class YMKLiveCamEvent extends BaseEvent {

    /**
     * Start of the current camera session in System.nanoTime units. CAPTURE and BACK report
     * staytime as the difference from this value, so it must be set when the session starts;
     * otherwise the duration is measured from 0 rather than from the session.
     */
    public static long startTimeNanos;
    /**
     * Entry point shared by every event built afterwards. It stays LAUNCHER until setSource or
     * Source.restoreFrom replaces it.
     */
    private static Source source = Source.LAUNCHER;
    /**
     * Feature name that FEATURE_CLICK and FEATURE_SLIP report under feature, read when the event
     * is constructed.
     */
    private static String feature = "Original";
    /**
     * Reported as btn_link by SHOP_LOOK_PRODUCT_BUTTON and HOT_SALE.
     */
    private static String buttonLink = "";
    /**
     * HOT_SALE sends hotsale_type only after setHotSaleType has stored a non-empty value.
     */
    private static String hotSaleType = "";
    /**
     * Reported as btn_route by SHOP_LOOK_PRODUCT_BUTTON and PRODUCT_BUTTON_SHOW; it defaults to A,
     * which is sent as route_a.
     */
    private static ButtonRoute buttonRoute = ButtonRoute.A;
    /**
     * CAPTURE sends changeFeature as change_feature yes/no, and userCreated makes resolveLook
     * report user_create; featureOn is only stored here and read back through isFeatureOn.
     */
    private static boolean changeFeature;
    private static boolean userCreated;
    private static boolean featureOn;

    /**
     * Sent as recordtime only on VIDEO_RECORDING SAVE events and only when it is positive; the
     * value is sent in whatever unit setRecordTime received.
     */
    private static long recordTime;
    /**
     * Has no default. A VIDEO_RECORDING SAVE or CANCEL event reads its name, so setRecordingType
     * must be called before such an event is built.
     */
    private static RecordingType recordingType;

    /**
     * Keys for this event, filled by the constructor and by the chained setters below.
     */
    private Map<String, String> eventParams = new HashMap<>();

    /**
     * Fills the map in a fixed order: source, operation with any keys its constant adds, recording
     * keys, mode, category, ver=32, then addCommonParams. For example, SAVE in VIDEO_RECORDING
     * with recordTime 12 yields operation=save, recordtime=12, recording_type and
     * mode=video_recording.
     */
    public YMKLiveCamEvent(final Operation op, final Mode mode, final LiveCategoryCtrl.TabCategory category) {
        super("YMK_LiveCam");

        source.addTo(eventParams);
        op.addTo(eventParams);

        // All three conditions must hold, so a cancelled recording or a time of 0 or less leaves
        // recordtime out.
        if (mode == Mode.VIDEO_RECORDING && op == Operation.SAVE && recordTime > 0) {
            eventParams.put("recordtime", String.valueOf(recordTime));
        }

        // Unlike recordtime, recording_type is sent for both saved and cancelled recordings.
        if (mode == Mode.VIDEO_RECORDING && (op == Operation.SAVE || op == Operation.CANCEL)) {
            eventParams.put("recording_type", recordingType.getName());
        }

        // NONE is filtered out, so events without a mode carry no mode key.
        if (mode != Mode.NONE) {
            eventParams.put("mode", mode.getName());
        }

        // A NONE category likewise leaves the category key out.
        if (category != LiveCategoryCtrl.TabCategory.NONE) {
            eventParams.put("category", category.getEventName());
        }

        eventParams.put("ver", "32");
        addCommonParams(eventParams);
    }

    /**
     * Reports the video icon experiment state as videoicon_show, formatted by yesNo.
     */
    public YMKLiveCamEvent setVideoIconShow(final boolean isExperimentOn) {
        params.put("videoicon_show", yesNo(isExperimentOn));
        return this;
    }

    /**
     * The timer value is sent as a decimal string, for example 3 becomes "3".
     */
    public YMKLiveCamEvent setTimer(final int timer) {
        params.put("timer", Integer.toString(timer));
        return this;
    }

    /**
     * When the experiment is on, capture_btn is small_btn; when it is off, capture_btn is
     * main_btn.
     */
    public YMKLiveCamEvent setCaptureButton(final boolean isExperimentOn) {
        params.put("capture_btn", (isExperimentOn ? CaptureButton.SMALL : CaptureButton.MAIN).getName());
        return this;
    }

    public YMKLiveCamEvent setUseCompare(final boolean useCompare) {
        params.put("use_compare", yesNo(useCompare));
        return this;
    }

    /**
     * Prefixes both keys with the feature's event name; an event name of blush gives
     * blush_sku_guid and blush_item_guid. A null feature adds nothing, and each GUID is skipped
     * when it is null or empty.
     */
    public YMKLiveCamEvent addFeatureGuids (final YMKFeatures.EventFeature feature, final String skuGuid, final String itemGuid) {
        if (feature != null) {
            final String base = feature.getEventName();
            putIfNotEmpty(base + "_sku_guid", skuGuid);
            putIfNotEmpty(base + "_item_guid", itemGuid);
        }
        return this;
    }

    /**
     * Adds look_guid from EventHelper's current look name, for operations whose constant does not
     * already add it.
     */
    public YMKLiveCamEvent putLookGuid() {
        Operation.putLookGuid(eventParams);
        return this;
    }

    /**
     * TextUtils.isEmpty is true for both null and empty values, so neither is stored.
     */
    private void putIfNotEmpty(final String key, final String value) {
        if (!TextUtils.isEmpty(value)) {
            eventParams.put(key, value);
        }
    }

    /**
     * Builds the event with whatever static source and barcode are current, exactly as any other
     * event would.
     */
    public static void logAutoSelectLook(final Mode mode, final LiveCategoryCtrl.TabCategory category) {
        // The default look (Original) does not log event.
        if (!TextUtils.isEmpty(EventHelper.getLookName())
                && !"default_original_looks".equals(EventHelper.getLookName())) {
            new YMKLiveCamEvent(Operation.AUTO_SELECT_LOOK, mode, category).send();
        }
    }

    /**
     * Reports the one-to-one icon experiment state as 1to1icon_show yes/no.
     */
    public YMKLiveCamEvent setOneToOneIconShow(final boolean isExperimentOn) {
        eventParams.put("1to1icon_show", yesNo(isExperimentOn));
        return this;
    }

    public YMKLiveCamEvent setFavoriteIconShow(final boolean isShow) {
        eventParams.put("favorite_icon_show", YMKLiveCamEvent.yesNo(isShow));
        return this;
    }

    /**
     * Stores the three counts as decimal strings under favorite_num, pf_look_num and my_look_num.
     */
    public YMKLiveCamEvent putLookCounts(final int favoriteCountNumber, final int photofunCountNumber, final int myLookCountNumber) {
        eventParams.put("favorite_num", String.valueOf(favoriteCountNumber));
        eventParams.put("pf_look_num", String.valueOf(photofunCountNumber));
        eventParams.put("my_look_num", String.valueOf(myLookCountNumber));
        return this;
    }

    /**
     * Camera entry points; the string of the current constant is sent as source on every event.
     */
    public enum Source {
        LAUNCHER("launcher"),
        RESULT_PAGE_CAM("resultpagecam"),
        DEEP_LINK("deeplink"),
        PREVIEW_PAGE("preview_page"),
        SINGLE_VIEW("single_view"),
        STORE_USE("store_use"),
        STORE_CAM("store_cam"),
        ALBUM_CAM("album_cam"),
        STORE_BACK("store_back"),
        AI_CAM("ai_camera"),
        BARCODE_SCAN("barcode_scan"),
        YMK_SHOP("ymk_shop"),
        ONE_TO_ONE_HISTORY("1to1_history"),
        AI_TRANSFER("ai_transfer"),
        SHADE_FINDER_CAM("shadefinder_cam");

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> p) {
            p.put("source", name);
        }

        /**
         * Searches the constants by their reported string. Any unknown value, including null,
         * throws AssertionError instead of falling back to a default.
         */
        public static Source fromValue(final String s) {
            for (final Source source : values()) {
                if (source.name.equals(s)) {
                    return source;
                }
            }
            throw new AssertionError();
        }

        /**
         * Restores the source only when saveTo of this enum wrote the intent.
         * YMKLooksStoreEvent.Source uses the same extra keys, so the class-name check stops one
         * enum's value from being parsed by the other. An intent without the extras leaves the
         * current source unchanged.
         */
        public static void restoreFrom(final Intent intent) {
            final String className = intent.getStringExtra("SourceClassName");

            if (Objects.equals(Source.class.getName(), className)) {
                YMKLiveCamEvent.setSource(Source.fromValue(intent.getStringExtra("Source")));
            }
        }

        /**
         * Stores the class name next to the value so that restoreFrom can recognise the intent
         * later.
         */
        public void saveTo(final Intent intent) {
            intent.putExtra("Source", name);
            intent.putExtra("SourceClassName", Source.class.getName());
        }
    }

    /**
     * Base addTo writes operation and barcode_id. Each constant with a body calls it first and
     * then appends its own keys from the static fields and EventHelper.
     */
    public enum Operation {
        SHOW("show"),
        LOOKS_CLICK("looksclick") {
            // A look click reports the look origin as look and the current look name as look_guid.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLook(p);
                putLookGuid(p);
            }
        },
        LOOKS_SLIP("looksslip") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLook(p);
                putLookGuid(p);
            }
        },
        /**
         * Reports the static feature field as it stands when the event is constructed.
         */
        FEATURE_CLICK("featureclick") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                p.put("feature", feature);
            }
        },
        FEATURE_SLIP("featureslip") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                p.put("feature", feature);
            }
        },
        CAPTURE("capture") {
            // Sends the most context of any operation: changed-feature flag, look, location, stay
            // time, skin beautify state, face-shaper and eye-enlarger intensities, and the effect
            // GUID.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                p.put("change_feature", yesNo(changeFeature));


                p.put("look", resolveLook());
                Operation.putLookGuid(p);

                final Location location;
                // The location is read only when the quick-launch location preference is on; even
                // then, lat and lng are left out if LastLocationHolder has no last location.
                if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
                    location = LastLocationHolder.getInstance().getLastLocation();
                } else {
                    location = null;
                }
                if (location != null) {
                    p.put("lat", String.valueOf(location.getLatitude()));
                    p.put("lng", String.valueOf(location.getLongitude()));
                }

//                Stay duration
                p.put("staytime", nanosToMillisString(System.nanoTime() - startTimeNanos));

//                Skin beautify
                p.put("skin_beautify", onOff(PreferenceHelper.isSkinBeautifyOn()));

//                Shape_intensity
                p.put("faceshaper_intensity", beautyIntensity(BeautyMode.FACE_RESHAPER));

//                Eye_intensity
                p.put("eyeenlarger_intensity", beautyIntensity(BeautyMode.EYE_ENLARGER));

                // The effect GUID comes from EventHelper's current feature name.
                putEffectGuid(p);
            }

            // A look named Original is reported by that name. Any other look is reported as
            // user_create when userCreated is set, and otherwise as the origin from EventHelper.
            private String resolveLook() {
                if ("Original".equals(EventHelper.getLookName())) {
                    return EventHelper.getLookName();
                }

                return userCreated ? "user_create" : EventHelper.getOrigin();
            }
        },
        BACK("back") {
            // Reports staytime computed the same way as CAPTURE, from startTimeNanos.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                p.put("staytime", nanosToMillisString(System.nanoTime() - startTimeNanos));
            }
        },
        CHANGE_CAMERA("changecamera"),
        HIDE_EFFECTS("hideeffects"),
        FLASH("flash"),
        MORE_LOOKS("more_looks"),
        VIDEO("video"),
        RANDOM_MODE("random_mode"),
        SAVE("save"),
        CANCEL("cancel"),
        CAMERA("camera"),
        RECORD_START("record_start"),
        RECORD_END("record_end"),

        SINGLE_VIEW("single_view"),
        MORE("more"),
        FACE_SHAPER("face_shaper"),
        EYE_ENLARGER("eye_enlarger"),

        SHOP_LOOK_PRODUCT_BUTTON("product_button") {
            // Sends the look GUID together with the current static button link and route.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLookGuid(p);
                p.put("btn_link", buttonLink);
                p.put("btn_route", buttonRoute.getName());
            }
        },
        PRODUCT_BUTTON_SHOW("button_show") {
            // Sends the route but no link, unlike SHOP_LOOK_PRODUCT_BUTTON.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLookGuid(p);
                p.put("btn_route", buttonRoute.getName());
            }
        },
        AUTO_SELECT_LOOK("auto_select_look") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLookGuid(p);
            }
        },
        HOT_SALE("hot_sale") {
            // Always sends btn_link, but sends hotsale_type only when it is non-empty.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLookGuid(p);
                p.put("btn_link", buttonLink);
                if (!TextUtils.isEmpty(hotSaleType)) {
                    p.put("hotsale_type", hotSaleType);
                }
            }
        },
        DOWNLOAD("download") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putLookGuid(p);
            }
        },
        EFFECT("effect"),
        LOOKS("looks"),
        MAKEUP("makeup"),
        EFFECT_CLICK("effectclick") {
            // Effect clicks and slips report the current effect GUID from EventHelper.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putEffectGuid(p);
            }
        },
        EFFECT_SLIP("effectslip") {
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                putEffectGuid(p);
            }
        },
        RESET("reset"),
        DETAIL("detail"),
        BUY_NOW("buy_now"),
        CLOSE("close"),
        COMPARE("compare"),
        INTERNAL_DEFINED_LEAVING_PAGE("leaving_page"),
        SCAN_PRODUCT("scan_product"),
        ADD_TO_CART("add_to_cart"),
        CART("cart"),
        ADD_ALL_TO_CART("add_all_to_cart"),
        HAIR("hair"),
        SKINCAM("skincam"),
        SHINE_INTENSITY("shine_intensity"),
        COLOR_INTENSITY("color_intensity"),
        ONE_TO_ONE_ICON("1to1_icon"),
        ONE_TO_ONE_LINK("1to1_link"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        MY_FAVORITE("my_favorite"),
        FAVORITE_ICON_CLICK("favorite_icon_click"),
        ADD_TO_FAVORITE("add_to_favorite"),
        LONG_PRESS_TO_FAVORITE("longpress_to_favorite"),
        DELETE_MY_LOOK("delete_my_look"),
        REMOVE_FROM_FAVORITE("remove_from_favorite"),
        DELETE_PF_LOOK("delete_pf_look"),
        TAB_PAGE_SHOW("tab_pageshow") {
            // Always reports the tab as my_favorite.
            @Override
            public void addTo(final Map<String, String> p) {
                super.addTo(p);
                p.put("tab", "my_favorite");
            }
        },
        MORE_PREMIUM("more_premium"),
        PREMIUM("premium");

        /**
         * Under look, putLook stores EventHelper's origin; under look_guid, putLookGuid stores the
         * look name.
         */
        private static void putLook(final Map<String, String> p) {
            p.put("look", EventHelper.getOrigin());
        }

        private static void putLookGuid(final Map<String, String> p) {
            p.put("look_guid", EventHelper.getLookName());
        }

        private static void putEffectGuid(final Map<String, String> p) {
            p.put("effect_guid", EventHelper.getFeatureName());
        }

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        /**
         * Every operation writes its name. When ExclusiveModeUnit holds a non-empty barcode,
         * barcode_id is added as well, so every event built after a scan carries it.
         */
        public void addTo(final Map<String, String> p) {
            p.put("operation", name);

            if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
                p.put("barcode_id", ExclusiveModeUnit.getBarcode());
            }
        }
    }

    /**
     * Camera mode sent under mode; NONE is never sent, because the constructor filters it out.
     */
    public enum Mode {
        CAMERA("camera"),
        VIDEO("video"),
        VIDEO_RECORDING("video_recording"),
        NONE("");

        private final String name;

        Mode(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Capture button variant for the capture_btn key, selected by setCaptureButton.
     */
    private enum CaptureButton {
        MAIN("main_btn"), SMALL("small_btn");

        private final String name;

        CaptureButton(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * These setters overwrite shared static state, and every event constructed afterwards reads
     * the new values.
     */
    public static void setSource(final Source source) {
        YMKLiveCamEvent.source = source;
    }

    public static void setChangeFeature(final boolean changeFeature) {
        YMKLiveCamEvent.changeFeature = changeFeature;
    }

    public static void setFeature(final String feature) {
        YMKLiveCamEvent.feature = feature;

    }

    public static void setRecordTime(final long time) {
        recordTime = time;
    }

    public static void setRecordingType(final RecordingType type) {
        recordingType = type;
    }

    public static void setButtonLink(final String buttonLink) {
        YMKLiveCamEvent.buttonLink = buttonLink;
    }

    public static void setButtonRoute(final ButtonRoute buttonRoute) {
        YMKLiveCamEvent.buttonRoute = buttonRoute;
    }

    public static void setHotSaleType(final String hotSaleType) {
        YMKLiveCamEvent.hotSaleType = hotSaleType;
    }

    public static void setFeatureOn(final boolean featureOn) {
        YMKLiveCamEvent.featureOn = featureOn;
    }

    public static boolean isFeatureOn() {
        return featureOn;
    }

    /**
     * Calls getIntensity up to twice on the current registry. Any value other than -1000 is sent
     * unchanged, for example 35 becomes "35".
     */
    private static String beautyIntensity(final BeautyMode mode) {
        final BeautyRegistry registry = BeautyRegistry.getCurrent();
        // -1000 marks an undefined intensity and is reported as 0
        return Integer.toString(registry.getIntensity(mode) == -1000
                ? 0
                : registry.getIntensity(mode));
    }

    /**
     * Read by CAPTURE when it chooses between user_create and the look origin.
     */
    public static void setUserCreated(boolean isClick) {
        YMKLiveCamEvent.userCreated = isClick;
    }

    /**
     * Product button route names sent as btn_route.
     */
    public enum ButtonRoute {
        A("route_a"),
        B("route_b"),
        C("route_c");

        private final String name;

        ButtonRoute(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Recording kind sent as recording_type on VIDEO_RECORDING SAVE and CANCEL events.
     */
    public enum RecordingType {
        RANDOM("random"),
        MANUAL("manual");

        private final String name;

        RecordingType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
