/*
 * Holds one text in several languages and picks the entry for the device locale. Texts are keyed
 * by the names of TemplateConsts.LocaleEnum plus "def". The XML and JSON readers walk the
 * code-to-name map, store whatever text each key has, and then store "def". Because the map's put
 * drops empty texts, a missing translation is an absent key, not an empty one. toJson writes every
 * key back, so a JSON round trip keeps the same entries.
 */
package com.pf.ymk.template;

import android.text.TextUtils;

import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LocalizedString
{
    /**
     * Maps locale codes such as "zh_TW" or "fr" to the enum names used as keys, e.g. "zh_TW" to
     * "cht". "def" has no code here, so the default is read and written separately.
     */
    private static final Map<String, String> TAG_TO_LOCALE_NAME = buildLocaleMap();

    // Putting an empty value removes the key instead of storing it
    private final Map<String, String> values = new HashMap<String, String>()
    {
        @Override
        public String put(String key, String value)
        {
            // Every put goes through putOrRemove, so an absent XML tag, optString's "" for a
            // missing JSON key, or a null all clear the key. getValue then returns null, which
            // lets resolveLocale fall through to its next candidate.
            return putOrRemove(key, value);
        }

        public String putOrRemove(String key, String value)
        {
            if (TextUtils.isEmpty(value))
            {
                return super.remove(key);
            }
            return super.put(key, value);
        }
    };

    public LocalizedString()
    {
    }

    public LocalizedString(Node node)
    {
        parseXml(node);
    }

    public LocalizedString(String jsonString)
    {
        if (!TextUtils.isEmpty(jsonString))
        {
            parseJson(jsonString);
        }
    }

    /**
     * Non-Element nodes leave the string empty. Each locale is read from a descendant element
     * named by its enum name, e.g. <enu>, and the default from <def>.
     */
    private void parseXml(Node node)
    {
        if (!(node instanceof Element))
        {
            return;
        }
        Element element = (Element) node;
        for (Map.Entry<String, String> e : TAG_TO_LOCALE_NAME.entrySet())
        {
            NodeList children = element.getElementsByTagName(e.getValue());
            putValue(e.getValue(), firstText(children));
        }
        setDefault(firstText(element.getElementsByTagName("def")));
    }

    private static boolean hasItem(NodeList nodes, int index)
    {
        return nodes != null && nodes.item(index) != null;
    }

    /**
     * Gives "" when nothing matches or the element has no children. Only the first child node of
     * the first match is read, so text split across several child nodes is cut at the first.
     */
    private static String firstText(NodeList locale)
    {
        if (hasItem(locale, 0))
        {
            NodeList values = locale.item(0).getChildNodes();
            if (hasItem(values, 0))
            {
                // use trim, the string element may have leading ' ', '\n', '\t'
                return values.item(0).getNodeValue().trim();
            }
        }
        return "";
    }

    private void parseJson(String jsonString)
    {
        try
        {
            // A malformed string throws here before anything is stored, so the object stays empty;
            // both the error and the raw input are logged.
            JSONObject jsonObject = new JSONObject(jsonString);

            for (Map.Entry<String, String> e : TAG_TO_LOCALE_NAME.entrySet())
            {
                putValue(e.getValue(), jsonObject.optString(e.getValue()));
            }
            setDefault(jsonObject.optString("def"));
        }
        catch (Throwable ex)
        {
            Log.e(LocalizedString.class.getSimpleName(), "[fromJSON]", ex);
            Log.e(LocalizedString.class.getSimpleName(), jsonString);
        }
    }

    public String getLocalized()
    {
        Locale locale = Locales.getDefaultLocale();
        return resolveLocale(locale);
    }

    /** getLocalized() under the names the panels call it by. */
    public String get()
    {
        return getLocalized();
    }

    public String getName()
    {
        return getLocalized();
    }

    public String getTitle()
    {
        return getLocalized();
    }

    public String getText()
    {
        return getLocalized();
    }

    public JSONObject getJson()
    {
        return toJson();
    }

    /**
     * Tries language_COUNTRY, then the bare language, then cht for any Chinese locale, then def.
     * Example: fr_CA misses "fr_CA" and finds fra through "fr". zh_HK misses both "zh_HK" and
     * "zh", so it gets cht if that entry is present. With no def stored the result is null.
     */
    private String resolveLocale(Locale locale)
    {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String codeTag = language + '_' + country;
        String lookedup = lookupLocale(codeTag);
        if (lookedup != null)
        {
            return lookedup;
        }

        lookedup = lookupLocale(language);
        if (lookedup != null)
        {
            return lookedup;
        }

        if ("zh".equals(language))
        {
            lookedup = getValue(TemplateConsts.LocaleEnum.cht.name());
            if (lookedup != null)
            {
                return lookedup;
            }
        }

        return getDefault();
    }

    private String lookupLocale(String codeTag)
    {
        String enumName = TAG_TO_LOCALE_NAME.get(codeTag);
        return enumName != null ? getValue(enumName) : null;
    }

    private static Map<String, String> buildLocaleMap()
    {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, TemplateConsts.LocaleEnum> e : TemplateConsts.LocaleEnum.CODE_TO_LOCALE.entrySet())
        {
            map.put(e.getKey(), e.getValue().name());
        }
        return Collections.unmodifiableMap(map);
    }

    private String putValue(String key, String value)
    {
        return values.put(key, value);
    }

    private String getValue(String key)
    {
        return values.get(key);
    }

    /**
     * Writes every locale key plus "def", using "" for absent entries. A JSONException from put is
     * only logged, and the object built so far is returned.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            for (Map.Entry<String, String> e : TAG_TO_LOCALE_NAME.entrySet())
            {
                String value = getValue(e.getValue());
                jsonObject.put(e.getValue(), value == null ? "" : value);
            }
            String def = getValue("def");
            jsonObject.put("def", def == null ? "" : def);

        }
        catch (Throwable t)
        {
            Log.e(LocalizedString.class.getSimpleName(), "[toJSON]", t);
        }

        return jsonObject;
    }

    /**
     * An empty or null value removes the default instead of storing it.
     */
    public void setDefault(String value)
    {
        values.put("def", value);
    }

    public String getDefault()
    {
        return values.get("def");
    }
}
