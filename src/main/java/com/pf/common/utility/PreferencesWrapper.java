/*
 * Holds a single SharedPreferences, opened by name or passed in, and returns it as the delegate
 * that ForwardingPreferences forwards calls to.
 */
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper extends ForwardingPreferences {

	private final SharedPreferences prefs;

    @Override
    protected Object delegate() {
        return getPreferences();
    }

    /**
     * The context is ignored; only the name is used.
     */
    @Deprecated
    public PreferencesWrapper(Context context, String name) {
        this(name);
    }

    public PreferencesWrapper(String name) {
        prefs = AsyncSharedPreferences.open(name);
    }

	public PreferencesWrapper(DatabaseSharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	protected final SharedPreferences getPreferences() {
		return prefs;
	}
}
