/*
 * Shows the key/value pairs packed into one intent string as a list that can be filtered, and
 * copies a row's value to the clipboard when the row is tapped. onCreate splits the raw extra into
 * sourceMap using the two separator extras. Each time the list is filtered, buildDisplayMap turns
 * sourceMap into displayMap, and fillFilteredList adds one highlighted row for each matching pair.
 * Both maps are static, so every instance of the activity shares them and the latest onCreate
 * replaces them.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Splitter;
import com.pf.common.utility.Toasts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KeyValueInfoActivity extends BaseInfoActivity {

    /**
     * Intent extra names; parsing happens only when all three extras are non-empty.
     */
    private final static String INTENT_KEY_RAW_KEY_VALUE = "KeyValueRaw";
    private final static String INTENT_KEY_KEY_VALUE_ON = "KeyValueOn";
    private final static String INTENT_KEY_KEY_VALUE_WITH_KEY_VALUE_SEPARATOR = "KeyValueWithKeyValueSeparator";

    // Source data
    private static LinkedHashMap<String, String> sourceMap;

    // Source data with values converted to display text
    private static LinkedHashMap<String, String> displayMap;

    /**
     * Reads the value from the tag that fillFilteredList puts on each row; String.valueOf turns a
     * missing tag into the text "null".
     */
    private final View.OnClickListener copyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(null, String.valueOf(value)));
            Toasts.showText("Copy Value to Clipboard: " + value);
        }
    };

    @Override
    protected void fillFixedList() {
    }

    @Override
    protected void fillFilteredList(String filter) {
        // The display map is rebuilt from sourceMap on every filter pass, so the rows always match
        // the latest parse.
        buildDisplayMap();
        filteredList.removeAllViews();
        for (Map.Entry<String, String> entry : displayMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (value == null) {
                continue;
            }

            // A pair is shown when the filter occurs in either the key or the value, ignoring
            // case; for example, filter "ab" matches key "Tab". An empty filter matches every
            // pair.
            if (StringUtils.containsIgnoreCase(key, filter) || StringUtils.containsIgnoreCase(value, filter)) {
                View v = new LongPreferenceView(this)
                        .title(highlightText(key, filter))
                        .clickListener(copyListener)
                        .value(highlightText(value, filter))
                        .build()
                        ;
                // The tag holds the plain value, not the highlighted text, so the clipboard gets
                // the string without markup.
                v.setTag(value);
                filteredList.addView(v);
            }
        }
    }

    public void buildDisplayMap() {
        // LinkedHashMap keeps the order of sourceMap; a null sourceMap leaves this empty, so the
        // list has no rows.
        displayMap = new LinkedHashMap<>();
        if (sourceMap != null) {
            for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
                Object value = entry.getValue();

                // Null values are shown as the text "[null]" instead of being dropped.
                displayMap.put(entry.getKey(), value == null ? "[null]" : String.valueOf(value));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read extra
        String tagName = getIntent().getStringExtra("PrefTagName");
        String rawKeyValue = getIntent().getStringExtra(INTENT_KEY_RAW_KEY_VALUE);
        String keyValueOn = getIntent().getStringExtra(INTENT_KEY_KEY_VALUE_ON);
        String keyValueWithKeyValueSeparator = getIntent().getStringExtra(INTENT_KEY_KEY_VALUE_WITH_KEY_VALUE_SEPARATOR);

        // Build source map
        if (!TextUtils.isEmpty(rawKeyValue) && !TextUtils.isEmpty(keyValueOn) && !TextUtils.isEmpty(keyValueWithKeyValueSeparator)) {
            // Guava's map splitter throws IllegalArgumentException on a duplicate key or on an
            // entry without exactly one separator. For example, "a=1;b=2" split on ";" and "="
            // gives {a=1, b=2}. If any of the three extras is empty, sourceMap is cleared.
            sourceMap = new LinkedHashMap<>(
                    Splitter
                            .on(keyValueOn)
                            .withKeyValueSeparator(keyValueWithKeyValueSeparator)
                            .split(rawKeyValue)
            );
        } else {
            // A missing or empty extra leaves no source data, so the list is empty.
            sourceMap = null;
        }

        // sourceMap is parsed before super.onCreate, so it is already set if the base setup fills
        // the list.
        super.onCreate(savedInstanceState);

        // Set title
        setTopBarTitle(tagName);
    }
}
