package com.pf.ymk.template;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One effect row of a template: the feature type, its pattern, palette and style, and its params
 * and intensities as JSON.
 */
public class EffectItem
{
    private final EffectTemplates.EffectTemplateBuilder row;

    EffectItem(EffectTemplates.EffectTemplateBuilder row)
    {
        this.row = row;
    }

    public String getId() { return row.id; }
    public String getType() { return row.type; }
    public String getPatternGuid() { return row.patternGuid; }
    public String getStyleGuid() { return row.styleGuid; }
    /** The params JSON. */
    public String getExtraJson() { return row.paramsJson; }
    /** The shape (intensities) JSON. */
    public String getIntensityJson() { return row.shapeJson; }

    /**
     * The row as the EffectInfo table stores it: the look (GUID), the effect's color group
     * (ColorSetGUID) and the rest as JSON (ExtraData).
     */
    public ContentValues toContentValues()
    {
        JSONObject extra = new JSONObject();
        try {
            extra.put("type", row.type);
            extra.put("pattern_guid", row.patternGuid);
            extra.put("palette_guid", row.paletteGuid);
            extra.put("color_number", row.colorNumber);
            extra.put("shape", row.shapeJson);
            extra.put("params", row.paramsJson);
            extra.put("effect_guid", row.effectGuid);
            extra.put("style_guid", row.styleGuid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put("GUID", row.name);
        // The colour group the effect's colours are kept in: its palette's (PaletteInfo.ColorSetGUID).
        values.put("ColorSetGUID", row.paletteGuid);
        values.put("ExtraData", extra.toString());
        return values;
    }

    public static final class EffectParams extends EffectTemplates.Params
    {
        private EffectParams(String json)
        {
            super(EffectTemplates.parse(json));
        }

        public static EffectParams parse(String json)
        {
            return new EffectParams(json);
        }
    }

    public static final class IntensityParams extends EffectTemplates.Shape
    {
        private IntensityParams(String json)
        {
            super(EffectTemplates.parse(json));
        }

        public static IntensityParams parse(String json)
        {
            return new IntensityParams(json);
        }
    }
}
