/*
 * Holds an effect's data as JSON and builds its row. ShapeBuilder and ParamBuilder fill a private
 * JSONObject through put, and build() turns it into text and back through parse, so each Shape or
 * Params gets its own object. Getters read keys with opt* calls and return a per-key fallback (-1,
 * -1000, 0 or an empty string) when a key is missing, so a missing value reads the same as that
 * fallback written explicitly. TemplateParams reads intensity, softness and SKU set from one Shape
 * and one Params. EffectTemplateBuilder gathers an effect's strings, starting from empty text and
 * "{}" JSON, and build() hands the builder itself to an EffectItem, which reads its fields
 * directly.
 */
package com.pf.ymk.template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of a template effect: its shape (intensities and the eyebrow shape values), its
 * params (palette, SKU, indexes, ...), both kept as JSON in the template database, and the
 * builder of the effect row itself.
 */
public final class EffectTemplates
{
    /**
     * Only static helpers and nested types live here, so the private constructor keeps it from
     * being instantiated.
     */
    private EffectTemplates() {}

    /**
     * Null, empty and malformed text all give an empty object, so every getter then returns its
     * fallback; for example, parse("{bad") yields {} and getIntensity() gives -1.
     */
    static JSONObject parse(String json)
    {
        try {
            return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Turns the checked JSONException of JSONObject.put into an unchecked IllegalArgumentException
     * whose message is the key, so the builder setters chain without try blocks; the JSON library
     * throws, for example, on a NaN or infinite number.
     */
    static void put(JSONObject json, String key, Object value)
    {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** Intensities and eyebrow shape values; -1000 (or -1) marks a value that is not set. */
    public static class Shape
    {
        /**
         * toJson and toJsonObject both return this same object, not a copy, so edits made through
         * either change what every getter reads.
         */
        final JSONObject json;

        Shape(JSONObject json)
        {
            this.json = json;
        }

        public JSONObject toJson()
        {
            return json;
        }

        public JSONObject toJsonObject()
        {
            return json;
        }

        /**
         * optInt also accepts a double or a numeric string and truncates it, so 7.9 reads as 7; -1
         * comes back when the key is absent or the value is not numeric.
         */
        public int getIntensity() { return json.optInt("intensity", -1); }
        public int getHiddenIntensity() { return json.optInt("hidden_intensity", -1); }
        public int getRadius() { return json.optInt("radius", -1); }
        public int getStyle() { return json.optInt("style", -1); }
        public int getBrowDefinition() { return json.optInt("brow_definition", -1); }
        public int getBrowCurvature() { return json.optInt("brow_curvature", -1000); }
        public int getBrowThickness() { return json.optInt("brow_thickness", -1000); }
        public int getBrowPositionX() { return json.optInt("brow_position_x", -1000); }
        public int getBrowPositionY() { return json.optInt("brow_position_y", -1000); }
        public int getBrowHeadLocation() { return json.optInt("brow_head_location", -1000); }
        public int getBrowTailLocation() { return json.optInt("brow_tail_location", -1000); }
        /**
         * The float getters read the stored number as a double and narrow it to float.
         */
        public float getWidth() { return (float) json.optDouble("width", -1000); }
        public float getHeight() { return (float) json.optDouble("height", -1000); }
        public float getSlant() { return (float) json.optDouble("slant", -1000); }
        public float getThickness() { return (float) json.optDouble("thickness", -1000); }
        public float getDensity() { return (float) json.optDouble("density", -1000); }

        public static final class ShapeBuilder
        {
            /**
             * Filled only by the setters and never handed out; build() serializes it, so later
             * setter calls on the same builder leave an already built Shape unchanged.
             */
            private final JSONObject json = new JSONObject();

            public ShapeBuilder setIntensity(int value) { put(json, "intensity", value); return this; }
            /**
             * Same as setIntensity; both write the "intensity" key that getIntensity reads.
             */
            public ShapeBuilder withIntensity(int value) { return setIntensity(value); }
            public ShapeBuilder setShineIntensity(int value) { put(json, "shine_intensity", value); return this; }
            public ShapeBuilder setRadius(int value) { put(json, "radius", value); return this; }
            public ShapeBuilder withStyle(int style) { put(json, "style", style); return this; }

            /**
             * Writes the seven keys the getBrow* getters read in one call; calling it again
             * replaces all seven.
             */
            public ShapeBuilder setBrowParams(int definition, int curvature, int thickness, int positionX, int positionY,
                                              int headLocation, int tailLocation)
            {
                put(json, "brow_definition", definition);
                put(json, "brow_curvature", curvature);
                put(json, "brow_thickness", thickness);
                put(json, "brow_position_x", positionX);
                put(json, "brow_position_y", positionY);
                put(json, "brow_head_location", headLocation);
                put(json, "brow_tail_location", tailLocation);
                return this;
            }

            /** The eyebrow shape: size, slant, thickness, density and offset. */
            public ShapeBuilder withParams(float width, float height, float slant, float thickness, float density,
                                           float offsetX, float offsetY)
            {
                put(json, "width", width);
                put(json, "height", height);
                put(json, "slant", slant);
                put(json, "thickness", thickness);
                put(json, "density", density);
                put(json, "offset_x", offsetX);
                put(json, "offset_y", offsetY);
                return this;
            }

            /**
             * The round trip through text and parse gives the Shape its own JSONObject, so the
             * builder stays usable and its later changes do not reach the built value.
             */
            public Shape build()
            {
                return new Shape(parse(json.toString()));
            }
        }
    }

    /** Palette, SKU and index values of an effect. */
    public static class Params
    {
        /**
         * Shared in the same way as Shape.json: both toJson methods return this object itself.
         */
        final JSONObject json;

        Params(JSONObject json)
        {
            this.json = json;
        }

        public JSONObject toJson()
        {
            return json;
        }

        public JSONObject toJsonObject()
        {
            return json;
        }

        /**
         * optString gives an empty string, not null, when the key is absent.
         */
        public String getPaletteGuid() { return json.optString("palette_guid"); }
        public int getGlobalIntensity() { return json.optInt("global_intensity", -1); }
        public int getColoredMaskIndex() { return json.optInt("colored_mask_index", -1); }
        public int getMaskIndex() { return json.optInt("pattern_mask_index", -1); }
        public int getPaletteColorIndex() { return json.optInt("palette_color_index", -1); }
        public String getPosition() { return json.optString("position"); }
        /**
         * Unlike the index getters above, a missing index reads as 0, the same as an explicit
         * index 0.
         */
        public int getIndex() { return json.optInt("index", 0); }
        public String getFoundationIntensityMode() { return json.optString("foundation_intensity_mode"); }
        public String getSkuSet() { return json.optString("sku_set"); }
        /**
         * The ombre values also fall back to 0, not to a not-set marker.
         */
        public float getOmbreRange() { return (float) json.optDouble("ombre_range", 0); }
        public float getOmbreLineOffset() { return (float) json.optDouble("ombre_line_offset", 0); }

        public static final class ParamBuilder
        {
            private final JSONObject json = new JSONObject();

            public ParamBuilder setPaletteGuid(String guid) { put(json, "palette_guid", guid); return this; }
            public ParamBuilder setVersion(float version) { put(json, "version", version); return this; }
            public ParamBuilder setGlobalIntensity(int value) { put(json, "global_intensity", value); return this; }
            public ParamBuilder setColoredMaskIndex(int value) { put(json, "colored_mask_index", value); return this; }
            /**
             * setPosition and withPosition both write "position", so whichever is called last
             * wins.
             */
            public ParamBuilder setPosition(String position) { put(json, "position", position); return this; }
            public ParamBuilder setFoundationIntensityMode(String mode) { put(json, "foundation_intensity_mode", mode); return this; }
            public ParamBuilder setSkuSet(String sku) { put(json, "sku_set", sku); return this; }
            public ParamBuilder setOmbreRange(float value) { put(json, "ombre_range", value); return this; }
            public ParamBuilder setOmbreLineOffset(float value) { put(json, "ombre_line_offset", value); return this; }
            public ParamBuilder setPatternMaskIndex(int value) { put(json, "pattern_mask_index", value); return this; }
            public ParamBuilder setPaletteColorIndex(int value) { put(json, "palette_color_index", value); return this; }
            public ParamBuilder withSku(String sku) { put(json, "sku", sku); return this; }
            public ParamBuilder withColorCode(String code) { put(json, "color_code", code); return this; }
            public ParamBuilder withColorName(String name) { put(json, "color_name", name); return this; }
            public ParamBuilder withIndex(int index) { put(json, "index", index); return this; }
            public ParamBuilder withPosition(String position) { put(json, "position", position); return this; }
            public ParamBuilder withIntensityIndex(int index) { put(json, "intensity_index", index); return this; }
            public ParamBuilder withAmount(int amount) { put(json, "amount", amount); return this; }
            public ParamBuilder withTintIndex(int index) { put(json, "tint_index", index); return this; }

            /**
             * Uses the same text round trip as ShapeBuilder.build, so the Params owns a separate
             * JSONObject.
             */
            public Params build()
            {
                return new Params(parse(json.toString()));
            }
        }
    }

    /** What a contour effect carries besides its colors: intensity, softness and SKU set. */
    public static final class TemplateParams
    {
        /**
         * Both parts are held by reference and the getters read them on each call, so a change
         * made through their toJson objects shows up here.
         */
        private final Shape shape;
        private final Params params;

        public TemplateParams(Shape shape, Params params)
        {
            this.shape = shape;
            this.params = params;
        }

        public int getIntensity() { return shape.getIntensity(); }
        /**
         * Softness is the shape's radius, so it is -1 when no radius is set.
         */
        public int getSoftness() { return shape.getRadius(); }
        /**
         * An empty string when the params carry no sku_set.
         */
        public String getSkuSetGuid() { return params.getSkuSet(); }
    }

    /** Builds the effect row of a template. */
    public static final class EffectTemplateBuilder
    {
        /**
         * The package-private fields are read directly by EffectItem. id, name, patternGuid and
         * type are fixed at construction, and the rest default to empty text or "{}", so the
         * ExtraData JSON that EffectItem writes holds strings rather than null unless a setter
         * passes null.
         */
        final String id;
        final String name;
        final String patternGuid;
        final String type;
        String paletteGuid = "";
        String colorNumber = "";
        String shapeJson = "{}";
        String paramsJson = "{}";
        String effectGuid = "";
        String styleGuid = "";
        String colorsKey = "";
        String sortOrder = "";
        String index = "";
        boolean visible = true;

        public EffectTemplateBuilder(String id, String name, String patternGuid, String type)
        {
            this.id = id;
            this.name = name;
            this.patternGuid = patternGuid;
            this.type = type;
        }

        /**
         * Palette GUID and color number are set together; EffectItem writes the GUID both as
         * ColorSetGUID and inside ExtraData.
         */
        public EffectTemplateBuilder setPalette(String paletteGuid, String colorNumber) { this.paletteGuid = paletteGuid; this.colorNumber = colorNumber; return this; }
        public EffectTemplateBuilder setShape(String json) { shapeJson = json; return this; }
        /**
         * Alias of setShape, as withParamsJson is of setParams.
         */
        public EffectTemplateBuilder withShapeJson(String json) { return setShape(json); }
        public EffectTemplateBuilder setParams(String json) { paramsJson = json; return this; }
        public EffectTemplateBuilder withParamsJson(String json) { return setParams(json); }
        public EffectTemplateBuilder setEffectGuid(String guid) { effectGuid = guid; return this; }
        public EffectTemplateBuilder setStyleGuid(String guid) { styleGuid = guid; return this; }
        public EffectTemplateBuilder withIndex(String index) { this.index = index; return this; }
        public EffectTemplateBuilder withVisible(boolean visible) { this.visible = visible; return this; }

        /** The key of the effect's colors and its place among the effects. */
        public EffectTemplateBuilder withKeys(String colorsKey, String sortOrder)
        {
            this.colorsKey = colorsKey;
            this.sortOrder = sortOrder;
            return this;
        }

        /**
         * Passes the builder itself, not a copy, so any setter called after build() changes what
         * the returned EffectItem reports.
         */
        public EffectItem build()
        {
            return new EffectItem(this);
        }
    }
}
