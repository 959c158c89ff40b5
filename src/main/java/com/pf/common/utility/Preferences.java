/*
 * Declares a SharedPreferences subtype and a nested Editor subtype, adding no methods to either.
 */
package com.pf.common.utility;

import android.content.SharedPreferences;

public interface Preferences extends SharedPreferences {
    interface PreferencesEditor extends Editor {
    }
}
