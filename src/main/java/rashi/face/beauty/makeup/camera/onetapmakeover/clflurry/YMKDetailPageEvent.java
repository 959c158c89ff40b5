/*
 * Builds a "YMK_Detail_Page" event at version "4" from a builder that fixes the operation up front
 * and can optionally collect an item guid. send() creates the event from the builder and sends it
 * at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKDetailPageEvent extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        BACK("back"),
        PURCHASE_ALL("purchase_all"),
        TUTORIAL("tutorial"),
        SHARE_LOOK("sharelook"),
        PURCHASE("purchase"),
        MORE_INFO("more_info");
        private final String name;

        private Operation(String n) {
            name = n;
        }

        public void addParams(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    /**
     * The builder can be reused: each send() builds a fresh event from the current params. Calling
     * setItemGuid twice keeps only the last guid.
     */
    public static final class DetailPageEventBuilder {
        private final Operation operation;
        Map<String, String> params = new HashMap<>();

        public DetailPageEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public DetailPageEventBuilder setItemGuid(String itemGuid) {
            params.put("item_guid", itemGuid);
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(this).send();
        }
    }

    YMKDetailPageEvent(DetailPageEventBuilder builder) {
        super("YMK_Detail_Page", "4");
        Map<String, String> params = buildVersionMap();
        builder.operation.addParams(params);
        // Builder params are copied after the operation is added, so a builder entry keyed
        // "operation" would replace it.
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
