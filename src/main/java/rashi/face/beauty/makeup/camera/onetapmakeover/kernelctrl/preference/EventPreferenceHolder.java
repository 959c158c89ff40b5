/*
 * Gives every caller the same static preferences store, created once under a fixed name when the
 * class loads.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import com.pf.common.utility.PreferencesWrapper;

public class EventPreferenceHolder {
	private static final PreferencesWrapper eventPreferences = new PreferencesWrapper("YOUCAMMAKEUP_ANDROID_EVENT");

	public static PreferencesWrapper getEventPreferences() {
		return eventPreferences;
	}
}
