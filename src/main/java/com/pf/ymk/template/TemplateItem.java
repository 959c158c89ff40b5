package com.pf.ymk.template;

import android.content.ContentValues;

/**
 * One color row of a template: the color group it belongs to, its category, the color and its
 * intensity as written in the template, where it came from, and its options (the JSON that
 * YMKPrimitiveData.ColorData.Codec makes).
 */
public class TemplateItem
{
    private final String colorGroupId;
    private final String category;
    private final String color;
    private final String intensity;
    private final String source;
    private final String colorData;
    private final String guid;
    private final String extra;

    public TemplateItem(String colorGroupId, String category, String color, String intensity, String source,
                        String colorData, String guid, String extra)
    {
        this.colorGroupId = colorGroupId;
        this.category = category;
        this.color = color;
        this.intensity = intensity;
        this.source = source;
        this.colorData = colorData;
        this.guid = guid;
        this.extra = extra;
    }

    public String getColorGroupId() { return colorGroupId; }
    public String getColor() { return color; }
    public String getIntensity() { return intensity; }
    public String getColorData() { return colorData; }
    public String getGuid() { return guid; }
    /** A color row is named by its GUID. */
    public String getName() { return guid; }

    /** The row as the ColorInfo table stores it. */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("Set_GUID", colorGroupId);
        values.put("Category", category);
        values.put("Color", color);
        values.put("Intensity", intensity);
        values.put("Source", source);
        values.put("ColorData", colorData);
        values.put("GUID", guid);
        values.put("Ext1", extra);
        return values;
    }
}
