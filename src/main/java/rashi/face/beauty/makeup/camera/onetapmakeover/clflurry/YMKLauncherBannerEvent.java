/*
 * Builds and sends launcher banner analytics events named "YMK_Launcher_Banner" at version "6".
 * BannerEventBuilder collects the country, ad id, banner id, status and list position. Its send()
 * builds the event only while the static enabled flag is true, so setEnabled(false) stops every
 * later send from any builder until the flag is set again. The constructor merges the builder's
 * entries over the map from buildVersionParams and hands the result to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class YMKLauncherBannerEvent extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        SLIP("slip");
        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum BannerStatus {
        VIDEO("video"),
        IMAGE("image"),
        NOT_LIVE("");

        private final String name;

        BannerStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class BannerEventBuilder {
        private final Operation operation;
        Map<String, String> params = new HashMap<>();

        public BannerEventBuilder(Operation operation) {
            this.operation = operation;
            // The country code is taken when the builder is created, not when send() runs.
            params.put("app_country", RegionUtils.getCountryCode());
        }

        public BannerEventBuilder setAdId(String adId) {
            params.put("ad_id", adId);
            return this;
        }

        public BannerEventBuilder setBannerId(String bannerId) {
            params.put("banner_id", bannerId);
            return this;
        }

        public BannerEventBuilder setBannerStatus(BannerStatus status) {
            params.put("banner_status", status.getName());
            return this;
        }

        /**
         * Stores the banner's index and list size as strings. For example, index 2 in a list of 5
         * gives banner_sequence "2" and total_banner "5".
         */
        public BannerEventBuilder setBannerSequence(LauncherBannerRequest.Banner banner) {
            params.put("banner_sequence", String.valueOf(banner.getIndexInList()));
            params.put("total_banner", String.valueOf(banner.getListSize()));
            return this;
        }

        public void send() {
            // The flag is read at send time, so a builder made while sending was enabled is still
            // dropped if sending is disabled before send().
            if (!enabled) {
                return;
            }
            new YMKLauncherBannerEvent(this).send();
        }
    }

    // Events are only sent while this flag is set.
    private static boolean enabled = true;

    /**
     * The flag is static, so this switch applies to every builder of this event at once.
     */
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public YMKLauncherBannerEvent(BannerEventBuilder builder) {
        super("YMK_Launcher_Banner");
        Map<String, String> params = buildVersionParams("6", builder.operation.getName());
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
