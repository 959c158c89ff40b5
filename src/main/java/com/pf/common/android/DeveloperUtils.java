package com.pf.common.android;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

public class DeveloperUtils {

    private static boolean initialized;
    private static boolean developerMode;
    private static final Object lock = new Object();

    public static void setDeveloperMode(boolean mode) {
        developerMode = mode;
    }

    /**
     * The first call loads the saved preference, falling back to the debuggable flag. A value
     * given to setDeveloperMode before this first call is overwritten.
     */
    public static boolean isDeveloperMode() {
        // Double-checked locking
        if (initialized) {
            return developerMode;
        }

        synchronized (lock) {
            if (initialized) {
                return developerMode;
            }

            PreferencesWrapper prefs = new PreferencesWrapper(PfCommon.getContext(), "PREF_DEVELOPER_TAG");
            String developerModeSaved = "PREF_KEY_DEVELOPER_MODE";
            setDeveloperMode(prefs.contains(developerModeSaved) ?
                    prefs.getBoolean(developerModeSaved, false) : PfCommon.isDebuggable());

            Log.d("DeveloperUtils", "Inited DeveloperUtils");

            // Set only after developerMode is assigned, so the unlocked fast path returns a loaded
            // value.
            initialized = true;
            return developerMode;
        }
    }

    /**
     * Writes only the preference. The in-memory value changes only through setDeveloperMode.
     */
    public static void persistDeveloperMode(boolean isDeveloperMode) {
        PreferencesWrapper prefs = new PreferencesWrapper(PfCommon.getContext(), "PREF_DEVELOPER_TAG");
        prefs.putBoolean("PREF_KEY_DEVELOPER_MODE", isDeveloperMode);
    }
}
