package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import org.robolectric.Robolectric;

/** Opens the settings as a user does. (TEMPORARY: direct, until sign-in lands) */
final class SettingsEntry {
    private SettingsEntry() {
    }

    static SettingActivity open() throws Exception {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }
}
