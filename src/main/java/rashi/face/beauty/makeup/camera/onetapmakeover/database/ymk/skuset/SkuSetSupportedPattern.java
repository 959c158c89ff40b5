/*
 * Holds one row of the SkuSetSupportedPattern table: a sku set id, a pattern GUID and a metadata
 * JSON string. The metadata can be read three ways: as raw text, as a map keyed by MetadataKeys,
 * or as the typed SkuSetPatternMetadata. The COLOR_REFERENCES value is itself a JSON string, so
 * getColorReferences parses twice. SkuSetSupportedPatternDao writes rows through toContentValues
 * and reads them back with the same column names.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset;

import android.content.ContentValues;

import keep.annotation.KeepNames;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.TypeMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public class SkuSetSupportedPattern
{
    /**
     * Gson matches enum map keys by constant name, so these names must be spelled exactly as the
     * metadata JSON keys.
     */
    @KeepNames
    public enum MetadataKeys
    {
        THUMBNAIL,
        COLOR_REFERENCES,
        OMBRE_RANGE,
        OMBRE_LINE_OFFSET
    }

    /**
     * Gson fills the final fields by reflection; the no-argument constructor sets the values that
     * stay in place when a key is missing from the JSON.
     */
    @TypeMarker
    public static final class ColorReference
    {
        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
        @SerializedName("shine_intensity")
        public final int shineIntensity;

        ColorReference()
        {
            this.paletteGuid = "";
            this.paletteColorIndex = 0;
            this.colorIntensity = 0;
            this.shineIntensity = 0;
        }
    }

    /**
     * Constant names copy the SerializedName strings of ColorReference one for one.
     */
    @KeepNames
    public enum ColorReferenceKeys
    {
        palette_guid,
        palette_color_index,
        color_intensity,
        shine_intensity
    }

    private final String skuSetId;
    private final String patternGuid;
    private final String metadata;

    public SkuSetSupportedPattern(SkuSetSupportedPatternBuilder builder)
    {
        this.skuSetId = builder.skuSetId;
        this.patternGuid = builder.patternGuid;
        this.metadata = builder.metadata;
    }

    public String getSkuSetId()
    {
        return skuSetId;
    }

    public String getPatternGuid()
    {
        return patternGuid;
    }

    public String getMetadata()
    {
        return metadata;
    }

    /**
     * Parses the whole metadata string again on every call. A null metadata string gives a null
     * map, and then callers such as getColorReferences fail when they call get on it.
     */
    public Map<MetadataKeys, String> getMetadataMap()
    {
        return GsonBaseResponse.GSON.fromJson(this.metadata, new TypeToken<Map<MetadataKeys, String>>()
        {
        }.getType());
    }

    /**
     * The keys must match what SkuSetSupportedPatternDao.cursorToPattern reads.
     */
    public ContentValues toContentValues()
    {
        ContentValues row = new ContentValues();
        row.put("SkuSetId", this.skuSetId);
        row.put("PatternGuid", this.patternGuid);
        row.put("Metadata", this.metadata);
        return row;
    }

    public static class SkuSetSupportedPatternBuilder
    {
        private final String skuSetId;
        private String patternGuid;
        private String metadata;

        public SkuSetSupportedPatternBuilder(String skuSetId)
        {
            this.skuSetId = skuSetId;
        }

        /**
         * Copies all three fields of an existing pattern, so one field can be changed and a new
         * instance built while the source stays unchanged.
         */
        public SkuSetSupportedPatternBuilder(SkuSetSupportedPattern source)
        {
            this.skuSetId = source.getSkuSetId();
            this.patternGuid = source.getPatternGuid();
            this.metadata = source.getMetadata();
        }

        public SkuSetSupportedPatternBuilder setPatternGuid(String patternGuid)
        {
            this.patternGuid = patternGuid;
            return this;
        }

        public SkuSetSupportedPatternBuilder setMetadata(String metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public SkuSetSupportedPattern build()
        {
            return new SkuSetSupportedPattern(this);
        }
    }

    // The COLOR_REFERENCES metadata entry holds a JSON array of color references.
    public List<ColorReference> getColorReferences()
    {
        // First parses metadata into a map, then parses the COLOR_REFERENCES string as an array.
        // For example, an entry holding [{"palette_guid":"g","palette_color_index":2}] gives one
        // ColorReference with index 2 and intensities 0. If the key is missing, get returns null
        // and Gson returns a null list.
        return GsonBaseResponse.GSON.fromJson(getMetadataMap().get(MetadataKeys.COLOR_REFERENCES),
                             new TypeToken<ArrayList<ColorReference>>() {}.getType());
    }

    /**
     * Parses the same JSON into fixed fields. COLOR_REFERENCES stays as unparsed JSON text here.
     */
    public SkuSetPatternMetadata parseMetadataObject()
    {
        return GsonBaseResponse.GSON.fromJson(this.getMetadata(), SkuSetPatternMetadata.class);
    }

    /**
     * Field names are the upper-case metadata keys, matching MetadataKeys.
     */
    @TypeMarker
    public static final class SkuSetPatternMetadata
    {
        public String COLOR_REFERENCES;
        public String THUMBNAIL;
        public String OMBRE_RANGE;
        public String OMBRE_LINE_OFFSET;
    }
}
