/*
 * A singleton preferences store holding one value, the SD card root URI string. getRootUri returns
 * an empty string until requireKey stores one, and requireKey commits each write.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import com.pf.common.utility.PreferencesWrapper;

public final class SdCardPreferences extends PreferencesWrapper {

	private static final class SingletonHolder {
		private static final SdCardPreferences instance = new SdCardPreferences();
	}

	public static SdCardPreferences getInstance() {
		return SingletonHolder.instance;
	}

	private SdCardPreferences() {
		super("SDCardPreferences");
	}

	public String getRootUri() {
		return getString(Key.SD_CARD_ROOT_URI, "");
	}

	public void requireKey(String key) {
		putStringAndCommit(Key.SD_CARD_ROOT_URI, key);
	}

	private interface Key {
		String SD_CARD_ROOT_URI = "SD_CARD_ROOT_URI";
	}
}
