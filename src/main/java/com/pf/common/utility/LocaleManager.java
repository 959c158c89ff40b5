/*
 * Turns short language codes into Locale values and applies a locale to an activity. It sets the
 * JVM default, updates the configuration of the activity's base, application and own Resources,
 * and can recreate the activity. Before the first change it records the default that was in
 * effect, in a static AtomicReference that getSavedLocale exposes and later changes never
 * overwrite. The apply path splits on API level. Nougat and later also set the default LocaleList
 * and compare against the current default as well as the configuration, while older releases
 * compare only the configuration locale.
 */
package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LocaleManager {

    /**
     * Null until the first applied change; after that it holds the pre-change default, set once by
     * saveDefaultLocale.
     */
    private static final AtomicReference<Locale> currentLocale = new AtomicReference<>();

    /**
     * parse locale string into locale instance
     *
     * @param str the locale string
     * @return Locale instance
     */
    public static Locale parseLocale(String str) {
        // Fallback for null, empty or unknown codes; for example "xx" returns
        // Locales.getDefaultLocale() unchanged.
        Locale locale = Locales.getDefaultLocale();
        if(!TextUtils.isEmpty(str)) {
            // Matching uses the lowercased code, with Locale.US so the lowering does not depend on
            // the device language. The constructors below receive str as given, but Locale's
            // constructor lowercases the language itself, so "PT" and "pt" both give pt_BR.
            switch (str.toLowerCase(Locale.US)) {
                // "cht" and "chs" are not ISO codes; they map to the zh_TW and zh_CN constants.
                case "cht":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "chs":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "en":
                    locale = Locale.US;
                    break;
                case "fr":
                    locale = Locale.FRANCE;
                    break;
                case "de":
                    locale = Locale.GERMANY;
                    break;
                case "it":
                    locale = Locale.ITALY;
                    break;
                case "ja":
                    locale = Locale.JAPAN;
                    break;
                case "ko":
                    locale = Locale.KOREA;
                    break;
                case "bg":
                    locale = new Locale(str, "BG");
                    break;
                case "cs":
                    locale = new Locale(str, "CZ");
                    break;
                case "da":
                    locale = new Locale(str, "DK");
                    break;
                case "nl":
                    locale = new Locale(str, "NL");
                    break;
                case "et":
                    locale = new Locale(str, "EE");
                    break;
                case "el":
                    locale = new Locale(str, "GR");
                    break;
                case "es":
                    locale = new Locale(str, "ES");
                    break;
                case "fi":
                    locale = new Locale(str, "FI");
                    break;
                case "hr":
                    locale = new Locale(str, "HR");
                    break;
                case "hu":
                    locale = new Locale(str, "HU");
                    break;
                case "id":
                    locale = new Locale(str, "ID");
                    break;
                case "ms":
                    locale = new Locale(str, "MY");
                    break;
                case "lt":
                    locale = new Locale(str, "LT");
                    break;
                case "lv":
                    locale = new Locale(str, "LV");
                    break;
                // Each remaining code pairs the language with one fixed country, e.g. "nb" gives
                // nb_NO and "ms" gives ms_MY.
                case "nb":
                    locale = new Locale(str, "NO");
                    break;
                case "pl":
                    locale = new Locale(str, "PL");
                    break;
                case "pt":
                    locale = new Locale(str, "BR");
                    break;
                case "ro":
                    locale = new Locale(str, "RO");
                    break;
                case "ru":
                    locale = new Locale(str, "RU");
                    break;
                case "sk":
                    locale = new Locale(str, "SK");
                    break;
                case "sl":
                    locale = new Locale(str, "SI");
                    break;
                case "sv":
                    locale = new Locale(str, "SE");
                    break;
                case "th":
                    locale = new Locale(str, "TH");
                    break;
                case "fa":
                    locale = new Locale(str, "IR");
                    break;
                case "tr":
                    locale = new Locale(str, "TR");
                    break;
                case "uk":
                    locale = new Locale(str, "UA");
                    break;
                case "vi":
                    locale = new Locale(str, "VN");
                    break;
            }
        }
        return locale;
    }

    /**
     * A null or empty string changes nothing, not even to the default locale that parseLocale
     * would return.
     */
    public static void applyLocale(Activity activity, String locale, boolean recreate){
        if(!TextUtils.isEmpty(locale)){
            applyLocale(activity, parseLocale(locale), recreate);
        }
    }

    /**
     * @param recreate recreate the activity after apply locale
     */
    public static void applyLocale(Activity activity, Locale locale, boolean recreate){
        // Nougat added LocaleList, which the newer path sets alongside the single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applyLocaleNougat(activity, locale, recreate);
        } else {
            applyLocaleLegacy(activity, locale, recreate);
        }
    }

    private static void applyLocaleLegacy(Activity activity, Locale locale, boolean recreate){
        Configuration currentConfig = activity.getResources().getConfiguration();
        // When the configuration already uses this locale, nothing happens, and there is no
        // recreate either.
        if (!currentConfig.locale.equals(locale)) {
            // Runs before Locale.setDefault so that the recorded value is the locale in effect
            // before the first change.
            saveDefaultLocale();; // save default locale before change
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Each of the three Resources reachable from the activity is updated, so strings
            // loaded through any of them use the new locale.
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
            activity.getApplicationContext().getResources().updateConfiguration(config, activity.getApplicationContext().getResources().getDisplayMetrics());
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
            if(recreate){
                activity.recreate();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void applyLocaleNougat(Activity activity, Locale locale, boolean recreate){
        Configuration currentConfig = activity.getResources().getConfiguration();
        Locale defaultLocale = Locales.getDefaultLocale();
        // Unlike the legacy path, a default locale whose language or country differs from the
        // target also triggers the update. For example, a configuration already at fr_FR with the
        // default still en_US applies fr_FR again.
        if (!currentConfig.locale.equals(locale) || !TextUtils.equals(defaultLocale.getLanguage(), locale.getLanguage()) || !TextUtils.equals(defaultLocale.getCountry(), locale.getCountry())) {
            saveDefaultLocale();; // save default locale before change

            // Both the LocaleList default and the Locale default are set, since code may read
            // either one.
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            config.setLocales(localeList);
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
            activity.getApplicationContext().getResources().updateConfiguration(config, activity.getApplicationContext().getResources().getDisplayMetrics());
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
            if(recreate){
                activity.recreate();
            }
        }
    }

    /**
     * Only the first call stores anything, so repeated changes keep the locale from before the
     * earliest one.
     */
    private static void saveDefaultLocale(){
        Locale currentLocale = getSavedLocale();
        if(currentLocale == null) {
            LocaleManager.currentLocale.set(Locales.getDefaultLocale());
        }
    }

    /**
     * Returns null if no change has been applied since the class was loaded.
     */
    public static Locale getSavedLocale(){
        return currentLocale.get();
    }
}
