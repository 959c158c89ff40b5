/*
 * Follows the hidden path from About to the test settings, then into each of three information
 * pages, checking titles and row counts. The open helper asserts that each started intent names
 * the expected class before building it, and the title helper reads a page's top bar. All
 * navigation goes through intents that Robolectric records, and each page is built from the intent
 * its caller started.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TestSettingActivityTest {

    /**
     * A class-name mismatch fails here, before a ClassCastException or wrong view lookups could;
     * an intent with no component throws NullPointerException.
     */
    private static <T extends Activity> T open(Class<T> page, Intent intent) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /**
     * Throws NullPointerException on a page without a bc_top_bar_title view.
     */
    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.bc_top_bar_title)).getText().toString();
    }

    /** Settings' About page opens the test settings on five quick taps; each of its rows opens its information page under its title. */
    @Test
    public void quickTapsOnAboutOpenTheInformationPages() throws Exception {
        try (StandIns standIns = new StandIns()) {
            SettingActivity settings = SettingsEntry.open();
            settings.findViewById(R.id.btn_about).performClick();
            AboutActivity about = open(AboutActivity.class, shadowOf(settings).getNextStartedActivity());
            View hidden = about.findViewById(R.id.launcherTestSettingBtn);
            // Five down/up pairs, each with a single uptime timestamp, are sent to the hidden view
            // as quick taps; the test settings are expected to start after them.
            for (int i = 0; i < 5; i++) {
                long now = SystemClock.uptimeMillis();
                // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; both
                // events share one timestamp, so each tap takes no time.
                hidden.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
                hidden.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
            }
            TestSettingActivity testSettings = open(TestSettingActivity.class, shadowOf(about).getNextStartedActivity());
            assertEquals(testSettings.getString(R.string.test_setting_title), title(testSettings));
            ViewGroup list = testSettings.findViewById(R.id.list_test_setting);

            // Rows are taken by position: 0 opens content version info, 1 the advertisement info
            // and 2 the photo output sizes.
            list.getChildAt(0).performClick();
            ContentVersionInfoActivity info = open(ContentVersionInfoActivity.class, shadowOf(testSettings).getNextStartedActivity());
            assertEquals(info.getString(R.string.test_setting_content_version_info), title(info));
            ViewGroup rows = info.findViewById(R.id.list_content_version_info);
            // Four rows are expected: row 1's right-hand text is the SKU format, and row 0's left
            // label is the makeup version.
            assertEquals(4, rows.getChildCount());
            TextView skuFormat = rows.getChildAt(1).findViewById(R.id.item_goto_right_text);
            assertEquals("4.0", skuFormat.getText().toString());
            TextView makeup = rows.getChildAt(0).findViewById(R.id.item_goto_left_text);
            assertEquals(info.getString(R.string.test_setting_makeup_version), makeup.getText().toString());

            list.getChildAt(1).performClick();
            AdvertisementActivity adInfo = open(AdvertisementActivity.class, shadowOf(testSettings).getNextStartedActivity());
            assertEquals(adInfo.getString(R.string.test_setting_advertisement_info), title(adInfo));
            ViewGroup adRows = adInfo.findViewById(R.id.list_ad_info);
            assertEquals("one row per ad placement", 6, adRows.getChildCount());

            list.getChildAt(2).performClick();
            PhotoOutputSizeInfoActivity sizes = open(PhotoOutputSizeInfoActivity.class, shadowOf(testSettings).getNextStartedActivity());
            assertEquals(sizes.getString(R.string.test_setting_title_photo_output_size), title(sizes));
            ViewGroup sizeRows = sizes.findViewById(R.id.list_output_size_info);
            // The last row is expected to be the memory criteria row, in a list of more than four
            // rows.
            TextView memory = sizeRows.getChildAt(sizeRows.getChildCount() - 1).findViewById(R.id.item_goto_left_text);
            assertEquals(sizes.getString(R.string.test_setting_memory_criteria), memory.getText().toString());
            assertTrue(sizeRows.getChildCount() > 4);
        }
    }
}
