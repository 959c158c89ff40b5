/*
 * Keeps a fixed in-app catalog of hat and wig entries and merges it into SKU pattern lists. Each
 * entry holds an id, a thumbnail path, an optional title and a free flag, and lives in one of two
 * insertion-ordered maps filled once in a static initializer. withCatalogItems copies the caller's
 * list, drops every item whose pattern id is a catalog key for the given mode, and then appends
 * one pattern per catalog entry, each built with SkuManager2.DEFAULT_SKU. findCatalogEntry and
 * isCatalogId look ids up in the same maps. Only HAT and WIG have catalogs; any other mode leaves
 * lists unchanged and finds no entries.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.common.PfCommon;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

public class MakeupSkuHelper {

    // Replaces items that have a built-in catalog entry with the built-in catalog for the mode.
    public static List<SkuUnit2.Pattern2> withCatalogItems(BeautyMode beautyMode, List<SkuUnit2.Pattern2> skuItemList) {
        // Works on a copy, so the caller's list is never modified. The loop walks the original
        // while removing from the copy, which avoids a ConcurrentModificationException. For WIG,
        // the input [180619_color_wig_03, X], where X has no wig entry, yields [X] followed by all
        // 27 wig patterns in map order. A catalog item in the input is therefore replaced by a
        // DEFAULT_SKU pattern, and any other SKU it carried is lost.
        List<SkuUnit2.Pattern2> results = new ArrayList<>(skuItemList);
        List<SkuUnit2.Pattern2> catalogItems = catalogItems(beautyMode);
        if (null != catalogItems) {
            for (SkuUnit2.Pattern2 item : skuItemList) {
                // Each visit removes one element equal to item. If the same catalog item appears
                // twice, it is visited twice, so both copies are dropped before the single catalog
                // copy is appended.
                if (null != findCatalogEntry(item.getPatternId(), beautyMode)) {
                    results.remove(item);
                }
            }

            // Catalog items always come after the caller's remaining items. Their order follows
            // map insertion order, not the input order.
            results.addAll(catalogItems);
        }

        return results;
    }

    /**
     * Returns one pattern per entry of the mode's map, in insertion order, each pairing
     * DEFAULT_SKU with the entry's item id. Modes without a catalog give an empty list, never
     * null.
     */
    private static List<SkuUnit2.Pattern2> catalogItems(BeautyMode beautyMode) {
        List<SkuUnit2.Pattern2> catalogItems = new ArrayList<>();
        Collection<SkuCatalogEntry> catalogEntries = Collections.emptyList();
        // Switching on a null enum throws NullPointerException, so beautyMode must not be null
        // here or in findCatalogEntry.
        switch (beautyMode) {
            case HAT:
                catalogEntries = SkuCatalogEntry.hats.values();
                break;
            case WIG:
                catalogEntries = SkuCatalogEntry.wigs.values();
                break;
            default:
                break;
        }
        for (SkuCatalogEntry entry : catalogEntries) {
            catalogItems.add(new SkuUnit2.Pattern2(SkuManager2.DEFAULT_SKU, entry.getItemId()));
        }

        return catalogItems;
    }

    /**
     * Looks the id up only in the map for the given mode. A hat id asked for under WIG, or any id
     * under another mode, returns null. A null id also returns null, because LinkedHashMap accepts
     * null keys in get.
     */
    public static SkuCatalogEntry findCatalogEntry(String id, BeautyMode beautyMode) {
        switch (beautyMode) {
            case HAT:
                return SkuCatalogEntry.hats.get(id);
            case WIG:
                return SkuCatalogEntry.wigs.get(id);
            default:
                return null;
        }
    }

    /**
     * Unlike findCatalogEntry, this ignores the mode and reports true if either map holds the id.
     */
    public static boolean isCatalogId(String id) {
        return SkuCatalogEntry.hats.containsKey(id) || SkuCatalogEntry.wigs.containsKey(id);
    }

    /**
     * Fields start as null and false until set. free can only be switched on, never back off. A
     * builder can be reused, and each build snapshots its current values.
     */
    public static class SkuItemBuilder {
        private String itemId;
        private String thumbPath;
        private String title;
        private boolean free;

        public SkuItemBuilder setItemId(String s) {
            itemId = s;
            return this;
        }

        public SkuItemBuilder setThumbPath(String s) {
            thumbPath = s;
            return this;
        }

        public SkuItemBuilder setTitle(String s) {
            title = s;
            return this;
        }

        public SkuItemBuilder setFree() {
            free = true;
            return this;
        }

        public SkuCatalogEntry build() {
            return new MakeupSkuHelper.SkuCatalogEntry(itemId, thumbPath, title, free);
        }
    }

    /**
     * Immutable value holding one catalog item. The static maps are keyed by item id. Their
     * insertion order becomes the order in which catalogItems appends patterns.
     */
    public static class SkuCatalogEntry {
        public static Map<String, SkuCatalogEntry> hats;
        public static Map<String, SkuCatalogEntry> wigs;

        static {
            // Hat entries set neither a title nor the free flag, so getTitle returns null and
            // isFree returns false for all 8 hats.
            hats = new LinkedHashMap<>();
            hats.put("161019_hats_04", new SkuItemBuilder().setItemId("161019_hats_04").setThumbPath("hat/thumb/thumb_161019_hats_04.jpg").build());
            hats.put("161019_hats_05", new SkuItemBuilder().setItemId("161019_hats_05").setThumbPath("hat/thumb/thumb_161019_hats_05.jpg").build());
            hats.put("161019_hats_06", new SkuItemBuilder().setItemId("161019_hats_06").setThumbPath("hat/thumb/thumb_161019_hats_06.jpg").build());
            hats.put("161019_hats_07", new SkuItemBuilder().setItemId("161019_hats_07").setThumbPath("hat/thumb/thumb_161019_hats_07.jpg").build());
            hats.put("161019_hats_08", new SkuItemBuilder().setItemId("161019_hats_08").setThumbPath("hat/thumb/thumb_161019_hats_08.jpg").build());
            hats.put("161019_hats_09", new SkuItemBuilder().setItemId("161019_hats_09").setThumbPath("hat/thumb/thumb_161019_hats_09.jpg").build());
            hats.put("161019_hats_10", new SkuItemBuilder().setItemId("161019_hats_10").setThumbPath("hat/thumb/thumb_161019_hats_10.jpg").build());
            hats.put("161019_hats_11", new SkuItemBuilder().setItemId("161019_hats_11").setThumbPath("hat/thumb/thumb_161019_hats_11.jpg").build());

            // Titles are resolved once, when this class is first loaded. PfCommon must
            // already hold a context by then, and later locale changes are not reflected.
            wigs = new LinkedHashMap<>();
            // The fifteen 180619_color_wig entries are built with setFree, so isFree returns true
            // for them.
            wigs.put("180619_color_wig_01", new SkuItemBuilder().setItemId("180619_color_wig_01").setThumbPath("wig/thumb/180619_color_wig_01_thumb.jpg").setTitle(resolveString(R.string.wig_beach_wave)).setFree().build());
            wigs.put("180619_color_wig_02", new SkuItemBuilder().setItemId("180619_color_wig_02").setThumbPath("wig/thumb/180619_color_wig_02_thumb.jpg").setTitle(resolveString(R.string.wig_baby_blonde)).setFree().build());
            wigs.put("180619_color_wig_03", new SkuItemBuilder().setItemId("180619_color_wig_03").setThumbPath("wig/thumb/180619_color_wig_03_thumb.jpg").setTitle(resolveString(R.string.wig_chill_brown)).setFree().build());
            wigs.put("180619_color_wig_04", new SkuItemBuilder().setItemId("180619_color_wig_04").setThumbPath("wig/thumb/180619_color_wig_04_thumb.jpg").setTitle(resolveString(R.string.wig_pixie_cute)).setFree().build());
            wigs.put("180619_color_wig_05", new SkuItemBuilder().setItemId("180619_color_wig_05").setThumbPath("wig/thumb/180619_color_wig_05_thumb.jpg").setTitle(resolveString(R.string.wig_rockstar)).setFree().build());
            wigs.put("180619_color_wig_06", new SkuItemBuilder().setItemId("180619_color_wig_06").setThumbPath("wig/thumb/180619_color_wig_06_thumb.jpg").setTitle(resolveString(R.string.wig_hot_bob)).setFree().build());
            wigs.put("180619_color_wig_07", new SkuItemBuilder().setItemId("180619_color_wig_07").setThumbPath("wig/thumb/180619_color_wig_07_thumb.jpg").setTitle(resolveString(R.string.wig_ombre_blue)).setFree().build());
            wigs.put("180619_color_wig_08", new SkuItemBuilder().setItemId("180619_color_wig_08").setThumbPath("wig/thumb/180619_color_wig_08_thumb.jpg").setTitle(resolveString(R.string.wig_pink_doll)).setFree().build());
            wigs.put("180619_color_wig_09", new SkuItemBuilder().setItemId("180619_color_wig_09").setThumbPath("wig/thumb/180619_color_wig_09_thumb.jpg").setTitle(resolveString(R.string.wig_edgy_blonde)).setFree().build());
            wigs.put("180619_color_wig_10", new SkuItemBuilder().setItemId("180619_color_wig_10").setThumbPath("wig/thumb/180619_color_wig_10_thumb.jpg").setTitle(resolveString(R.string.wig_aqua_glam)).setFree().build());
            wigs.put("180619_color_wig_11", new SkuItemBuilder().setItemId("180619_color_wig_11").setThumbPath("wig/thumb/180619_color_wig_11_thumb.jpg").setTitle(resolveString(R.string.wig_buck_wild)).setFree().build());
            wigs.put("180619_color_wig_12", new SkuItemBuilder().setItemId("180619_color_wig_12").setThumbPath("wig/thumb/180619_color_wig_12_thumb.jpg").setTitle(resolveString(R.string.wig_guys_night)).setFree().build());
            wigs.put("180619_color_wig_13", new SkuItemBuilder().setItemId("180619_color_wig_13").setThumbPath("wig/thumb/180619_color_wig_13_thumb.jpg").setTitle(resolveString(R.string.wig_clean_cut)).setFree().build());
            wigs.put("180619_color_wig_14", new SkuItemBuilder().setItemId("180619_color_wig_14").setThumbPath("wig/thumb/180619_color_wig_14_thumb.jpg").setTitle(resolveString(R.string.wig_spiked_up)).setFree().build());
            wigs.put("180619_color_wig_15", new SkuItemBuilder().setItemId("180619_color_wig_15").setThumbPath("wig/thumb/180619_color_wig_15_thumb.jpg").setTitle(resolveString(R.string.wig_dark_glaze)).setFree().build());
            // This wig and the eleven after it skip setFree, so isFree returns false for them.
            wigs.put("Bouncy_Bob_wig_160225", new SkuItemBuilder().setItemId("Bouncy_Bob_wig_160225").setThumbPath("wig/thumb/Bouncy_Bob_wig_160225.jpg").setTitle(resolveString(R.string.wig_monroe)).build());
            wigs.put("patten_wig_05", new SkuItemBuilder().setItemId("patten_wig_05").setThumbPath("wig/thumb/patten_wig_05.jpg").setTitle(resolveString(R.string.wig_pixie)).build());
            wigs.put("patten_wig_a01", new SkuItemBuilder().setItemId("patten_wig_a01").setThumbPath("wig/thumb/patten_wig_a01.jpg").setTitle(resolveString(R.string.wig_envy)).build());
            // The map key and the thumbnail file name differ here, so a thumbnail path cannot be
            // derived from an id. Read it from getThumbPath.
            wigs.put("wig_20151119_01", new SkuItemBuilder().setItemId("wig_20151119_01").setThumbPath("wig/thumb/patten_wig_20151119_01.jpg").setTitle(resolveString(R.string.wig_wavy_braids)).build());
            wigs.put("Mermaid_wig_160224", new SkuItemBuilder().setItemId("Mermaid_wig_160224").setThumbPath("wig/thumb/Mermaid_wig_160224.jpg").setTitle(resolveString(R.string.wig_angela)).build());
            wigs.put("Victoria_wig_160225", new SkuItemBuilder().setItemId("Victoria_wig_160225").setThumbPath("wig/thumb/Victoria_wig_160225.jpg").setTitle(resolveString(R.string.wig_princess)).build());
            wigs.put("patten_wig_07", new SkuItemBuilder().setItemId("patten_wig_07").setThumbPath("wig/thumb/patten_wig_07.jpg").setTitle(resolveString(R.string.wig_echo)).build());
            wigs.put("Harmony_wig_160224", new SkuItemBuilder().setItemId("Harmony_wig_160224").setThumbPath("wig/thumb/Harmony_wig_160224.jpg").setTitle(resolveString(R.string.wig_wavy)).build());
            wigs.put("Grace_wig_160226", new SkuItemBuilder().setItemId("Grace_wig_160226").setThumbPath("wig/thumb/Grace_wig_160226.jpg").setTitle(resolveString(R.string.wig_lob)).build());
            wigs.put("Dashing_wig_160226", new SkuItemBuilder().setItemId("Dashing_wig_160226").setThumbPath("wig/thumb/Dashing_wig_160226.jpg").setTitle(resolveString(R.string.wig_lopez)).build());
            wigs.put("patten_wig_20150313_01", new SkuItemBuilder().setItemId("patten_wig_20150313_01").setThumbPath("wig/thumb/patten_wig_20150313_01.jpg").setTitle(resolveString(R.string.wig_cinderella)).build());
            wigs.put("patten_wig_20150313_02", new SkuItemBuilder().setItemId("patten_wig_20150313_02").setThumbPath("wig/thumb/patten_wig_20150313_02.jpg").setTitle(resolveString(R.string.wig_stepmother)).build());
        }

        private final String itemId;
        private final String thumbPath;
        private final String title;
        private final boolean free;

        /**
         * Package-private, so code outside this package obtains entries only through
         * SkuItemBuilder or the static maps.
         */
        SkuCatalogEntry(String itemId, String thumbPath, String title, boolean free) {
            this.itemId = itemId;
            this.thumbPath = thumbPath;
            this.title = title;
            this.free = free;
        }

        public String getItemId() {
            return itemId;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public String getTitle() {
            return title;
        }

        public boolean isFree() {
            return free;
        }

        /**
         * Resolves the string through the context held by PfCommon. A missing context makes the
         * static initializer, and with it the first use of the catalog, fail.
         */
        private static String resolveString(int id) {
            return PfCommon.getContext().getString(id);
        }
    }
}
