/*
 * Shows the coin balance screen by putting a new CoinBalanceFragment, built from the intent's
 * extras, into its container. onCreate sends the launch intent through onNewIntent, so the first
 * launch and later intents take the same path, and each intent replaces the previous fragment.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.fragment.CoinBalanceFragment;
import com.pf.common.utility.DisplayUtils;

public class LiveCoinBalanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_coin_balance);
        onNewIntent(getIntent());
        setTopBarTitle(DisplayUtils.getString(R.string.bc_live_coin_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showBalanceFragment(intent);
    }

    private void showBalanceFragment(Intent intent) {
        CoinBalanceFragment fragment = new CoinBalanceFragment();
        // Arguments come from the intent passed in, not from getIntent(), because onNewIntent does
        // not call setIntent.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_coin_balance, fragment)
                .commit();
    }
}
