/*
 * Settings page for the consultation build. On init it fetches the region list asynchronously and
 * makes sure a country is applied, binds a row that opens ConsultationCountryActivity, and shows
 * the feedback row. A non-empty stored locale produces a country rebuilt from the stored language
 * and country codes. Otherwise the first listed country is used, and an empty or failed list falls
 * back to the US. A country is applied only when its locale code differs from the stored one, and
 * in that case the SKU status query runs after the apply completes. The country row's label is
 * kept in a field and refreshed on every resume, so a choice made in the picker shows on return.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Locales;

import java.util.List;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRequester;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ItemViewHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import com.torletro.beautycircle.model.Country;

/**
 * This Activity is used for consultation version only
 */
public class ConsultationSettingActivity extends FeedbackEntryActivity {
    /**
     * The label TextView returned by bindGotoItem. It is null until initViews runs, which is why
     * refreshOnResume checks it first.
     */
    private TextView countryLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected String getPageName() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void initViews() {
        // The back button may be missing from the layout, so it gets a listener only when it is
        // found.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(closeClickListener);
        }

        FutureUtils.attach(RegionUtils.getRegionList(), new FutureCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> countries) {
                // An empty result is sent to onFailure, so it gets the same US fallback as a
                // failed download.
                if (CollectionUtils.isEmpty(countries)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                final Country settingCountry;

                // check if default country setting is exist
                if (!TextUtils.isEmpty(RegionUtils.getStoredLocale())) {
                    // select the default country
                    settingCountry = new Country(new Locale(RegionUtils.getLanguageCode(), RegionUtils.getCountryCode()), Locales.getDefaultLocale());
                } else {
                    //select the first country in list
                    settingCountry = countries.get(0);
                }

                // Update country whenever the stored locale is different with default
                if (!RegionUtils.getStoredLocale().equalsIgnoreCase(settingCountry.getLocaleCode())) {
                    // Example: if the stored locale is empty, the first listed country is compared
                    // against an empty string and is applied unless its code is also empty. If a
                    // stored locale exists, the country rebuilt from it is applied only when its
                    // code differs, ignoring case. The SKU status query runs only from this
                    // callback.
                    ConsultationCountryActivity.applyCountry(settingCountry, support.openSession(0, 0), new Runnable() {
                        @Override
                        public void run() {
                            SkuRequester.queryStatus(ConsultationSettingActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                //fall back to the US locale
                ConsultationCountryActivity.applyCountry(new Country(Locale.US, Locale.US), support.openSession(0, 0), null);
            }
        });
        // Any tap opens the country screen. The chosen country appears in this label through
        // refreshOnResume.
        countryLabel = ItemViewHelper.bindGotoItem(findViewById(R.id.btn_change_country), R.string.setting_countries,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ConsultationCountryActivity.class);
                        startActivity(intent);
                    }
                });
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, feedbackEntryClickListener);
        // The feedback row is made visible explicitly after it is bound.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    @Override
    protected void refreshOnResume() {
        super.refreshOnResume();
        if (countryLabel != null) {
            // The label is re-read from RegionUtils on each resume, so a change made in another
            // activity shows when the user returns.
            countryLabel.setText(RegionUtils.getRegionName());
        }
    }}
