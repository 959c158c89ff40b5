/*
 * Adds nothing to PaletteItem: its thirteen-argument constructor passes everything on, so
 * isDefault is always false, and the row and getters come from PaletteItem.
 */
package com.pf.ymk.template;

/**
 * PaletteItem under the name the PaletteInfo table's reader gives it.
 */
public class PaletteMetadata extends PaletteItem
{
    public PaletteMetadata(String guid, String colorSetGuid, int colorCount, String name, String thumbnail, String source,
                           float version, int order, boolean isNew, String skuGuid, String category, String colorNumber,
                           String subtype)
    {
        super(guid, colorSetGuid, colorCount, name, thumbnail, source, version, order, isNew, skuGuid, category,
                colorNumber, subtype);
    }
}
