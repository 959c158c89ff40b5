/*
 * Builds a country list from a bundled CSV asset once, when the class is first loaded, and keeps
 * it as an immutable shared list. Each Country holds language and country codes plus two names,
 * and derives its display name from them at construction. Instances order by English name through
 * compareByName, which compareTo forwards to.
 */
package com.torletro.beautycircle.model;

import com.google.common.collect.ImmutableList;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Country implements Comparable{
    public static List<Country> countries;
    /**
     * Sentinel whose five fields are all empty strings, built through the private constructor.
     */
    public static final Country EMPTY;

    static {
        EMPTY = new Country();
        List<Country> tempList = new LinkedList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    PfCommon.getContext().getAssets().open("country_list.csv"), "UTF-8")
            );

            // do reading, usually loop until end of file reading
            int lineName = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineName++;
                // String.split drops trailing empty fields, so "en,US,," yields only two columns
                // and is rejected; columns past the fourth are ignored.
                String[] columns = line.split(",");
                if (columns.length == 3) {
                    // Column order is language code, country code, English name, then local name;
                    // with three columns the English name also serves as the local name.
                    tempList.add(new Country(columns[0], columns[1], columns[2]));
                } else if (columns.length >= 4) {
                    tempList.add(new Country(columns[0], columns[1], columns[2], columns[3]));
                } else {
                    throw new IllegalArgumentException("asset file country_list.csv at line "+ lineName  +" with wrong format: " + line);
                }
            }
        } catch (IOException e) {
            Log.e(e);
        } finally {
            // Runs even after an IOException or a malformed line, so the list then holds only the
            // rows read before the failure.
            countries = ImmutableList.copyOf(tempList);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }
    }

    private final String countryCode;
    private final String languageCode;
    private final String englishName;
    private final String localName;
    private final String displayName;

    private Country() {
        countryCode = "";
        languageCode = "";
        englishName = "";
        localName = "";
        displayName = "";
    }

    public Country(Locale countryLocale, Locale displayLocale) {
        countryCode = countryLocale.getCountry();
        languageCode = countryLocale.getLanguage();
        // This "English" name is the country named in displayLocale's language, which is English
        // only when displayLocale is.
        englishName = countryLocale.getDisplayCountry(displayLocale);
        localName = countryLocale.getDisplayCountry(countryLocale);
        displayName = buildDisplayName();
    }

    public Country(String language, String countryCode, String displayName) {
        // The single name fills both englishName and localName, so the display name shows it once.
        this(language, countryCode, displayName, displayName);
    }

    public Country(String languageCode, String countryCode, String englishName, String localName) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
        this.englishName = englishName;
        this.localName = localName;
        this.displayName = buildDisplayName();
    }

    /**
     * Shows one name when both match, else both: "Germany" and "Deutschland" give "Germany
     * (Deutschland)". A null English name gives "".
     */
    private String buildDisplayName() {
        String regionName = "";
        if (englishName != null) {
            if (englishName.equals(localName)) {
                regionName = englishName;
            } else {
                regionName = englishName + " (" + localName + ")";
            }
        }
        return regionName;
    }

    /**
     *
     * @return For display
     */
    public String getDisplayName() {
        return displayName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLocaleCode() {
        // Joins with an underscore, so "en" and "US" give "en_US".
        return languageCode + '_' + countryCode;
    }

    @Override
    public String toString() {
        return languageCode + '_' + countryCode + '_' + displayName;
    }

    /**
     * Compares case-sensitively, char by char by UTF-16 value; null names sort first, and a prefix
     * sorts before the longer name, so "Ind" precedes "India" and "Chad" precedes "Chile".
     */
    public int compareByName(Country target) {
        final String name1 = this.englishName;
        final String name2 = target.englishName;

        if (name1 == null && name2 == null) {
            return 0;
        } else if (name1 == null) {
            return -1;
        } else if (name2 == null) {
            return 1;
        }

        final int length1 = name1.length();

        for (int i = 0; i < length1; ++i) {
            if (name2.length() <= i || name1.charAt(i) > name2.charAt(i)) {
                return 1;
            } else if (name1.charAt(i) < name2.charAt(i)) {
                return -1;
            }
        }

        if (name2.length() > name1.length()) {
            return -1;
        }

        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // A non-Country argument throws ClassCastException.
        return compareByName((Country) o);
    }
}
