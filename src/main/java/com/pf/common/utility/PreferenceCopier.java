/*
 * Copies SharedPreferences entries whose keys pass a predicate into another preference store.
 * Entries are filtered by key, EntryPutter writes each one to a single editor as a side effect of
 * the transform, and the editor is committed only when at least one entry matched.
 */
package com.pf.common.utility;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.Map;
import java.util.Set;

public class PreferenceCopier extends PreferencesWrapper {

    /**
     * Composed with the caller's predicate, so the predicate tests only the key of each entry.
     */
    private static final Function<Map.Entry<String, ?>, String> KEY_EXTRACTOR = new Function<Map.Entry<String, ?>, String>() {
        @Override
        public String apply(Map.Entry<String, ?> entry) {
            return entry.getKey();
        }
    };

    private static final class EntryPutter implements Function<Map.Entry<String, ?>, Map.Entry<String, ?>> {

        private final Editor editor;

        private EntryPutter(Editor editor) {
            this.editor = editor;
        }

        @Override
        public Map.Entry<String, ?> apply(Map.Entry<String, ?> input) {
            return putEntry(input);
        }

        public Map.Entry<String, ?> putEntry(Map.Entry<String, ?> entry) {
            putTyped(editor, entry.getKey(), entry.getValue());
            return entry;
        }

        /**
         * Picks the editor method from the runtime type of the value. A null or any other type is
         * skipped without error, but its entry still counts toward the commit check.
         */
        private static void putTyped(Editor editor, String key, Object value) {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
    }

    /**
     * Copies all of the entries in {@code from} that match {@code predicate} to {@code to}. {@code to} is committed
     * if anything was copied.
     *
     * @param from      preferences to copy from.
     * @param to        preferences to copy to.
     * @param predicate can match keys in {@code from}
     */
    @SuppressLint("ApplySharedPref")
    public static void copyMatching(SharedPreferences from, SharedPreferences to, Predicate<String> predicate) {

        final Editor editor = to.edit();
        // FluentIterable.transform is lazy, so toSet is what actually performs the puts; the
        // resulting set only shows whether anything matched.
        Set<?> elems = FluentIterable.from(from.getAll().entrySet())
                .filter(Predicates.compose(predicate, KEY_EXTRACTOR))
                .transform(new EntryPutter(editor))
                .toSet();

        if (!elems.isEmpty()) {
            // commit writes synchronously on the calling thread and is skipped when nothing
            // matched.
            editor.commit();
        }
    }

    /**
     * The cast selects the String constructor rather than the DatabaseSharedPreferences one, so
     * AsyncSharedPreferences is opened with a null name.
     */
    protected PreferenceCopier() {
        super((String) null);
    }
}
