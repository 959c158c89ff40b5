/*
 * Adds no fields or methods to LookTemplate. Its constructor forwards all seventeen arguments in
 * the same order, so the getters and the PatternInfo row from toContentValues behave as
 * LookTemplate's do.
 */
package com.pf.ymk.template;

/**
 * LookTemplate under the name the pattern table's reader and the template writer give it.
 */
public class PatternInfo extends LookTemplate
{
    public PatternInfo(String guid, String category, String name, String thumbnailPath, String source,
                       String makeupMode, float version, boolean downloaded, String skuGuid, String configuration,
                       String defaultColor, String defaultColorGuid, String textureSupportedMode, String hiddenInRoom,
                       boolean isDefault, int position, boolean premium)
    {
        super(guid, category, name, thumbnailPath, source, makeupMode, version, downloaded, skuGuid, configuration,
                defaultColor, defaultColorGuid, textureSupportedMode, hiddenInRoom, isDefault, position, premium);
    }
}
