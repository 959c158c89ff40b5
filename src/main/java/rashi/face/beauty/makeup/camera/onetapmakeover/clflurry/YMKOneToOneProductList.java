/*
 * Builds and sends the 1-to-1 product list analytics event. Callers fill ProductListBuilder's
 * public fields, directly or through runSafely, which logs and swallows exceptions. send then
 * writes the fields and the operation into one map that the builder reuses, and constructs the
 * event with that map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.functions.Consumer;

public class YMKOneToOneProductList extends BaseEvent {
    private YMKOneToOneProductList(Map<String, String> params) {
        super("YMK_1to1_product_list", "2");
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        PRODUCT_SHOW("product_show"),
        ADD_CART("add_cart");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class ProductListBuilder {
        public String callerBcId;
        public String callingId;
        public String baId;
        public String brandId;
        public boolean applier;// false: user, true: ba
        public String productId;

        private final Map<String, String> params = new HashMap<>();

        public ProductListBuilder runSafely(Consumer<YMKOneToOneProductList.ProductListBuilder> runnable) {
            try {
                runnable.accept(this);
            } catch (Exception e) {
                Log.d("YMK_1to1_product_list", "", e);
            }
            return this;
        }

        public void send(Operation operation) {
            params.put("ver", "2");
            params.put("operation", operation.name);
            params.put("caller_bc_id", callerBcId);
            params.put("calling_id", callingId);
            params.put("ba_id", baId);
            params.put("brand_id", brandId);
            params.put("applier", applier ? "ba" : "user");

            // product_id belongs only to product_show and add_cart. For any other operation it is
            // removed, because the map is reused across sends and would otherwise keep an earlier
            // product id. For example, ADD_CART followed by SHOW on the same builder sends no
            // product_id the second time.
            switch (operation) {
                case PRODUCT_SHOW:
                case ADD_CART:
                    params.put("product_id", productId);
                    break;
                default:
                    params.remove("product_id");
                    break;
            }
            new YMKOneToOneProductList(params).send();
        }

    }
}
