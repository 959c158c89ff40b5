package com.pf.ymk.template;

/**
 * PaletteItem under the name the template writer's content lists give it.
 */
public class PaletteInfo extends PaletteItem
{
    public PaletteInfo(String guid, String colorSetGuid, int colorCount, String name, String thumbnail, String source,
                       float version, int order, boolean isNew, String skuGuid, String category, String colorNumber,
                       String subtype)
    {
        super(guid, colorSetGuid, colorCount, name, thumbnail, source, version, order, isNew, skuGuid, category,
                colorNumber, subtype);
    }
}
