/*
 * A string map of share extras, with a helper that refreshes its locale entry.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;
import com.pf.common.utility.StringUtils2;

import java.util.Map;

public class ShareExtraInfo extends Model.JSONMap<String> {
    /**
     * Returns a plain Model.JSONMap, not a ShareExtraInfo.
     */
    public static Model.JSONMap<String> fromJson(String json) {
        return Model.mapFromJson(String.class, json);
    }

    /**
     * Returns null when map exists and its locale entry compares equal to currentLocale per
     * StringUtils2.compare; otherwise a new map copies every entry and sets locale, e.g. {locale:
     * en, a: 1} with fr gives {locale: fr, a: 1}, and a null map gives {locale: fr}.
     */
    public static ShareExtraInfo withLocale(Map<String, String> map, String currentLocale) {
        final boolean changed = false
                || map == null
                || StringUtils2.compare(map.get("locale"), currentLocale) != 0
                ;

        if (!changed) {
            return null;
        }

        ShareExtraInfo extraInfo = new ShareExtraInfo();
        if (map != null) {
            extraInfo.putAll(map);
        }
        extraInfo.put("locale", currentLocale);
        return extraInfo;
    }
}
