/*
 * Locale helpers: deprecated forwarders to LocaleManager, plus methods that read the system
 * default locale, turn a Locale into a "language_country" tag, parse such a tag back into a
 * Locale, and test for the China Chinese locale. toLocaleTag and parseLocale are built to
 * round-trip each other.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public abstract class Locales {
    @Deprecated
    public static Locale loadLocale(String locale) {
        return LocaleManager.parseLocale(locale);
    }

    /**
     * @deprecated Use {@link LocaleManager#applyLocale(Activity, String, boolean)}
     *             instead.
     */
    @Deprecated
    public static void applyLocale(Activity activity, String loc, boolean onStartForcedRestart) {
        LocaleManager.applyLocale(activity, loc, onStartForcedRestart);
    }

    @Deprecated
    public static Locale getLocale() {
        return LocaleManager.getSavedLocale();
    }

    @SuppressWarnings("deprecation")
    public static Locale getDefaultLocale() {
        // On N and later, the first entry of the user's preferred-locale list is used; earlier
        // releases fall back to the JVM default.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault();
    }

    public static String toLocaleTag(Locale l) {
        // Locale("en", "US") gives "en_US"; a locale with no country gives "en_" with a trailing
        // underscore.
        if (l != null) return l.getLanguage() + "_" + l.getCountry();
        return null;
    }

    public static String getDefaultLocaleTag() {
        return toLocaleTag(Locales.getDefaultLocale());
    }

    public static Locale parseLocale(String loc) {
        if (loc == null) return null;
        // The -1 limit keeps trailing empty parts, so "en_" parses to Locale("en", ""); any parts
        // after the second, as in "zh_TW_x", are ignored.
        String[] params = loc.split("_", -1);
        if (params.length == 1) return new Locale(params[0]);
        if (params.length > 1) return new Locale(params[0], params[1]);
        return null;
    }

    public static boolean isChinese(Locale locale) {
        if (locale != null) {
            // Both country and language must match Locale.CHINA, so a zh_TW locale returns false.
            return locale.getCountry().equals(Locale.CHINA.getCountry()) &&
                    locale.getLanguage().equals(Locale.CHINA.getLanguage());
        }
        return false;
    }

    public static boolean isDefaultChinese() {
        return isChinese(getDefaultLocale());
    }
}
