/*
 * Builds the launcher card analytics event "YMK_Launcher_Card". Each Operation constant fills a
 * fresh map with its own keys, and the constructor then passes that map to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKLauncherCardEvent extends BaseEvent {
    public enum Operation {
        SHOW {
            @Override
            protected void apply(Map<String, String> map) {
                super.apply(map);

                map.put("card", "broadcast_schedule");
            }
        }, CLICK {
            @Override
            protected void apply(Map<String, String> map) {
                super.apply(map);

                map.put("operation", "broadcast_schedule");
                // Only CLICK adds the source parameter, and it writes that parameter into the same
                // map.
                YMKLauncherEvent.Source.addSourceParam(map);
            }
        };

        /**
         * Both constants call this through super.apply first, so every card event carries "ver"
         * set to "2".
         */
        protected void apply(Map<String, String> map) {
            map.put("ver", "2");
        }
    }

    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card");

        final Map<String, String> p;
        p = new HashMap<>();

        operation.apply(p);

        addCommonParams(p);
    }
}
