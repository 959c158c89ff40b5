/*
 * Builds a test page of three rows, each opening its own information screen. The rows are appended
 * to the list container in call order, so the order of the addPageRow calls is the order on
 * screen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.PreferenceView;

/**
 * The hidden test settings page (five quick taps on the About page): one row per information page,
 * each a PreferenceView row.
 */
public class TestSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        LinearLayout list = (LinearLayout) findViewById(R.id.list_test_setting);
        addPageRow(list, R.string.test_setting_content_version_info, ContentVersionInfoActivity.class);
        addPageRow(list, R.string.test_setting_advertisement_info, AdvertisementActivity.class);
        addPageRow(list, R.string.test_setting_title_photo_output_size, PhotoOutputSizeInfoActivity.class);
        setTopBarTitle(R.string.test_setting_title);
    }

    /**
     * The page parameter is final so that the click listener can hold it. Each tap starts a new
     * instance of that activity with no extras, even if one is already open.
     */
    private void addPageRow(LinearLayout list, int title, final Class<?> page) {
        list.addView(new PreferenceView.Builder(this).title(title).clickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TestSettingActivity.this, page));
            }
        }).build());
    }
}
