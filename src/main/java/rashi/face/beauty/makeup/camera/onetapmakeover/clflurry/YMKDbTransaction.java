/*
 * Reports one database operation as a "YMK_Db_Transaction" event at version "2". The caller picks
 * a Source constant for the operation and passes four timing values that are already formatted as
 * strings. The constructor adds them to the map from buildVersionMap and hands that map to
 * addCommonParams. Source maps each constant to the fixed lowercase string that is reported as
 * "source".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

public class YMKDbTransaction extends BaseEvent {

    /**
     * Each constant carries the string that is sent as the "source" value, and getValue is the
     * only way the constructor reads it. Renaming a constant therefore changes nothing in the
     * report, but editing its string does.
     */
    public enum Source {
        ON_CREATE("db_on_create"),
        ON_UPGRADE("db_on_upgrade"),
        CONSTRUCT_DATA("construct_data"),
        ADD_DEFAULT_TEMPLATE("add_default_template"),
        ADD_TESTING_TEMPLATE("add_testing_template"),
        ADD_DOWNLOAD_TEMPLATE("add_download_template"),
        ADD_SKU_TEMPLATE("add_sku_template"),
        RESTORE_DOWNLOAD_TEMPLATE("restore_download_template"),
        RESTORE_DOWNLOAD_TEMPLATE_AND_METADATA("restore_download_template_and_metadata"),
        UPDATE_SKU_TEMPLATE("update_sku_template"),
        ADD_PALETTE("add_palette"),
        ADD_LOOK("add_look"),
        UPDATE_LOOK_SUPPORT_MODE("update_look_support_mode"),
        GET_VALID_SKU_METADATA("get_valid_sku_metadata"),
        UPDATE_SKU_METADATA("update_sku_metadata"),
        DELETE_SKU_METADATA("delete_sku_metadata"),
        UPDATE_ALL_SKU_METADATA("update_all_sku_metadata"),
        DELETE_ALL_SKU_METADATA("delete_all_sku_metadata"),
        DELETE_ALL_SKU_TEMPLATE("delete_all_sku_template"),
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE("delete_all_sku_metadata_and_template"),
        UPDATE_COLOR("update_color"),
        INIT_LOOK_CATEGORIES("init_look_categories"),
        GET_MAKEUP_ITEM("get_makeup_item"),
        UPDATE_MAKEUP_ITEM("update_makeup_item"),
        UPDATE_LOOK_CATEGORY_TYPE("update_look_category_type"),
        UNMARK_ITEMS_DELETED("unmark_items_deleted"),
        INSERT_MAKEUP_COLLECTION("insert_makeup_collection"),
        DELETE_MAKEUP_COLLECTION("delete_makeup_collection"),
        INSERT_SKU_SET("insert_sku_set"),
        UPDATE_SKU_SET("update_sku_set"),
        DELETE_SKU_SET("delete_sku_set");
        private final String name;

        private Source(String n) {
            name = n;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * All four timing arguments are stored unchanged, so the caller decides their units and
     * format. The key "staytime" has no underscore while "transaction_stay_time" does, and both
     * spellings are reported exactly as written.
     */
    public YMKDbTransaction(YMKDbTransaction.Source source,
                            String startTime,
                            String stayTime,
                            String transactionStartTime,
                            String transactionStayTime) {
        super("YMK_Db_Transaction", "2");
        Map<String, String> params = buildVersionMap();
        params.put("source", source.getValue());
        params.put("start_time", startTime);
        params.put("staytime", stayTime);
        params.put("transaction_start_time", transactionStartTime);
        params.put("transaction_stay_time", transactionStayTime);
        addCommonParams(params);
    }
}
