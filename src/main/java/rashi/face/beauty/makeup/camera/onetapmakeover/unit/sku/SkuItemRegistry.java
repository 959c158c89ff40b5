/*
 * Holds a Pattern2 and Palette pair for each SKU GUID, so callers can look up either part from a
 * SkuMetadata. Every method keys on metadata.getSkuGuid(), so two metadata objects with the same
 * GUID share one entry.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

final class SkuItemRegistry {

    static class SkuItemEntry {
        SkuUnit2.Pattern2 first;
        SkuUnit2.Palette second;

        SkuItemEntry(SkuUnit2.Pattern2 first, SkuUnit2.Palette second) {
            this.first = first;
            this.second = second;
        }
    }

    private final Map<String, SkuItemEntry> items = new HashMap<>();

    void put(SkuMetadata metadata, SkuItemEntry entry) {
        // A second put for the same GUID replaces the earlier pair.
        items.put(metadata.getSkuGuid(), entry);
    }

    boolean contains(SkuMetadata metadata) {
        return items.get(metadata.getSkuGuid()) != null;
    }

    SkuUnit2.Pattern2 getPrimary(SkuMetadata metadata) {
        SkuItemEntry entry = items.get(metadata.getSkuGuid());
        // Returns null both when the GUID is absent and when the stored pattern is null.
        return entry != null ? entry.first : null;
    }

    SkuUnit2.Palette getSecondary(SkuMetadata metadata) {
        SkuItemEntry entry = items.get(metadata.getSkuGuid());
        return entry != null ? entry.second : null;
    }

    void clear() {
        items.clear();
    }
}
