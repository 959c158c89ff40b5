package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSettingActivityTest {

    @Test
    public void withNoStoredCountryTheFirstOfTheListIsStoredAndShown() {
        Activity activity = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();

        assertEquals("en_US", RegionUtils.getStoredLocale());
        TextView country = activity.findViewById(R.id.btn_change_country).findViewById(R.id.bc_goto_right_text);
        assertEquals("United States", country.getText().toString());
    }
}
