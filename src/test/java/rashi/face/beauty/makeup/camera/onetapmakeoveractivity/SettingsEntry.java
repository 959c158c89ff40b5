/*
 * Walks from the app's launch intent to the settings page. Each step builds the next activity from
 * the intent the previous one started and asserts that it names the expected class. The sign-up
 * runs before the Edit profile click, so the Me tab has a user when it is clicked.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.UserProfileActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Opens the settings as a user does: from the launcher, the Me tab signs up a new user, its Edit
 * profile button opens the account page, and the account page's Settings row opens the settings.
 * The stand-ins (StandIns) must be up.
 */
final class SettingsEntry {
    /**
     * Private, so the class is used only through the static open.
     */
    private SettingsEntry() {
    }

    /**
     * Returns a set-up SettingActivity. It throws AssertionError if sign-up fails or a step starts
     * a different class, and NullPointerException if a step starts nothing.
     */
    static SettingActivity open() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // Idling runs the work the launcher posts on start before the sign-up.
        ShadowLooper.idleMainLooper();
        assertTrue(AppSignIn.signUp(launcher, "mia@example.com", "secret1"));
        launcher.findViewById(R.id.bc_me_edit_profile).performClick();
        Intent account = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), account.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, account).setup().get();

        ViewGroup general = profile.findViewById(R.id.profile_general_region);
        String settings = profile.getString(R.string.setting_title);
        // The settings row is found by its label text, not its id; every child is checked and any
        // whose label matches is clicked. If none matches, nothing starts and the next line gets
        // null.
        for (int i = 0; i < general.getChildCount(); i++) {
            TextView title = general.getChildAt(i).findViewById(R.id.item_goto_left_text);
            if (title != null && settings.equals(title.getText().toString())) {
                general.getChildAt(i).performClick();
            }
        }
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
    }
}
