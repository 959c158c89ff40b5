/*
 * Builds and sends the opening tutorial analytics event from an operation and a page position. The
 * event constructor writes operation, a one-based page_order and version "1" into a fresh map,
 * without using buildVersionMap.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKOpeningTutorialEvent extends BaseEvent {
    private YMKOpeningTutorialEvent(OpeningTutorialBuilder builder) {
        super("YMK_Opening_Tutorial");

        Map<String, String> params = new HashMap<>();
        params.put("operation", builder.operation.getName());
        // pageOrder is zero-based in the builder and reported one-based, so 0 becomes "1" and 2
        // becomes "3". If setPageOrder is never called, the default 0 is sent as "1".
        params.put("page_order", String.valueOf(builder.pageOrder + 1));
        params.put("ver", "1");

        addCommonParams(params);
    }

    public static final class OpeningTutorialBuilder {
        private int pageOrder;
        private Operation operation;

        public OpeningTutorialBuilder(Operation operation) {
            this.operation = operation;
        }

        public OpeningTutorialBuilder setPageOrder(int pageOrder) {
            this.pageOrder = pageOrder;
            return this;
        }

        public void send() {
            new YMKOpeningTutorialEvent(this).send();
        }
    }

    public enum Operation {
        SHOW("show"),
        GET_STARTED("get_started");

        final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
