/*
 * Builds launcher promote tile analytics events named "YMK_Launcher_Promote_Tile" and passes "1"
 * to the base constructor. A PromoteTileEventBuilder records the country code, and setTile adds
 * the tile's id, position and total. The event constructor starts from buildOperationMap for the
 * operation and merges the builder's entries over it. Apart from that, two static maps hold
 * boolean and integer flags keyed by type string, and all callers share them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerPrototype;

public class YMKLauncherPromoteTileEvent extends BaseEvent {

    private final static Map<String, Boolean> booleanFlags = new HashMap<>();

    private final static Map<String, Integer> intFlags = new HashMap<>();

    public static boolean getFlag(String type) {
        Boolean value = booleanFlags.get(type);
        // A type that was never set reads as false.
        return value != null ? value : false;
    }

    public static void setFlag(String type, boolean enabled) {
        booleanFlags.put(type, enabled);
    }

    public static int getIntFlag(String type) {
        Integer value = intFlags.get(type);
        // A type that was never set reads as -1.
        return value != null ? value : -1;
    }

    public static void setIntFlag(String type, int value) {
        intFlags.put(type, value);
    }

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

    public static final class PromoteTileEventBuilder {
        private final Operation operation;
        Map<String, String> params = new HashMap<>();

        public PromoteTileEventBuilder(Operation operation) {
            this.operation = operation;
            params.put("app_country", RegionUtils.getCountryCode());
        }

        /**
         * Writes the tile's index and total as strings. For example, index 3 of 8 tiles gives
         * tile_sequence "3" and total_tile "8".
         */
        public PromoteTileEventBuilder setTile(BannerPrototype.BannerInfo tile) {
            params.put("tile_id", tile.bannerId);
            params.put("tile_sequence", String.valueOf(tile.index));
            params.put("total_tile", String.valueOf(tile.total));
            return this;
        }
    }

    public YMKLauncherPromoteTileEvent(PromoteTileEventBuilder builder) {
        super("YMK_Launcher_Promote_Tile", "1");

        Map<String, String> params = buildOperationMap(builder.operation.getName());
        // Builder entries override base keys with the same name.
        params.putAll(builder.params);
        addCommonParams(params);
    }

}
