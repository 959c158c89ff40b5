package com.pf.ymk.template;

/**
 * A template color row as the template writer reads it back: TemplateItem, with its options as
 * the extra JSON.
 */
public class ColorEntry extends TemplateItem
{
    public ColorEntry(String colorGroupId, String category, String color, String intensity, String source,
                      String colorData, String guid, String extra)
    {
        super(colorGroupId, category, color, intensity, source, colorData, guid, extra);
    }

    public String getExtraJson() { return getColorData(); }
}
