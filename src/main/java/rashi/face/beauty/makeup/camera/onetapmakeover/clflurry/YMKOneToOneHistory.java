/*
 * Builds and sends the 1-to-1 history analytics event. Callers fill HistoryBuilder's public
 * fields, optionally inside runSafely so that exceptions are logged rather than thrown, and then
 * call send with an Operation. send writes every field into the parameter map and passes that map
 * to the event. The static pageSource is set here and read by the calling event's send.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.functions.Consumer;

public class YMKOneToOneHistory extends BaseEvent {
    static String pageSource;

    public static void setPageSource(String source) {
        pageSource = source;
    }

    private YMKOneToOneHistory(Map<String, String> params) {
        super("YMK_1to1_history", "4");
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        BA_PROFILE("ba_profile"),
        MESSAGE("message"),
        CALL("call"),
        ADD_TO_CART("add_to_cart"),
        TRY_IT("try_it"),
        CART("cart");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class HistoryBuilder {
        public String callerBcId;
        public String brandId;
        public String baId;
        public String productId;
        public boolean applier;// false: user, true: ba
        public String page;
        private final Map<String, String> params = new HashMap<>();

        /**
         * Any exception from the consumer is logged at debug level and swallowed. Fields assigned
         * before the throw stay set, and the builder is returned either way.
         */
        public YMKOneToOneHistory.HistoryBuilder runSafely(Consumer<YMKOneToOneHistory.HistoryBuilder> runnable) {
            try {
                runnable.accept(this);
            } catch (Exception e) {
                Log.d("YMK_1to1_history", "", e);
            }
            return this;
        }

        /**
         * Every key is written on each send; a field that was never assigned is sent as null.
         */
        public void send(Operation operation) {
            params.put("ver", "4");
            params.put("operation", operation.name);
            params.put("caller_bc_id", callerBcId);
            params.put("ba_id", baId);
            params.put("brand_id", brandId);
            params.put("page", page);
            params.put("product_id", productId);
            params.put("applier", applier ? "ba" : "user");
            new YMKOneToOneHistory(params).send();
        }
    }

}
