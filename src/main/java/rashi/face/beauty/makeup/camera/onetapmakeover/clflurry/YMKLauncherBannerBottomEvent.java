/*
 * Records analytics events for the launcher's bottom banner under the name
 * "YMK_Launcher_Banner_Bottom". A caller creates a BannerBottomEventBuilder with an Operation, may
 * set a BannerType, and then calls send(). send() builds the event and sends it. The event's
 * constructor starts from the version "1" base parameters and merges in the builder's entries
 * before passing them to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKLauncherBannerBottomEvent extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum BannerType {
        LIVESHOW("liveshow"),
        AD("ad");

        private final String name;

        BannerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class BannerBottomEventBuilder {
        private final Operation operation;
        /**
         * Extra keys gathered by the setters, which the event constructor copies in.
         */
        Map<String, String> params = new HashMap<>();

        public BannerBottomEventBuilder(Operation operation) {
            this.operation = operation;
        }

        /**
         * Calling this twice keeps only the last type, because both calls write the "banner_type"
         * key.
         */
        public BannerBottomEventBuilder setBannerType(BannerType bannerType) {
            params.put("banner_type", bannerType.getName());
            return this;
        }

        public void send() {
            new YMKLauncherBannerBottomEvent(this).send();
        }
    }

    public YMKLauncherBannerBottomEvent(BannerBottomEventBuilder builder) {
        super("YMK_Launcher_Banner_Bottom");
        Map<String, String> params = buildVersionParams("1", builder.operation.getName());
        // Builder entries go in after the base map, so a builder key that matches a base key
        // replaces the base value.
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
