package com.pf.ymk.template;

import org.json.JSONException;
import org.json.JSONObject;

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
        this.names = name;
    }

    private final String names;

    /** The localized names (the template's JSON); empty when there are none or they do not parse. */
    public JSONObject getNames()
    {
        try {
            return new JSONObject(names != null ? names : "");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public JSONObject getName()
    {
        return getNames();
    }
}
