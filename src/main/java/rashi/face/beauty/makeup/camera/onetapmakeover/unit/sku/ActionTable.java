/*
 * Holds a fixed lookup table that tells which brand, if any, a SKU identifier string belongs to,
 * along with the action code string each brand carries. The static initializer fills a Guava
 * builder with exact SKU strings, each paired with one of four brand constants. It freezes the
 * builder into skuBrandMap once, when the class is first initialized. Callers read skuBrandMap
 * with a SKU string and, on a hit, take mActionCode from the returned BrandAction. Nothing is
 * computed at lookup time: the table is the whole logic, and no state changes after
 * initialization.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import com.google.common.collect.ImmutableMap;

/**
 * Has only static members and a nested enum, so it is used without creating an instance; all its
 * data lives in skuBrandMap.
 */
public class ActionTable {

    /**
     * Five constants, each bound to one action code string passed to the constructor. Only four
     * appear as map values below and NONE is never stored. A SKU absent from the table therefore
     * yields null from skuBrandMap rather than NONE, and a caller gets NONE only by substituting
     * it on a miss.
     */
    public enum BrandAction {
        NONE(""),
        /**
         * Declaration order fixes ordinal and values() order, but the map does not depend on it
         * because entries hold constant references, not ordinals.
         */
        ElizabethArden("Brand_EA"),
        LauraGeller("Brand_LG"),
        KardashianBeauty("Brand_KB"),
        Ardell("Brand_AD");

        /**
         * Public and final, so it is read directly rather than through a getter; each constant
         * fixes its value at enum initialization and it never changes afterwards.
         */
        public final String mActionCode;

        BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /**
     * Maps an exact SKU string to its brand. Lookups are exact and case sensitive: a key written
     * as listed below returns its constant, while the same text with a changed letter case or an
     * extra suffix returns null. Iteration follows the order of the puts below. Any attempt to
     * modify this ImmutableMap throws UnsupportedOperationException. Because values are enum
     * singletons, comparing a lookup result with == against a BrandAction constant is reliable.
     */
    public static final ImmutableMap<String, BrandAction> skuBrandMap;
    
    static {
        // The builder collects entries only until build is called; it is local to this block, so
        // nothing outside it can add to the table.
        final ImmutableMap.Builder<String, BrandAction> builder = new ImmutableMap.Builder<>();

        // Short aliases for the enum constants, used only to keep the put chain compact; they are
        // the same constant references, so every value in the map is one of these four.
        final BrandAction EA = BrandAction.ElizabethArden;
        final BrandAction LG = BrandAction.LauraGeller;
        final BrandAction KB = BrandAction.KardashianBeauty;
        final BrandAction AD = BrandAction.Ardell;

        // Each put adds one key with its brand written explicitly, and no brand is derived from
        // the key text, so a new SKU is recognized only once its own entry is added here. Keys
        // must be unique across the whole chain. A repeated key, even with the same brand, makes
        // build throw IllegalArgumentException, which surfaces as ExceptionInInitializerError the
        // first time ActionTable is touched and leaves the class unusable for the rest of the
        // process. A null key or value throws NullPointerException at put. Order matters only for
        // iteration, not for lookup.
        builder
                .put("EA_20151109_LS_01_01", EA)
                .put("EA_20151109_LS_01_02", EA)
                .put("EA_20151109_LS_01_05", EA)
                .put("EA_20151109_LS_01_03", EA)
                .put("EA_20151109_LS_01_04", EA)
                .put("EA_20151109_LS_01_06", EA)
                .put("EA_20151109_LS_01_07", EA)
                .put("EA_20151109_LS_02_01", EA)
                .put("EA_20151109_LS_02_02", EA)
                .put("EA_20151109_LS_02_03", EA)
                .put("EA_20151109_LS_02_04", EA)
                .put("EA_20151109_LS_02_05", EA)
                .put("EA_20151109_LS_02_06", EA)
                .put("EA_20151109_LS_02_07", EA)
                .put("EA_20151224_LS_01_01", EA)
                .put("EA_8CR2_20151109_LS_01_01", EA)
                .put("EA_8CR2_20151109_LS_01_02", EA)
                .put("EA_8CR2_20151109_LS_01_07", EA)
                .put("EA_8CR2_20151109_LS_01_03", EA)
                .put("EA_8CR2_20151109_LS_01_04", EA)
                .put("EA_8CR2_20151109_LS_01_05", EA)
                .put("EA_8CR2_20151109_LS_01_06", EA)
                .put("EA_8CR2_20151109_LS_01_08", EA)
                .put("EA_8CR2_20151109_LS_01_09", EA)
                .put("LAG_20160326_LS_01_01", LG)
                .put("LAG_20160326_LS_01_02", LG)
                .put("LAG_20160326_LS_01_03", LG)
                .put("LAG_20160326_LS_01_04", LG)
                .put("LAG_20160326_LS_01_05", LG)
                .put("LAG_20160326_LS_02_01", LG)
                .put("LAG_20160326_LS_02_02", LG)
                .put("LAG_20160326_LS_02_03", LG)
                .put("KDB_4BT_20160616_LS_01_01", KB)
                .put("KDB_4BT_20160616_LS_01_02", KB)
                .put("KDB_4BT_20160616_LS_01_03", KB)
                .put("KDB_4BT_20160616_LS_01_04", KB)
                .put("KDB_4BT_20160616_LS_01_05", KB)
                .put("KDB_4BT_20160616_LS_01_06", KB)
                .put("KDB_4BT_20160616_LS_01_07", KB)
                .put("KDB_4BT_20160616_LS_01_08", KB)
                .put("KDB_4BT_20160616_LS_01_09", KB)
                .put("KDB_4BT_20160616_LS_02_01", KB)
                .put("KDB_4BT_20160616_LS_02_02", KB)
                .put("KDB_4BT_20160616_LS_02_03", KB)
                .put("KDB_4BT_20160616_LS_02_04", KB)
                .put("KDB_4BT_20160616_LS_02_05", KB)
                .put("KDB_4BT_20160616_LS_02_06", KB)
                .put("EA_20151109_BL_01_04", EA)
                .put("EA_20151109_BL_01_05", EA)
                .put("EA_20151109_BL_01_01", EA)
                .put("EA_20151109_BL_01_06", EA)
                .put("EA_20151109_BL_01_07", EA)
                .put("EA_20151109_BL_01_08", EA)
                .put("EA_20151109_BL_01_03", EA)
                .put("EA_8CR2_20151109_BL_01_01", EA)
                .put("EA_8CR2_20151109_BL_01_02", EA)
                .put("EA_8CR2_20151109_BL_01_03", EA)
                .put("KDB_4BT_20160616_BL_01_01", KB)
                .put("KDB_4BT_20160616_BL_01_02", KB)
                .put("LAG_20160326_BL_01_01", LG)
                .put("LAG_20160326_BL_01_02", LG)
                .put("LAG_20160326_BL_01_03", LG)
                .put("EA_20151109_BR_01_05", EA)
                .put("EA_20151109_BR_01_01", EA)
                .put("EA_20151109_BR_01_02", EA)
                .put("EA_20151109_BR_01_03", EA)
                .put("EA_20151224_BR_01_01", EA)
                .put("LAG_20160326_BR_01_01", LG)
                .put("LAG_20160326_BR_01_02", LG)
                .put("LAG_20160326_BR_01_03", LG)
                .put("ARD_20160506_LA_01_01", AD)
                .put("ARD_20160506_LA_01_02", AD)
                .put("ARD_20160506_LA_01_03", AD)
                .put("ARD_20160506_LA_01_04", AD)
                .put("ARD_20160506_LA_01_05", AD)
                .put("ARD_20160506_LA_02_01", AD)
                .put("ARD_20160506_LA_02_02", AD)
                .put("ARD_20160506_LA_02_03", AD)
                .put("ARD_20160506_LA_02_04", AD)
                .put("ARD_20160506_LA_02_05", AD)
                .put("ARD_20160506_LA_03_01", AD)
                .put("ARD_20160506_LA_03_02", AD)
                .put("ARD_20160506_LA_03_03", AD)
                .put("ARD_20160506_LA_04_01", AD)
                .put("ARD_20160506_LA_04_02", AD)
                .put("ARD_20160506_LA_04_03", AD)
                .put("ARD_20160506_LA_04_04", AD)
                .put("ARD_20160506_LA_05_01", AD)
                .put("ARD_20160506_LA_05_02", AD)
                .put("ARD_20160506_LA_05_03", AD)
                .put("ARD_20160506_LA_05_04", AD)
                .put("ARD_20160506_LA_05_05", AD)
                .put("ARD_20160506_LA_05_06", AD)
                .put("ARD_20160506_LA_05_07", AD)
                .put("ARD_20160506_LA_05_08", AD)
                .put("ARD_20160506_LA_05_09", AD)
                .put("ARD_20160506_LA_05_10", AD)
                .put("ARD_20160506_LA_05_11", AD)
                .put("ARD_20160506_LA_05_12", AD)
                .put("ARD_20160506_LA_05_13", AD)
                .put("EA_20151109_LA_01_01", EA)
                .put("EA_20151109_LA_02_01", EA)
                .put("EA_20160106_LA_01_01", EA)
                .put("EA_20160106_LA_01_02", EA)
                .put("LAG_20160326_LA_01_01", LG)
                .put("EA_20151109_LI_01_01", EA)
                .put("EA_20151109_LI_01_02", EA)
                .put("EA_20151109_LI_01_03", EA)
                .put("EA_20151109_LI_01_05", EA)
                .put("EA_20151109_LI_01_04", EA)
                .put("EA_20151223_LI_01_01", EA)
                .put("EA_20151223_LI_01_03", EA)
                .put("KDB_4BT_20160616_LI_01_01", KB)
                .put("LAG_20160326_LI_01_01", LG)
                .put("LAG_20160326_LI_02_01", LG)
                .put("LAG_20160326_LI_02_02", LG)
                .put("LAG_20160326_LI_02_03", LG)
                .put("LAG_20160326_LI_02_04", LG)
                .put("EA_20151110_SD_01_01", EA)
                .put("EA_20151110_SD_01_10", EA)
                .put("EA_20151110_SD_01_11", EA)
                .put("EA_20151110_SD_01_02", EA)
                .put("EA_20151110_SD_01_12", EA)
                .put("EA_20151110_SD_01_13", EA)
                .put("EA_20151110_SD_01_03", EA)
                .put("EA_20151110_SD_01_14", EA)
                .put("EA_20151110_SD_01_15", EA)
                .put("EA_20151110_SD_01_04", EA)
                .put("EA_20151110_SD_01_05", EA)
                .put("EA_20151110_SD_01_06", EA)
                .put("EA_20151110_SD_01_16", EA)
                .put("EA_20151110_SD_01_20", EA)
                .put("EA_20151110_SD_02_04", EA)
                .put("EA_20151110_SD_02_03", EA)
                .put("EA_20151110_SD_02_01", EA)
                .put("EA_20151110_SD_02_05", EA)
                .put("EA_20151110_SD_02_02", EA)
                .put("KDB_4BT_20160616_SD_01_01", KB)
                .put("KDB_4BT_20160616_SD_01_02", KB)
                .put("KDB_4BT_20160616_SD_01_03", KB)
                .put("KDB_4BT_20160616_SD_01_04", KB)
                .put("KDB_4BT_20160616_SD_01_10", KB)
                .put("KDB_4BT_20160616_SD_01_05", KB)
                .put("KDB_4BT_20160616_SD_01_06", KB)
                .put("KDB_4BT_20160616_SD_01_07", KB)
                .put("KDB_4BT_20160616_SD_01_08", KB)
                .put("KDB_4BT_20160616_SD_01_11", KB)
                .put("LAG_20160330_SD_01_01", LG)
                .put("LAG_20160330_SD_01_02", LG)
                .put("LAG_20160330_SD_01_03", LG)
                .put("LAG_20160330_SD_01_04", LG)
                .put("LAG_20160330_SD_01_05", LG)
                .put("LAG_20160330_SD_01_06", LG)
                .put("LAG_20160330_SD_01_07", LG)
                .put("LAG_20160330_SD_01_08", LG)
                .put("LAG_20160330_SD_01_09", LG)
                .put("LAG_20160330_SD_01_10", LG)
                .put("KB_FC_01_01", KB)
                .put("KB_FC_01_02", KB)
                .put("KB_FC_01_03", KB)
                .put("KB_FC_01_04", KB)
                .put("KB_FC_02_01", KB)
                .put("KB_FC_02_02", KB)
                .put("KB_FC_03_01", KB)
                .put("KB_FC_03_02", KB)
                .put("EA_20151110_FD_01_01", EA)
                .put("EA_20151110_FD_01_07", EA)
                .put("EA_20151110_FD_01_02", EA)
                .put("EA_20151110_FD_01_08", EA)
                .put("EA_20151110_FD_01_03", EA)
                .put("EA_20151110_FD_02_01", EA)
                .put("EA_20151110_FD_02_05", EA)
                .put("EA_20151110_FD_02_02", EA)
                .put("EA_20151110_FD_02_06", EA)
                .put("EA_20151110_FD_02_07", EA)
                .put("EA_20151110_FD_02_08", EA)
                .put("EA_20151110_FD_02_03", EA)
                .put("EA_20151110_FD_02_09", EA)
                .put("EA_20151110_FD_02_04", EA)
                .put("EA_20151110_FD_03_05", EA)
                .put("EA_20151110_FD_03_01", EA)
                .put("EA_20151110_FD_03_06", EA)
                .put("EA_20151110_FD_03_09", EA)
                .put("EA_20151110_FD_03_02", EA)
                .put("EA_20151110_FD_03_07", EA)
                .put("EA_20151110_FD_03_08", EA)
                .put("EA_20151110_FD_03_03", EA)
                .put("EA_20151110_FD_03_04", EA)
                .put("EA_20151110_FD_04_01", EA)
                .put("EA_20151110_FD_04_05", EA)
                .put("EA_20151110_FD_04_06", EA)
                .put("EA_20151110_FD_04_02", EA)
                .put("EA_20151110_FD_04_07", EA)
                .put("EA_20151110_FD_04_08", EA)
                .put("EA_20151110_FD_04_09", EA)
                .put("EA_20151110_FD_04_03", EA)
                .put("EA_20151110_FD_04_04", EA)
                .put("EA_20160104_FD_01_01", EA)
                .put("EA_20160104_FD_01_02", EA)
                .put("EA_20160104_FD_01_03", EA)
                .put("EA_20160104_FD_02_01", EA)
                .put("EA_20160104_FD_02_02", EA)
                .put("EA_20160104_FD_02_03", EA)
                .put("EA_20160104_FD_03_01", EA)
                .put("EA_20160104_FD_03_02", EA)
                .put("EA_8CR2_20151109_FD_02_04", EA)
                .put("EA_8CR2_20151109_FD_02_01", EA)
                .put("EA_8CR2_20151109_FD_02_02", EA)
                .put("EA_8CR2_20151109_FD_02_03", EA)
                .put("KDB_4BT_20160616_FD_01_01", KB)
                .put("KDB_4BT_20160616_FD_01_02", KB)
                .put("KDB_4BT_20160616_FD_01_03", KB)
                .put("KDB_4BT_20160616_FD_01_04", KB)
                .put("KDB_4BT_20160616_FD_01_05", KB)
                .put("KDB_4BT_20160616_FD_01_06", KB)
                .put("LAG_20160326_FD_01_01", LG)
                .put("LAG_20160326_FD_01_02", LG)
                .put("LAG_20160326_FD_01_03", LG);
        // Runs once inside the static initializer, which the JVM executes under its class
        // initialization lock, so every thread that reads skuBrandMap sees the finished map and
        // its entry count never changes.
        skuBrandMap = builder.build();
    }
}
