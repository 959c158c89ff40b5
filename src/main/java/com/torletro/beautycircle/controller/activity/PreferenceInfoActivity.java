/*
 * Shows every entry of one preferences file, named by the "PrefTagName" intent extra, as a list
 * filtered by the search text, and lets the user add, copy, edit or delete keys. onCreate opens
 * the file through PreferencesWrapper, then each list rebuild calls refreshEntries to snapshot all
 * values into a key-sorted map of display strings. Adding runs from the top-bar right button
 * through ShowMoreOption, addTypeMenuItem and a key-name dialog into addPreference, with
 * pendingType carrying the chosen type between these steps. Tapping a row opens a Copy/Edit/Delete
 * menu keyed by the row's tag. Every write ends with setFilter(filterText, true) so the list shows
 * the stored values.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.PfCommon;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This activity is for showing one preference content, and providing ability to modify it.
 */
public class PreferenceInfoActivity extends BaseInfoActivity {
    /**
     * Wrapper over the preferences file named in the launching intent; assigned in onCreate and
     * used by every read and write here.
     */
    private PreferencesWrapper prefs;
    /**
     * Class name of the value type picked in the add popup; null means no type is chosen, and
     * addPreference then writes nothing.
     */
    private String pendingType;

    /**
     * Clicking the added entry stores value as pendingType and asks for a key name; only OK
     * forwards the typed text to addPreference, while Cancel writes nothing.
     */
    private void addTypeMenuItem(Menu menu, String title, final String value) {
        menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                pendingType = value;
                new ui.dialogs.AlertDialog.StyledBuilder(PreferenceInfoActivity.this)
                        .useDefaultStyle().enableInput()
                        .setTitle("Key Name:")
                        .setCancelable(true)
                        .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                        .setPositiveButton(R.string.bc_dialog_button_ok, new ui.dialogs.AlertDialog.InputClickListener() {
                            @Override
                            public void onInput(DialogInterface dialog, int which, String input) {
                                addPreference(input);
                            }
                        })
                        .show();
                // Returning true marks the menu click as handled.
                return true;
            }
        });
    }

    /**
     * Reached from onRightBtnClick with the pressed button as the popup anchor; pendingType is
     * cleared first so a type picked in an earlier popup cannot carry over.
     */
    public void ShowMoreOption(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        pendingType = null;
        addTypeMenuItem(menu, "Add String", String.class.getName());
        addTypeMenuItem(menu, "Add Integer", Integer.class.getName());
        addTypeMenuItem(menu, "Add Long", Long.class.getName());
        addTypeMenuItem(menu, "Add Float", Float.class.getName());
        addTypeMenuItem(menu, "Add Boolean", Boolean.class.getName());
        popup.show();
    }

    /**
     * Creates the key with a type default: "" for String, 0, 0L, 0.0F or false; for example, Add
     * Long with key "count" stores count=0L, which the user can then change through
     * editPreference.
     */
    private void addPreference(String key) {
        if (pendingType == null) {
            return;
        }
        // A key that already holds a value of any type is rejected with a toast rather than
        // overwritten.
        Object value = prefs.getAll().get(key);
        if (value != null) {
            Toasts.showText("Key already exist: " + key);
            return;
        }

        if (pendingType.equals(String.class.getName())) {
            prefs.putStringAndCommit(key, "");
        } else if (pendingType.equals(Integer.class.getName())) {
            prefs.putIntAndCommit(key, 0);
        } else if (pendingType.equals(Long.class.getName())) {
            prefs.putLongAndCommit(key, 0L);
        } else if (pendingType.equals(Float.class.getName())) {
            prefs.putFloatAndCommit(key, 0.0F);
        } else if (pendingType.equals(Boolean.class.getName())) {
            prefs.putBooleanAndCommit(key, false);
        }
        // Rebuilds the list with the current filter so the new key shows up.
        setFilter(filterText, true);
    }

    /**
     * Picks the dialog by the runtime type of the stored value, shows the current value as the
     * input hint, and writes only the same type back.
     */
    private void editPreference(final String key) {
        Object value = prefs.getAll().get(key);
        if (value == null) {
            Toasts.showText("Key not exist: " + key);
            return;
        }
        if (value instanceof String) {
            new ui.dialogs.AlertDialog.StyledBuilder(this)
                    .useDefaultStyle().enableInput()
                    .setTitle("[String] " + key)
                    .setHint(prefs.getString(key, ""))
                    .setCancelable(true)
                    .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                    .setPositiveButton(R.string.bc_dialog_button_ok, new ui.dialogs.AlertDialog.InputClickListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input) {
                            prefs.putStringAndCommit(key, input);
                            // Reads the value back after the commit, so the toast shows what was
                            // stored.
                            Toasts.showText(key + ":" + "\n" + prefs.getString(key, ""));
                            setFilter(filterText, true);
                        }
                    })
                    .show();
        } else if (value instanceof Integer) {
            new ui.dialogs.AlertDialog.StyledBuilder(this)
                    .useDefaultStyle().enableInput()
                    .setTitle("[Integer] " + key)
                    .setHint(String.valueOf(prefs.getInt(key, 0)))
                    .setCancelable(true)
                    .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                    .setPositiveButton(R.string.bc_dialog_button_ok, new ui.dialogs.AlertDialog.InputClickListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input) {
                            // Text that does not parse (for example "12a") shows "Invalid number:
                            // 12a" and returns before writing or refreshing, leaving the stored
                            // value unchanged.
                            try {
                                prefs.putIntAndCommit(key, Integer.parseInt(input));
                            } catch (NumberFormatException e) {
                                Toasts.showText("Invalid number: " + input);
                                return;
                            }
                            Toasts.showText(key + ":" + "\n" + prefs.getInt(key, 0));
                            setFilter(filterText, true);
                        }
                    })
                    .show();
        } else if (value instanceof Long) {
            new ui.dialogs.AlertDialog.StyledBuilder(this)
                    .useDefaultStyle().enableInput()
                    .setTitle("[Long] " + key)
                    .setHint(String.valueOf(prefs.getLong(key, 0L))).setCancelable(true)
                    .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                    .setPositiveButton(R.string.bc_dialog_button_ok, new ui.dialogs.AlertDialog.InputClickListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input) {
                            try {
                                prefs.putLongAndCommit(key, Long.parseLong(input));
                            } catch (NumberFormatException e) {
                                Toasts.showText("Invalid number: " + input);
                                return;
                            }
                            Toasts.showText(key + ":" + "\n" + prefs.getLong(key, 0L));
                            setFilter(filterText, true);
                        }
                    })
                    .show();
        } else if (value instanceof Float) {
            new ui.dialogs.AlertDialog.StyledBuilder(this)
                    .useDefaultStyle().enableInput()
                    .setTitle("[Float] " + key)
                    .setHint(String.valueOf(prefs.getFloat(key, 0.0F))).setCancelable(true)
                    .setNegativeButton(R.string.bc_dialog_button_cancel, null)
                    .setPositiveButton(R.string.bc_dialog_button_ok, new ui.dialogs.AlertDialog.InputClickListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String input) {
                            try {
                                prefs.putFloatAndCommit(key, Float.parseFloat(input));
                            } catch (NumberFormatException e) {
                                Toasts.showText("Invalid number: " + input);
                                return;
                            }
                            Toasts.showText(key + ":" + "\n" + prefs.getFloat(key, 0.0F));
                            setFilter(filterText, true);
                        }
                    })
                    .show();
        } else if (value instanceof Boolean) {
            // Position matters: index 0 is false and index 1 is true, so the preselected index is
            // 1 for a true value and which == 1 maps the choice back to true.
            final List<String> list = new ArrayList<>();
            list.add(getString(R.string.bc_expert_preference_false));
            list.add(getString(R.string.bc_expert_preference_true));

            new ui.dialogs.AlertDialog.StyledBuilder(this)
                    .setRadioGroup(list, prefs.getBoolean(key, false) ? 1 : 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A radio choice has no OK step: tapping an option closes the dialog
                            // and commits at once.
                            dialog.dismiss();
                            prefs.putBooleanAndCommit(key, which == 1);
                            Toasts.showText(key + ":" + "\n" + prefs.getBoolean(key, false));
                            setFilter(filterText, true);
                        }
                    })
                    .setCancelable(true)
                    .setTitle("[Boolean] " + key)
                    .show();
        } else {
            // Values of any other type still appear in the list but cannot be edited here.
            Toasts.showText("Object type not support");
        }
    }

    /**
     * Row click handler; the row's tag is the preference key set in fillFilteredList, and the menu
     * offers Copy, Edit and Delete.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String key = (String) view.getTag();

            final AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceInfoActivity.this);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(PreferenceInfoActivity.this, android.R.layout.select_dialog_item);
            arrayAdapter.add(getString(R.string.bc_expert_preference_copy));
            arrayAdapter.add(getString(R.string.bc_expert_preference_edit));
            arrayAdapter.add(getString(R.string.bc_expert_preference_delete));

            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen row is matched by its text against the string resources rather
                    // than by position, so the order of the adapter entries does not affect which
                    // action runs.
                    if (getString(R.string.bc_expert_preference_copy).equals(arrayAdapter.getItem(which))) {
                        // The value is read again at click time; if the key is gone, nothing is
                        // copied and no toast appears.
                        Object value = prefs.getAll().get(key);
                        if (value != null) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(null, String.valueOf(value));
                            clipboard.setPrimaryClip(clip);
                            Toasts.showText("Copy Value to Clipboard: " + value);
                        }
                    } else if (getString(R.string.bc_expert_preference_edit).equals(arrayAdapter.getItem(which))) {
                        dialog.dismiss();
                        editPreference(key);
                    } else if (getString(R.string.bc_expert_preference_delete).equals(arrayAdapter.getItem(which))) {
                        // Deletion takes effect immediately, with no confirmation step.
                        prefs.removeAndCommit(key);
                        Toasts.showText("Key Removed: " + key);
                        setFilter(filterText, true);
                    }
                }
            });
            builder.show();
        }
    };

    /**
     * Key to display-string snapshot shared by all instances of this activity; refreshEntries
     * replaces it on every list rebuild.
     */
    private static Map<String, String> cachedEntries = null;

    @Override
    protected void fillFixedList() {
        // No fixed list for a single preferences file
    }

    @Override
    protected void fillFilteredList(String filter) {
        // Re-reading the file first makes values written by the dialogs appear in the new list.
        refreshEntries();
        filteredList.removeAllViews();

        int count = 0;
        for (Map.Entry<String, String> entry : PreferenceInfoActivity.cachedEntries.entrySet()) {
            // An entry is kept when the filter occurs in its key or its value, ignoring case;
            // filter "ab" matches key "TabCount" or value "Abc", and an empty filter keeps every
            // entry.
            if (entry.getValue() == null || (!StringUtils.containsIgnoreCase(entry.getKey(), filter) && !StringUtils.containsIgnoreCase(entry.getValue(), filter))) {
                continue;
            }

            LongPreferenceView item = new LongPreferenceView(this);
            View preferenceViewInstance = item
                    .title(highlightText(entry.getKey(), filter))
                    .clickListener(itemClickListener)
                    .value(highlightText(entry.getValue(), filter))
                    .build();
            // itemClickListener reads this tag to know which key was tapped.
            preferenceViewInstance.setTag(entry.getKey());
            filteredList.addView(preferenceViewInstance);

            count++;
        }

        ((TextView) findViewById(R.id.filtered_title)).setText("RESULT [" + count + "]");
    }

    /**
     * The TreeMap orders keys by natural String order and the LinkedHashMap keeps that order for
     * display; null values become "[null]", so {b=1, a=true} becomes a="true", b="1".
     */
    public void refreshEntries() {
        PreferenceInfoActivity.cachedEntries = new LinkedHashMap<String, String>();

        Map<String, ?> all = prefs.getAll();
        TreeMap<String, Object> sortedMap = new TreeMap<String, Object>(all);
        for (Map.Entry<String, ?> entry : sortedMap.entrySet()) {
            Object value = entry.getValue();
            PreferenceInfoActivity.cachedEntries.put(entry.getKey(), (value == null) ? "[null]" : String.valueOf(value));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Name of the preferences file to open, as passed by the list screen.
        final String prefName = getIntent().getStringExtra("PrefTagName");
        prefs = new PreferencesWrapper(PfCommon.getContext(), prefName);
        // prefs is created before the base onCreate, so it already exists when the base class
        // setup runs.
        super.onCreate(savedInstanceState);
        setTopBarTitle(prefName);
        getTopBar().setButtons(-469762048, TopBarFragment.ButtonStyle.BACK, 0, 0);
    }

    /**
     * The top-bar right button opens the popup for adding a typed key.
     */
    @Override
    public void onRightBtnClick(View v) {
        ShowMoreOption(v);
    }
}
