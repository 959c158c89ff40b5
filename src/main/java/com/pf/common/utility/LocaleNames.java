/*
 * Produces locale strings and human-readable language names. The deprecated getters build a string
 * from the default locale, either with Locale.toString or as the language plus an optional
 * _country, and then rename Java's legacy Indonesian code. getDisplayName turns a hyphenated
 * language code into a localized name, using language tags with script subtags on Lollipop and
 * later.
 */
package com.pf.common.utility;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleNames {

    /**
     * 获取系统语言.
     */
    @Deprecated
    public static String getLocaleString() {
        final Locale locale = Locales.getDefaultLocale();
        // Locale.toString may carry variant or extension parts; only the exact string "in_ID" is
        // rewritten.
        return normalizeLocale(locale.toString());
    }

    /**
     * 获取系统语言.
     */
    @Deprecated
    public static String getLocaleStringAlias() {
        return getLocaleString();
    }

    /**
     * 获取系统语言.
     */
    @Deprecated
    public static String getLocaleName() {
        return getLocaleName(Locales.getDefaultLocale());
    }

    /**
     * 获取系统语言.
     */
    @Deprecated
    public static String getLocaleName(final Locale locale) {
        return normalizeLocale(localeToString(locale));
    }

    private static String normalizeLocale(final String localeString) {
       // 亚洲语言
        switch (localeString) {
            // Java reports Indonesian under the legacy language code "in", so in_ID becomes id_ID.
            case "in_ID":   return "id_ID";
        }
        return localeString;
    }

    private static String localeToString(final Locale locale) {
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        final StringBuilder builder = new StringBuilder(lang);
        // A language-only locale yields just the language, e.g. "fr" rather than "fr_".
        if (!TextUtils.isEmpty(country)) {
            builder.append("_");
            builder.append(country);
        }
        return builder.toString();
    }

    /**
     * 获取对应语言code的语言名称，将zh-CN转成zh-Hans，将zh-TW转成zh-Hant
     *
     * @param lang_code 语言code
     * @param locale Display languague in which locale
     */
    public static String getDisplayName(final String lang_code, final Locale locale) {
        if (lang_code == null) {
            return null;
        }

        String name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String script_code = lang_code;
            // Script subtags name the writing system, so zh-TW and zh-CN get the traditional and
            // simplified script names rather than region names. The match ignores case.
            if (lang_code.equalsIgnoreCase("zh-CN")) {
                script_code = "zh-Hans";
            } else if (lang_code.equalsIgnoreCase("zh-TW")) {
                script_code = "zh-Hant";
            }
            name = Locale.forLanguageTag(script_code).getDisplayName(locale);
        } else {
            String country;
            String lang;
            // Pre-Lollipop path: "pt-BR" splits into language pt and country BR, and any parts
            // after a second hyphen are ignored.
            if (lang_code.contains("-")) {
                country = lang_code.split("-")[1];
                lang = lang_code.split("-")[0];
                name = new Locale(lang, country).getDisplayName(locale);
            } else {
                name = new Locale(lang_code).getDisplayName(locale);
            }
        }
        return name;
    }

    /**
     * @deprecated 包装方法，建议使用{@link #getDisplayName(String, Locale)}
     * 获取对应语言code的语言名称，将zh-CN转成zh-Hans，将zh-TW转成zh-Hant
     * @param lang_code 语言code
     */
    @Deprecated
    public static String getDisplayName(final String lang_code) {
        return getDisplayName(lang_code, Locales.getDefaultLocale());
    }
}
