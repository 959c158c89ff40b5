/*
 * Pairs a SKU's raw JSON object with its parsed metadata. The constructor rejects null for either,
 * so neither getter returns null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import java.util.Objects;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

public final class SkuRecord {
    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuRecord(JSONObject json, SkuMetadata metadata) {
        this.json = Objects.requireNonNull(json);
        this.metadata = Objects.requireNonNull(metadata);
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }
}
