/*
 * Describes a SKU set list reply that Gson fills reflectively. Each SKU set in the result list is
 * wrapped in an envelope with guid, type, expiry and last-modified data, and getPayloads unwraps
 * those envelopes into a plain list. Each SKU set carries its items as pairs of SKU and item guids
 * and its supported patterns with color references and ombre values. Gson uses the package-private
 * no-argument constructors, which fill defaults for keys the JSON lacks. The public constructors
 * let other code build the same objects directly.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;

@TypeMarker
@SuppressWarnings("unused") // Deserialized by Gson reflectively.
public final class SkuSetListResponse extends GsonBaseResponse {

    /**
     * Copies each envelope's payload, in order, into a new list; an envelope without a payload key
     * adds a null entry.
     */
    public List<SkuSet2> getPayloads() {
        final List<SkuSet2> skuSet2s = new ArrayList<>();
        for (final SkuSetEnvelope skuSetEnvelope : result) {
            skuSet2s.add(skuSetEnvelope.payload);
        }
        return skuSet2s;
    }

    /**
     * Starts as an immutable empty list that Gson replaces when the reply has a result array, so a
     * reply without one gives getPayloads an empty list.
     */
    private final List<SkuSetEnvelope> result = Collections.emptyList();

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class SkuSetEnvelope {
        public SkuSetEnvelope() {
            guid = "";
            type = "";
            // Unlike the string fields, payload has no default and stays null when the key is
            // absent.
            payload = null;
            expiredDate = "";
            lastModified = 0L;
        }

        public final String guid;

        public final String type;

        public final SkuSet2 payload;

        public final String expiredDate;

        public final long lastModified;
    }

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class SkuSet2 {
        /**
         * Positional constructor for building a set outside JSON parsing; the lists are stored as
         * given, and the getters expose them only read-only.
         */
        public SkuSet2(String skuSetId,
                       String type,
                       String name,
                       String thumbnail,
                       String shoppingUrl,
                       String vendor,
                       String customerId,
                       int makeupVersion,
                       long lastModified,
                       List<SkuItemRef> items,
                       List<SupportedPattern> supportedPatterns) {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        /**
         * Gson's constructor: keys missing from the JSON leave empty strings, zeros and empty
         * lists.
         */
        SkuSet2() {
            skuSetId = "";
            type = "";
            name = "";
            thumbnail = "";
            shoppingUrl = "";
            vendor = "";
            customerId = "";
            makeupVersion = 0;
            lastModified = 0L;
            items = Collections.emptyList();
            supportedPatterns = Collections.emptyList();
        }

        @SerializedName("skuset_id")
        public final String skuSetId;

        public final String type;

        public final String name;

        public final String thumbnail;

        @SerializedName("shopping_url")
        public final String shoppingUrl;

        public final String vendor;

        @SerializedName("customer_id")
        public final String customerId;

        @SerializedName("makeup_version")
        public final int makeupVersion;

        public final long lastModified;

        /**
         * Returns a read-only view, so callers cannot change the stored list.
         */
        public List<SkuItemRef> getItems() {
            return Collections.unmodifiableList(items);
        }

        private final List<SkuItemRef> items;

        public List<SupportedPattern> getSupportedPatterns() {
            return Collections.unmodifiableList(supportedPatterns);
        }

        @SerializedName("supported_patterns")
        private final List<SupportedPattern> supportedPatterns;
    }

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class SkuItemRef {
        public SkuItemRef(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }

        /**
         * Gson's constructor; a ref that lacks either guid keeps an empty string for it.
         */
        SkuItemRef() {
            skuGuid = "";
            itemGuid = "";
        }

        @SerializedName("sku_guid")
        public final String skuGuid;

        @SerializedName("item_guid")
        public final String itemGuid;
    }

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class SupportedPattern {
        /**
         * Takes color references of the database pattern type, the same type the parsed list
         * holds.
         */
        public SupportedPattern(String patternGuid,
                                String thumbnail,
                                float ombreRange,
                                float ombreLineOffset,
                                List<SkuSetSupportedPattern.ColorReference> colorReferences) {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        SupportedPattern() {
            patternGuid = "";
            thumbnail = "";
            colorReferences = Collections.emptyList();
            // When the JSON omits them, ombre_range defaults to 0.4 and ombre_line_offset to 0.
            ombreRange = 0.4f;
            ombreLineOffset = 0;
        }

        @SerializedName("pattern_guid")
        public final String patternGuid;

        public final String thumbnail;

        /**
         * Read-only view of the stored color references.
         */
        public List<SkuSetSupportedPattern.ColorReference> getColorReferences() {
            return Collections.unmodifiableList(colorReferences);
        }

        @SerializedName("color_references")
        private final List<SkuSetSupportedPattern.ColorReference> colorReferences;

        @SerializedName("ombre_range")
        public final float ombreRange;

        @SerializedName("ombre_line_offset")
        public final float ombreLineOffset;
    }
}
