/*
 * Hosts the coupon exchange screen in a CouponExchangeFragment that receives the launch extras.
 * The activity reads the "source" extra so that pressing back can create an ExchangeCouponLog
 * "back" record with it before normal back handling continues.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.ExchangeCouponLog;
import com.torletro.beautycircle.controller.fragment.CouponExchangeFragment;

public class LiveCouponExchangeActivity extends BaseActivity {

    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_coupons_exchange);
        showExchangeFragment();
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            // Without extras, source stays null and the back log is created with a null source.
            source = (bundle != null) ? bundle.getString("source") : null;
        }
    }

    private void showExchangeFragment() {
        CouponExchangeFragment fragment = new CouponExchangeFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_main_panel, fragment)
                .commit();

    }

    @Override
    protected boolean handleBackPressed() {
        // The log is created first, then the base class decides how back is handled.
        new ExchangeCouponLog("back", null, null, source);
        return super.handleBackPressed();
    }

}
