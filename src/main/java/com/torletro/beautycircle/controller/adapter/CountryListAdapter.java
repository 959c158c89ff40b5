/*
 * Supplies a filterable list of countries to an Android list view and marks one of them as
 * selected. Each constructor copies its source list into allCountries, either the global
 * Country.countries or a list from the caller. applyLocales then picks the entry whose locale code
 * matches and makes the full list the first filter result. filter swaps in a subset, and getView,
 * getCount and getCountAt all read filteredCountries, so a position always refers to the current
 * filter rather than to the full list.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Country;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CountryListAdapter extends BaseAdapter {
    protected final Context context;
    private final List<Country> allCountries;
    private List<Country> filteredCountries;
    /**
     * Starts as Country.EMPTY, so getSelectedCountry does not return null before a match is found
     * or set.
     */
    private Country selectedCountry = Country.EMPTY;

    public CountryListAdapter(Context c, String localeCode) {
        context = c;
        allCountries = new LinkedList<>();
        // The entries are copied into a new list, so later filtering never changes the shared
        // global list.
        allCountries.addAll(Objects.requireNonNull(Country.countries));
        applyLocales(allCountries, localeCode);
    }

    public CountryListAdapter(Context c, List<Country> locales, String localeCode) {
        context = c;
        allCountries = new LinkedList<>();
        // A null or empty list gives an adapter with zero rows rather than an error.
        if (!CollectionUtils.isEmpty(locales)) {
            allCountries.addAll(locales);
        }
        applyLocales(allCountries, localeCode);
    }

    /**
     * If several entries share the locale code, the last one wins because the loop keeps
     * overwriting selectedCountry. The list passed in becomes filteredCountries itself.
     */
    private void applyLocales(List<Country> locales, String localeCode) {
        for (Country locale : locales) {
            if (locale.getLocaleCode().equalsIgnoreCase(localeCode)) {
                selectedCountry = locale;
            }
            Log.d("locale : \t" + locale);
        }
        filteredCountries = locales;
    }

    /**
     * Builds a key such as "en_US" from "en" and "US". An exact locale match wins, and the last
     * one wins if it repeats. Otherwise it returns the first country whose country code equals the
     * region, or Country.EMPTY if none matches. For example, "fr" and "CA" with only an "en_CA"
     * entry present returns the en_CA entry.
     */
    public static Country findCountry(String languageCode, String regionCode) {
        String localeCode = languageCode + "_" + regionCode;
        Country match = Country.EMPTY;
        Country partialMatch = Country.EMPTY;
        List<Country> countries = Objects.requireNonNull(Country.countries);
        for (Country country : countries) {
            if (country.getLocaleCode().equalsIgnoreCase(localeCode)) {
                match = country;
            }
            // The partialMatch == EMPTY test keeps the first region match rather than the last.
            if (country.getCountryCode()!= null && country.getCountryCode().equalsIgnoreCase(regionCode) && partialMatch == Country.EMPTY) {
                partialMatch = country;
            }
        }
        return match == Country.EMPTY ? partialMatch : match;
    }

    @Override
    public int getCount() {
        return filteredCountries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Country country = filteredCountries.get(position);
        if (convertView == null) {
            view = View.inflate(context, R.layout.bc_item_country, null);
        } else {
            view = convertView;
        }

        TextView nameView = (TextView) view.findViewById(R.id.country_name);
        nameView.setText(formatCountry(country));
        // The comparison is by identity, so a row shows as activated only if the selected object
        // is one of this adapter's own entries.
        view.setActivated(selectedCountry == country);

        return view;
    }

    public void filter(String text) {
        if (TextUtils.isEmpty(text)) {
            filteredCountries = allCountries;
        } else {
            LinkedList<Country> result = new LinkedList<>();
            // Both sides are lower-cased with Locale.US, so matching does not depend on the device
            // locale. Entries without a display name never match.
            text = text.toLowerCase(Locale.US);
            for (Country country : allCountries) {
                if (country.getDisplayName() != null) {
                    final String target = country.getDisplayName().toLowerCase(Locale.US);
                    if (target.contains(text)) {
                        result.add(country);
                    }
                }
            }
            filteredCountries = result;
        }
        notifyDataSetChanged();
    }

    public Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(Country country) {
        selectedCountry = country;
        notifyDataSetChanged();
    }

    /**
     * Returns Country.EMPTY for positions out of range instead of throwing.
     */
    public Country getCountryAt(int position) {
        if (position >= 0 && position < filteredCountries.size()) {
            return filteredCountries.get(position);
        }
        return Country.EMPTY;
    }

    /**
     * Subclasses can override this to change the row label.
     */
    protected String formatCountry(Country country) {
        return country.getDisplayName();
    }
}
