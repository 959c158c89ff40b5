package com.pf.ymk.template;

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
