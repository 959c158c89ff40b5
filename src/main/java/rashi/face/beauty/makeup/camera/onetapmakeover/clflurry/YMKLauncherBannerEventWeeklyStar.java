/*
 * Builds and sends the weekly star banner analytics event named "YMK_Launcher_Banner_Event" at
 * version "3". WeeklyStarEventBuilder takes an Operation and an optional banner id. Its send()
 * builds the event. The event's constructor merges the builder's entries over the base parameters
 * for the operation and passes the result to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKLauncherBannerEventWeeklyStar extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        TRY_LOOKS("try_looks");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class WeeklyStarEventBuilder {
        private final Operation operation;
        Map<String, String> params = new HashMap<>();

        public WeeklyStarEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public WeeklyStarEventBuilder setBannerId(String bannerId) {
            params.put("banner_id", bannerId);
            return this;
        }

        public void send() {
            new YMKLauncherBannerEventWeeklyStar(this).send();
        }
    }

    public YMKLauncherBannerEventWeeklyStar(WeeklyStarEventBuilder builder) {
        super("YMK_Launcher_Banner_Event");
        Map<String, String> params = buildVersionParams("3", builder.operation.getName());
        // Builder entries are added last, so a builder key that matches a base key overrides it.
        params.putAll(builder.params);
        addCommonParams(params);
        addCommonParams(params);
    }
}
