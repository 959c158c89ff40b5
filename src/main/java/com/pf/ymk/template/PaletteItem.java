/*
 * Holds one palette row as immutable fields and turns it into the ContentValues that the
 * PaletteInfo table takes. The thirteen-argument constructor delegates to the fourteen-argument
 * one with isDefault set to false, so only callers of the longer form get a default palette.
 * getColorGroupId and getColorSetGuid return the same field, and getType returns the category.
 */
package com.pf.ymk.template;

import android.content.ContentValues;

/**
 * One palette row of a template (the PaletteInfo table): its GUID, the color group that holds its
 * colors, how many colors it has, its name and thumbnail, source, version and order, and the
 * category, color number and sub type it is filed under.
 */
public class PaletteItem
{
    private final String guid;
    /**
     * The color group holding this palette's colors, written as ColorSetGUID, the same column name
     * that EffectItem fills from its palette GUID.
     */
    private final String colorGroupId;
    private final int colorCount;
    private final String name;
    private final String thumbnail;
    private final String source;
    private final float version;
    private final int order;
    private final boolean isNew;
    private final String skuGuid;
    private final String category;
    private final String colorNumber;
    private final String subtype;
    private final boolean isDefault;

    public PaletteItem(String guid, String colorGroupId, int colorCount, String name, String thumbnail, String source,
                       float version, int order, boolean isNew, String skuGuid, String category, String colorNumber,
                       String subtype)
    {
        // Keeps one field-assignment path; isDefault becomes false here.
        this(guid, colorGroupId, colorCount, name, thumbnail, source, version, order, isNew, skuGuid, category,
                colorNumber, subtype, false);
    }

    public PaletteItem(String guid, String colorGroupId, int colorCount, String name, String thumbnail, String source,
                       float version, int order, boolean isNew, String skuGuid, String category, String colorNumber,
                       String subtype, boolean isDefault)
    {
        this.guid = guid;
        this.colorGroupId = colorGroupId;
        this.colorCount = colorCount;
        this.name = name;
        this.thumbnail = thumbnail;
        this.source = source;
        this.version = version;
        this.order = order;
        this.isNew = isNew;
        this.skuGuid = skuGuid;
        this.category = category;
        this.colorNumber = colorNumber;
        this.subtype = subtype;
        this.isDefault = isDefault;
    }

    public String getGuid() { return guid; }
    public String getColorGroupId() { return colorGroupId; }
    public String getColorSetGuid() { return colorGroupId; }
    public String getType() { return category; }
    public String getColorNumber() { return colorNumber; }
    public boolean isDefault() { return isDefault; }

    /** The row as the PaletteInfo table stores it (Ext1..Ext3: category, color number, sub type). */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("ColorSetGUID", colorGroupId);
        values.put("ColorCount", colorCount);
        values.put("Name", name);
        values.put("Thumbnail", thumbnail);
        values.put("Source", source);
        values.put("Version", version);
        values.put("PaletteOrder", order);
        // Booleans are stored as 1 or 0.
        values.put("isNew", isNew ? 1 : 0);
        values.put("SkuGUID", skuGuid);
        values.put("Ext1", category);
        values.put("Ext2", colorNumber);
        values.put("Ext3", subtype);
        // Ext4 gets the constant text "false" on every row.
        values.put("Ext4", "false");
        return values;
    }
}
