/*
 * Holds one immutable row of makeup pattern data, converts it to Android ContentValues keyed by
 * column name, and turns the JSON kept in the extra column back into a MakeupParams. Records come
 * from either constructor or from Builder, whose build calls the nine-argument constructor with
 * empty-string defaults for every field it was not given. MakeupParams keeps its values as raw
 * strings, as they appear in JSON, and its getters parse them on each call, falling back to fixed
 * defaults when a value cannot be parsed. toContentValues writes extra through Gson, and fromJson
 * reads it back, mapping empty text to the shared EMPTY instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.ymk.model.YMKPrimitiveData;

public class PatternRecord {
    /**
     * Shared all-empty parameters, returned by fromJson for empty input and used as Builder's
     * default extra. Its fields are final, so a single instance serves every caller.
     */
    public static final MakeupParams EMPTY = new MakeupParams();
    private final String patternGuid;
    private final String paletteGuid;
    private final String paletteColorIndex;
    private final String source;
    private final int colorCount;
    private final String colorIntensities;
    private final String shineIntensities;
    private final String hiddenIntensity;
    private final MakeupParams extra;

    /**
     * Eight-argument form without a palette color index; that field is set to the empty string, so
     * toContentValues writes "" rather than null to the PaletteColorIndex column.
     */
    public PatternRecord(String patternGuid,
                         String paletteGuid,
                         String source,
                         int colorCount,
                         String colorIntensities,
                         String shineIntensities,
                         String hiddenIntensity,
                         MakeupParams extra) {
        this.patternGuid = patternGuid;
        this.paletteGuid = paletteGuid;
        paletteColorIndex = "";
        this.source = source;
        this.colorCount = colorCount;
        this.colorIntensities = colorIntensities;
        this.shineIntensities = shineIntensities;
        this.hiddenIntensity = hiddenIntensity;
        this.extra = extra;
    }

    /**
     * Full form used by Builder.build; every argument is stored exactly as given, with no null
     * checks.
     */
    public PatternRecord(String patternGuid,
                         String paletteGuid,
                         String paletteColorIndex,
                         String source,
                         int colorCount,
                         String colorIntensities,
                         String shineIntensities,
                         String hiddenIntensity,
                         MakeupParams extra) {
        this.patternGuid = patternGuid;
        this.paletteGuid = paletteGuid;
        this.paletteColorIndex = paletteColorIndex;
        this.source = source;
        this.colorCount = colorCount;
        this.colorIntensities = colorIntensities;
        this.shineIntensities = shineIntensities;
        this.hiddenIntensity = hiddenIntensity;
        this.extra = extra;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public String getSource() {
        return source;
    }

    public String getPaletteColorIndex() {
        return paletteColorIndex;
    }

    public int getColorCount() {
        return colorCount;
    }

    public String getColorIntensities() {
        return colorIntensities;
    }

    /**
     * Reads the shine intensities from extra, not the shineIntensities field passed to the
     * constructors; that field is returned by getRadius instead, so the two getters can return
     * different values.
     */
    public String getShineIntensities() {
        return extra.getShineIntensities();
    }

    /** The value stored in the "Radius" column (the constructors' shineIntensities). */
    public String getRadius() {
        return shineIntensities;
    }

    public String getHiddenIntensity() {
        return hiddenIntensity;
    }

    public MakeupParams getExtra() {
        return extra;
    }

    /**
     * Maps each field to its column name. The shineIntensities field lands in the Radius column,
     * and extra is stored as a Gson JSON string whose keys follow the SerializedName annotations,
     * for example shimmer_color, while gloss keeps its field name as its key.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PatternGUID", patternGuid);
        values.put("PaletteGUID", paletteGuid);
        values.put("PaletteColorIndex", paletteColorIndex);
        values.put("Source", source);
        values.put("ColorCount", colorCount);
        values.put("ColorIntensities", colorIntensities);
        values.put("Radius", shineIntensities);
        values.put("HiddenIntensity", hiddenIntensity);
        values.put("extra", JsonUtils.GSON.toJson(extra, MakeupParams.class));
        return values;
    }

    /**
     * Reverses the extra serialization done in toContentValues. Null or empty text returns EMPTY
     * without calling Gson, so a row with no extra still yields parameters whose getters fall back
     * to their defaults.
     */
    public static MakeupParams fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return EMPTY;
        }

        return JsonUtils.GSON.fromJson(json, MakeupParams.class);
    }

    /**
     * Per-pattern rendering options kept as the strings read from JSON; each int getter parses its
     * string again on every call rather than caching the result.
     */
    @TypeMarker
    public static final class MakeupParams {
        private final String gloss;
        @SerializedName("shimmer_color")
        private final String shimmerColor;
        @SerializedName("shimmer_intensity")
        private final String shimmerIntensity;
        @SerializedName("shimmer_density")
        private final String shimmerDensity;
        @SerializedName("shimmer_granularity")
        private final String shimmerGranularity;
        @SerializedName("browcurvature")
        private final String eyebrowCurvature;
        @SerializedName("browthickness")
        private final String eyebrowThickness;
        @SerializedName("browpositionx")
        private final String eyebrowPositionX;
        @SerializedName("browpositiony")
        private final String eyebrowPositionY;
        @SerializedName("browdefinition")
        private final String eyebrowDefinition;
        @SerializedName("oversizedratio")
        private final String oversizedratio;
        @SerializedName("browheadlocation")
        private final String eyebrowHeadPosition;
        @SerializedName("browtaillocation")
        private final String eyebrowTailPosition;
        @SerializedName("shine_intensities")
        private final String shineIntensities;

        /**
         * Instance with all values empty.
         */
        private MakeupParams() {
            gloss = "";
            shimmerColor = "";
            shimmerIntensity = "";
            shimmerDensity = "";
            shimmerGranularity = "";
            eyebrowCurvature = "";
            eyebrowThickness = "";
            eyebrowPositionX = "";
            eyebrowPositionY = "";
            eyebrowDefinition = "";
            oversizedratio = "";
            eyebrowHeadPosition = "";
            eyebrowTailPosition = "";
            shineIntensities = "";
        }

        public MakeupParams(final String gloss,
                            final String shimmerColor,
                            final String shimmerIntensity,
                            final String shimmerDensity,
                            final String shimmerGranularity,
                            final String eyebrowCurvature,
                            final String eyebrowThickness,
                            final String eyebrowPositionX,
                            final String eyebrowPositionY,
                            final String eyebrowDefinition,
                            final String oversizedratio,
                            final String eyebrowHeadPosition,
                            final String eyebrowTailPosition,
                            final String shineIntensities) {
            this.gloss = gloss;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerDensity = shimmerDensity;
            this.shimmerGranularity = shimmerGranularity;
            this.eyebrowCurvature = eyebrowCurvature;
            this.eyebrowThickness = eyebrowThickness;
            this.eyebrowPositionX = eyebrowPositionX;
            this.eyebrowPositionY = eyebrowPositionY;
            this.eyebrowDefinition = eyebrowDefinition;
            this.oversizedratio = oversizedratio;
            this.eyebrowHeadPosition = eyebrowHeadPosition;
            this.eyebrowTailPosition = eyebrowTailPosition;
            this.shineIntensities = shineIntensities;
        }

        /**
         * Prefixes '#' and lets Color.parseColor read the result, so 'FF00FF' becomes opaque
         * 0xFFFF00FF and an eight-digit value carries its own alpha. An empty or malformed value
         * throws, and the catch returns YMKPrimitiveData.DEFAULT_COLOR instead.
         */
        public int parseShimmerColor() {
            try {
                return Color.parseColor('#' + shimmerColor);
            } catch (Throwable ignore) {
                return YMKPrimitiveData.DEFAULT_COLOR;
            }
        }

        /**
         * @return color hex without leading '#', for example, 'FF00FF'.
         */
        public String getShimmerColorHex() {
            // Unlike parseShimmerColor, this checks only for emptiness: a null or empty value
            // becomes 'FFFFFF', while a malformed value is returned unchanged.
            return TextUtils.isEmpty(shimmerColor) ? "FFFFFF" : shimmerColor;
        }

        /**
         * Gloss, the shimmer values and eyebrow definition fall back to -1 when their string
         * cannot be parsed; the eyebrow curvature, thickness, X and Y position, and head and tail
         * location getters fall back to -1000 instead.
         */
        public int getGloss() {
            return parseIntOrDefault(gloss, -1);
        }

        public int getShimmerIntensity() {
            return parseIntOrDefault(shimmerIntensity, -1);
        }

        public int getShimmerDensity() {
            return parseIntOrDefault(shimmerDensity, -1);
        }

        public int getShimmerGranularity() {
            return parseIntOrDefault(shimmerGranularity, -1);
        }

        public int getEyebrowCurvature() {
            return parseIntOrDefault(eyebrowCurvature, -1000);
        }

        public int getEyebrowThickness() {
            return parseIntOrDefault(eyebrowThickness, -1000);
        }

        public int getEyebrowPositionX() {
            return parseIntOrDefault(eyebrowPositionX, -1000);
        }

        public int getEyebrowPositionY() {
            return parseIntOrDefault(eyebrowPositionY, -1000);
        }

        public int getEyebrowDefinition() {
            return parseIntOrDefault(eyebrowDefinition, -1);
        }

        public int getEyebrowHeadPosition() {
            return parseIntOrDefault(eyebrowHeadPosition, -1000);
        }

        public int getEyebrowTailPosition() {
            return parseIntOrDefault(eyebrowTailPosition, -1000);
        }

        public String getShineIntensities() {
            return shineIntensities;
        }

        /**
         * Integer.valueOf accepts only an optionally signed decimal, so '42' gives 42, but '', '
         * 42', '4.2', null, or a value outside the int range throws and yields defaultVal.
         */
        private int parseIntOrDefault(String value, int defaultVal) {
            try {
                return Integer.valueOf(value);
            } catch (Throwable ignore) {
                return defaultVal;
            }
        }
    }

    /**
     * Collects fields one setter at a time, each returning this for chaining. Unset strings stay
     * empty, colorCount stays 0 and extra stays EMPTY, so build passes null only when a setter was
     * given null.
     */
    public static class Builder {
        private String patternGuid = "";
        private String paletteGuid = "";
        private String paletteColorIndex = "";
        private String source = "";
        private int colorCount;
        private String colorIntensities = "";
        private String shineIntensities = "";
        private String hiddenIntensity = "";
        private MakeupParams extra = EMPTY;

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public Builder setPaletteColorIndex(String paletteColorIndex) {
            this.paletteColorIndex = paletteColorIndex;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setColorCount(int colorCount) {
            this.colorCount = colorCount;
            return this;
        }

        public Builder setColorIntensities(String colorIntensities) {
            this.colorIntensities = colorIntensities;
            return this;
        }

        /** The value for the "Radius" column. */
        public Builder setShineIntensities(String shineIntensities) {
            this.shineIntensities = shineIntensities;
            return this;
        }

        /**
         * Stores its argument as hiddenIntensity, which build passes on and toContentValues writes
         * to the HiddenIntensity column; the Radius column takes the value given to
         * setShineIntensities.
         */
        public Builder setRadius(String shineIntensities) {
            hiddenIntensity = shineIntensities;
            return this;
        }

        public Builder setExtra(MakeupParams extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Calls the nine-argument constructor, so a palette color index set here reaches the
         * record, whereas the eight-argument constructor always leaves it empty.
         */
        public PatternRecord build() {
            return new PatternRecord(patternGuid, paletteGuid, paletteColorIndex, source, colorCount,
                    colorIntensities, shineIntensities, hiddenIntensity, extra);
        }
    }
}
