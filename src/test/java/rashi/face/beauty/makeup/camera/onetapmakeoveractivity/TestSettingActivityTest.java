package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestSettingActivityTest {

    @Test
    public void contentVersionRowOpensThePageThatListsTheFormatVersions() {
        TestSettingActivity settings = Robolectric.setupActivity(TestSettingActivity.class);
        ViewGroup list = settings.findViewById(R.id.list_test_setting);
        list.getChildAt(0).performClick();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContentVersionInfoActivity.class.getName(), next.getComponent().getClassName());

        ContentVersionInfoActivity info = Robolectric.buildActivity(ContentVersionInfoActivity.class, next).setup().get();
        ViewGroup rows = info.findViewById(R.id.list_content_version_info);
        assertEquals(4, rows.getChildCount());
        TextView skuFormat = rows.getChildAt(1).findViewById(R.id.item_goto_right_text);
        assertEquals("4.0", skuFormat.getText().toString());
        TextView makeup = rows.getChildAt(0).findViewById(R.id.item_goto_left_text);
        assertEquals(info.getString(R.string.test_setting_makeup_version), makeup.getText().toString());

        list.getChildAt(1).performClick();
        Intent ads = shadowOf(settings).getNextStartedActivity();
        AdvertisementActivity adInfo = Robolectric.buildActivity(AdvertisementActivity.class, ads).setup().get();
        ViewGroup adRows = adInfo.findViewById(R.id.list_ad_info);
        assertEquals("one row per ad placement", 6, adRows.getChildCount());
    }
}
