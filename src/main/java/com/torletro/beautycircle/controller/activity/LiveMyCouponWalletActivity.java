/*
 * Hosts the user's coupon wallet in a MyCouponWalletFragment that receives the launch extras,
 * under a localized title. The "source" extra is kept so that pressing back can report a "back"
 * coupon action with that source before the base class handles the press.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.CouponWalletLog;
import com.torletro.beautycircle.controller.fragment.MyCouponWalletFragment;
import com.pf.common.utility.DisplayUtils;

public class LiveMyCouponWalletActivity extends BaseActivity {

    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_my_coupons_wallet);
        setTopBarTitle(DisplayUtils.getString(R.string.bc_live_coin_my_coupon_wallet));
        showWalletFragment();
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            // Without extras, source stays null and the back action is tracked with a null source.
            source = (bundle != null) ? bundle.getString("source") : null;
        }
    }

    private void showWalletFragment() {
        MyCouponWalletFragment fragment = new MyCouponWalletFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_main_panel, fragment)
                .commit();

    }

    @Override
    protected boolean handleBackPressed() {
        // Only the action and the source are filled in; the other three fields are passed as null.
        CouponWalletLog.trackCouponAction(
                "back", null, null, null, source);
        return super.handleBackPressed();
    }

}
