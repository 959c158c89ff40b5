/*
 * Base for searchable info screens built from two vertical lists: a fixed list filled once by the
 * subclass and a filtered list rebuilt from the text in a filter field. Typing schedules
 * filterRunnable 300 ms after the last change; it calls applyFilter, which goes through setFilter,
 * and setFilter clears the filtered list and asks the subclass to refill it only when the filter
 * text changed. highlightText lets subclasses mark matches, and LongPreferenceView is a preference
 * builder bound to the long layout.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;

import org.apache.commons.lang3.StringUtils;

import w.PreferenceView;

abstract public class BaseInfoActivity extends BaseActivity {
    protected String filterText = "";
    protected LinearLayout fixedList;
    protected LinearLayout filteredList;

    protected static CharSequence highlightText(final String text, final String toHighlight) {
        Spannable spannable = new SpannableString(text);
        // A null or empty search term returns the text with no spans.
        if (!TextUtils.isEmpty(toHighlight)) {
            int s = 0;
            while (true) {
                // The search resumes one past the previous match start, so overlapping matches are
                // marked too: "aaa" with "aa" gets spans [0,2) and [1,3), and "Abab" with "ab"
                // gets [0,2) and [2,4).
                s = StringUtils.indexOfIgnoreCase(text, toHighlight, s);
                if (s == -1) {
                    break;
                }
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), s, s + toHighlight.length(), 0);
                s++;
            }
        }
        return spannable;
    }

    protected abstract void fillFixedList();

    protected abstract void fillFilteredList(String filter);

    protected void applyFilter() {
        setFilter(filterText, false);
    }

    private String lastFilter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_info_list_activity);
        defaultBehaviorEnabled = false;

        fixedList = (LinearLayout) findViewById(R.id.fixed_list);
        filteredList = (LinearLayout) findViewById(R.id.filtered_list);
        fillFixedList();
        // With lastFilter still null this first call always rebuilds with filterText "", running
        // fillFilteredList(""); the filterRunnable.run() that follows hits the equal-text check in
        // setFilter and returns without rebuilding.
        setFilter(filterText, false);
        filterRunnable.run();

        filterEdit = (EditText) findViewById(R.id.edit_filter_text);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                filterText = filterEdit.getText().toString();
                // The clean button is enabled only while the field holds text.
                cleanButton.setEnabled(!filterText.isEmpty());
                // Dropping the pending run before reposting debounces input: only the last change
                // within 300 ms triggers a rebuild.
                filterEdit.removeCallbacks(filterRunnable);
                filterEdit.postDelayed(filterRunnable, 300);
            }
        });
        cleanButton = findViewById(R.id.edit_filter_clean);
        cleanButton.setEnabled(false);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing the text goes through afterTextChanged, which disables this button and
                // schedules a rebuild with an empty filter.
                filterEdit.setText("");
            }
        });
    }

    private EditText filterEdit;
    private View cleanButton;
    private final Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            // Filtering holds the filteredList monitor, so any other code synchronizing on that
            // list waits until the rebuild finishes.
            synchronized (filteredList) {
                applyFilter();
            }
        }
    };

    protected void setFilter(final String filter, final boolean defaultOnMismatch) {
        if (lastFilter == null) {
            lastFilter = filter;
        } else {
            // Passing true for defaultOnMismatch forces a rebuild even when the filter text is
            // unchanged.
            if (!defaultOnMismatch && lastFilter.equals(filter)) {
                return;
            }
        }
        lastFilter = filter;
        filteredList.removeAllViews();
        fillFilteredList(lastFilter);
    }

    public static class LongPreferenceView extends PreferenceView.Builder {
        public LongPreferenceView(final Context context) {
            super(context);
            layoutResId(R.layout.pf_preference_long_view);
        }
    }
}
