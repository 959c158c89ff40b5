/*
 * Builds a screen of advertisement settings for six fixed placement keys. Each key's settings come
 * from AdController and become one PreferenceView row, in a fixed order. Each row's value is HTML
 * assembled from whichever settings fields are filled in.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdParams;

import w.PreferenceView;

/**
 * An activity shows the advertisement information.
 */
public class AdvertisementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advertisement);

        showAdInfo();

        setTopBarTitle(R.string.test_setting_advertisement_info);
    }

    /**
     * Rows are appended in the order of the calls below. A key with no settings still gets a row,
     * with an empty value.
     */
    public void showAdInfo() {
        final LinearLayout listAdInfo = (LinearLayout) findViewById(R.id.list_ad_info);
        AdParams.AdSettings adSettings;

        String key = "ymk_android_leaveapp_ad5";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_back_key);

        key = "ymk_android_result_page_ad6";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_result_page);

        key = "ymk_android_photopicker_ad5";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_library_picker);

        key = "ymk_android_launcher_banner_ad2";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_launcher_top_banner);

        key = "ymk_android_launcher_card_ad1";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_launcher_live_card);

        key = "ymk_android_launcher_tile_ad4";
        adSettings = AdController.getSettings(key);
        addAdInfoRow(adSettings, listAdInfo, R.string.ad_launcher_tile);

    }

    /**
     * The four fields are checked independently, so one row can hold several two-line entries. The
     * fields are displayed as ids under the labels in the strings, not under their own names.
     */
    private void addAdInfoRow(final AdParams.AdSettings adSettings, final LinearLayout listAdInfo, final int title) {

        final StringBuilder sb = new StringBuilder();

        // Each block repeats the null check, so a null adSettings leaves sb empty.
        if (adSettings != null && !TextUtils.isEmpty(adSettings.iconUrl)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("facebook").append("</b></font>").append("<br>");
            sb.append("Facebook id : ").append("<font color=\"#0000ff\"><b>").append(adSettings.iconUrl).append("</b></font>").append("<br>");
        }

        if (adSettings != null && !TextUtils.isEmpty(adSettings.body)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("google").append("</b></font>").append("<br>");
            sb.append("Google id : ").append("<font color=\"#0000ff\"><b>").append(adSettings.body).append("</b></font>").append("<br>");
        }

        if (adSettings != null && !TextUtils.isEmpty(adSettings.imageUrl)) {
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append("intowow").append("</b></font>").append("<br>");
            sb.append("Intowow id : ").append("<font color=\"#0000ff\"><b>").append(adSettings.imageUrl).append("</b></font>").append("<br>");
        }

        if (adSettings != null && !TextUtils.isEmpty(adSettings.callToAction)) {
            // Unlike the other blocks, the type label here comes from the headline field rather
            // than fixed text.
            sb.append("Ad type : ").append("<font color=\"#0000ff\"><b>").append(adSettings.headline).append("</b></font>").append("<br>");
            sb.append("Banner mediationId id : ").append("<font color=\"#0000ff\"><b>").append(adSettings.callToAction).append("</b></font>").append("<br>");
        }

        // Html.fromHtml renders the font, bold and br markup. The long preference layout is used
        // because the value can span several lines.
        PreferenceView adPreference = new PreferenceView.Builder(this).title(title)
                .value(Html.fromHtml(sb.toString()))
                .layoutResId(R.layout.pf_preference_long_view)
                .build();
        listAdInfo.addView(adPreference);
    }
}
