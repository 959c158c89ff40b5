/*
 * Turns a collection of id/value tags into a lookup map and puts those values into {{tag}}
 * placeholders in text. Callers build the map with buildValueMap and pass it to replaceTextTags as
 * the replacement map.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DynamicTextTag extends Model {

    public static final String TYPE_INTEGER = "integer";

    public static final String TYPE_TEXT = "text";

    public String id;

    public String value;

    public String type;

    /**
     * Returns null rather than an empty map when the collection is empty. Null tags and tags with
     * null ids are skipped, and when an id repeats, the last value wins.
     */
    public static Map<String, String> buildValueMap(Collection<DynamicTextTag> list) {
        Map<String, String> map = null;
        if (!CollectionUtils.isEmpty(list)) {
            map = new HashMap<>();
            for (DynamicTextTag t : list) {
                if (t != null && t.id != null) {
                    map.put(t.id, t.value);
                }
            }
        }
        return map;
    }

    public static String replaceTextTags(String text, Iterable<String> tags, Map<String, String> repl) {
        if (text != null && tags != null && repl != null) {
            for (String tag : tags) {
                // For text "Hi {{name}}", tag "name" and a map of name to "Amy", the result is "Hi
                // Amy". A null mapped value leaves the placeholder in place. Tags are replaced one
                // after another, so text inserted by an earlier tag is searched again by later
                // tags.
                if (text.contains(tag) && repl.containsKey(tag)) {
                    String source = "{{" + tag + "}}";
                    String target = repl.get(tag);
                    if (target != null) {
                        text = text.replace(source, target);
                    }
                }
            }
        }
        return text;
    }
}
