/*
 * Builds the settings screen from the layout named by getLayoutResId and binds each row in
 * initViews to a click that opens its page; the feedback row reuses the inherited
 * feedbackEntryClickListener. The country row's label is kept so that each resume rewrites it with
 * the current region name, which shows a change made in the country picker once the user comes
 * back.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ItemViewHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

/**
 * The app's settings: country, notifications, privacy, feedback and about, each a row that opens
 * its page. (Consultation builds use ConsultationSettingActivity.)
 */
public class SettingActivity extends FeedbackEntryActivity {
    private TextView countryLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected String getPageName() {
        return "SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void initViews() {
        findViewById(R.id.btn_setting_back).setOnClickListener(closeClickListener);
        // The text view that bindGotoItem returns for this row is kept as countryLabel; the other
        // rows' return values are not needed.
        countryLabel = ItemViewHelper.bindGotoItem(findViewById(R.id.btn_change_country), R.string.setting_countries,
                v -> open(CountryPickerActivity.class));
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_notification_setting), R.string.setting_notifications,
                v -> open(NotificationSettingsActivity.class));
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_privacy_setting), R.string.setting_privacy,
                v -> open(PrivacySettingsActivity.class));
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, feedbackEntryClickListener);
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_about), R.string.setting_about,
                v -> open(AboutActivity.class));
    }

    private void open(Class<?> page) {
        startActivity(new Intent(getApplicationContext(), page));
    }

    @Override
    protected void refreshOnResume() {
        super.refreshOnResume();
        // countryLabel stays null until initViews has bound it, so a refresh before then sets no
        // text.
        if (countryLabel != null) {
            countryLabel.setText(RegionUtils.getRegionName());
        }
    }
}
