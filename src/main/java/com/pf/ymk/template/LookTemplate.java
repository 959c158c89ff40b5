package com.pf.ymk.template;

import android.content.ContentValues;

/**
 * One pattern row of a template (what the panels call a look's pattern): its GUID, category and
 * localized name (JSON), thumbnail, source, edit mode and version, SKU, its configuration JSON,
 * default color, the texture and room flags, and its place among the patterns.
 */
public class LookTemplate
{
    private final String guid;
    private final String category;
    private final String name;
    private final String thumbnailPath;
    private final String source;
    private final String makeupMode;
    private final float version;
    private final boolean downloaded;
    private final String skuGuid;
    private final String configuration;
    private final String defaultColor;
    private final String defaultColorGuid;
    private final String textureSupportedMode;
    private final String hiddenInRoom;
    private final boolean isDefault;
    private final int position;
    private final boolean premium;

    public LookTemplate(String guid, String category, String name, String thumbnailPath, String source,
                        String makeupMode, float version, boolean downloaded, String skuGuid, String configuration,
                        String defaultColor, String defaultColorGuid, String textureSupportedMode, String hiddenInRoom,
                        boolean isDefault, int position, boolean premium)
    {
        this.guid = guid;
        this.category = category;
        this.name = name;
        this.thumbnailPath = thumbnailPath;
        this.source = source;
        this.makeupMode = makeupMode;
        this.version = version;
        this.downloaded = downloaded;
        this.skuGuid = skuGuid;
        this.configuration = configuration;
        this.defaultColor = defaultColor;
        this.defaultColorGuid = defaultColorGuid;
        this.textureSupportedMode = textureSupportedMode;
        this.hiddenInRoom = hiddenInRoom;
        this.isDefault = isDefault;
        this.position = position;
        this.premium = premium;
    }

    public String getGuid() { return guid; }
    /** The localized name as its JSON text. */
    public String getName() { return name; }
    public String getType() { return category; }
    public String getThumbnailPath() { return thumbnailPath; }
    public String getDefaultColor() { return defaultColor; }
    public String getDefaultColorGuid() { return defaultColorGuid; }
    /** The configuration JSON (lipstick profile, eyebrow modes, wig modes, ...). */
    public String getExtraJson() { return configuration; }
    public boolean isPremium() { return premium; }

    /** The row as the PatternInfo table stores it. */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("Category", category);
        values.put("Name", name);
        values.put("Thumbnail", thumbnailPath);
        values.put("Source", source);
        values.put("MakeupMode", makeupMode);
        values.put("Version", version);
        values.put("Downloaded", downloaded ? 1 : 0);
        values.put("SkuGUID", skuGuid);
        values.put("Configuration", configuration);
        values.put("DefaultColor", defaultColor);
        values.put("DefaultColorGUID", defaultColorGuid);
        values.put("TextureSupportedMode", textureSupportedMode);
        values.put("HiddenInRoom", hiddenInRoom);
        values.put("IsDefault", isDefault ? 1 : 0);
        values.put("Position", position);
        values.put("Premium", premium ? 1 : 0);
        return values;
    }
}
