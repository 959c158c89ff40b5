/*
 * Shows a filterable list of countries in a dialog fragment and lets the user pick one, echoing
 * the current choice in a header text. All setup happens in onActivityCreated. Flags in the
 * arguments decide which header views are visible, and the adapter is built from a pre-activated
 * country code in the same arguments. The adapter's first selection is remembered so
 * selectDefaultCountry can restore it later. Row clicks update both the adapter's selection and
 * the header, then pass the click on to an optional outside listener.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.DialogFragmentBase;
import com.torletro.beautycircle.controller.adapter.CountryListAdapter;
import com.torletro.beautycircle.model.Country;

import java.util.Objects;

public class CountryPickerFragment extends DialogFragmentBase {
    /**
     * Shared by the list, the search filter and getSelectedCountry; it is assigned only in
     * createAdapter.
     */
    protected CountryListAdapter adapter;
    TextView currentCountryName;
    View backButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_country_picker, container, false);
    }

    /**
     * Casts the found view to whatever type the caller assigns it to. requireNonNull throws
     * NullPointerException when the fragment has no view, so call this only once onCreateView has
     * returned a view.
     */
    public final <V extends View> V findView(int id) {
        return (V) Objects.requireNonNull(getView()).findViewById(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before any listener is attached; it only changes visibility, so the back button
        // still gets its click listener even when it is hidden.
        setupViews();
        backButton = findView(R.id.top_bar_btn_back);
        if (backButton != null)
            backButton.setOnClickListener(backClickListener);

        currentCountryName = findView(R.id.current_country_name);

        final EditText searchBar = findView(R.id.country_picker_search_bar);
        final ListView listView = findView(R.id.country_picker_listview);

        createAdapter();
        // Keeps the initial selection before any click can change it; selectDefaultCountry returns
        // to this value.
        currentCountry = adapter.getSelectedCountry();
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable cs) {
                // Filters on every edit with the whole current text, so typing "ja" filters by
                // "ja" rather than by the last letter typed.
                adapter.filter(cs.toString());
            }
        });

        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Clears the hint while the bar has focus and puts back the search hint when focus
                // leaves.
                if (hasFocus) {
                    searchBar.setHint("");
                } else {
                    searchBar.setHint(R.string.bc_launcher_search);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares by reference, so a click on the row that is already selected changes
                // nothing and is not passed to itemClickListener.
                if (adapter.getSelectedCountry() == adapter.getCountryAt(position))
                    return;

                selectCountry(adapter.getCountryAt(position));
                if (itemClickListener != null)
                    itemClickListener.onItemClick(parent, view, position, id);
            }
        });
        // The header is filled only after the adapter exists, because the text comes from the
        // adapter's selection.
        currentCountryName.setText(adapter.getSelectedCountry().getDisplayName());
        listView.setAdapter(adapter);
    }

    protected void createAdapter() {
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString returns null when the key is absent, and that null is passed on to
            // the adapter.
            String preActivatedCountryCode = args.getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            adapter = new CountryListAdapter(getActivity(), preActivatedCountryCode);
        }
    }

    public void selectDefaultCountry() {
        selectCountry(currentCountry);
    }

    /**
     * Updates the adapter and the header text together so the list and the header always show the
     * same country.
     */
    private void selectCountry(Country country) {
        adapter.setSelectedCountry(country);
        currentCountryName.setText(country.getDisplayName());
    }

    private void setupViews() {
        Bundle args = getArguments();

        if (args != null) {
            // Bundle.getBoolean gives false for a missing key, so each optional view stays hidden
            // unless its flag is explicitly true.
            boolean showSearchBar = args.getBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR");
            boolean showCurrentCountry = args.getBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY");
            boolean showBackButton = args.getBoolean("BUNDLE_KEY_SHOW_BACK_BTN");

            findView(R.id.country_picker_search_bar).setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
            findView(R.id.current_country_name_container).setVisibility(showCurrentCountry ? View.VISIBLE : View.GONE);
            // The divider shows when at least one of the search bar or the current-country row is
            // visible, and hides only when both are.
            findView(R.id.country_picker_search_bar_divider).setVisibility(showSearchBar || showCurrentCountry ? View.VISIBLE : View.GONE);
            findView(R.id.top_bar_btn_back).setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Closes the whole hosting activity rather than just this fragment.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();

            if (activity != null)
                activity.finish();
        }
    };

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public Country getSelectedCountry() {
        return adapter.getSelectedCountry();
    }

    /**
     * Read at click time, so setItemClickListener can be called at any point before the user taps
     * a row.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    private Country currentCountry;
}
