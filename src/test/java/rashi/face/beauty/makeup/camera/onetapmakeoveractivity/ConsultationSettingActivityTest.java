package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import ui.dialogs.BusyIndicatorDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSettingActivityTest {

    @Test
    public void withNoStoredCountryTheFirstOfTheListIsStoredAndShown() throws Exception {
        Activity activity = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();

        assertEquals("en_US", RegionUtils.getStoredLocale());
        TextView country = activity.findViewById(R.id.btn_change_country).findViewById(R.id.bc_goto_right_text);
        assertEquals("United States", country.getText().toString());
        // the country change runs on until its busy indicator goes (its end resumes the SKU updates it paused,
        // which a later test's SKU download needs): the test waits for it as a user does
        DevicePhotos.waitFor(() -> !busy());
        assertFalse(busy());
    }

    private static boolean busy() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof BusyIndicatorDialog && dialog.isShowing());
    }
}
