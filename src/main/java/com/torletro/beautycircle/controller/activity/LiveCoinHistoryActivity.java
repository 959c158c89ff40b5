/*
 * Shows coin history in a CoinHistoryFragment that receives the launch extras. The fragment is
 * kept in a field so that onActivityResult can pass results on to it before the base class handles
 * them.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.fragment.CoinHistoryFragment;

public class LiveCoinHistoryActivity extends BaseActivity {
    private CoinHistoryFragment historyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_coin_history);
        showHistoryFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // historyFragment is created in onCreate, so it is set before any result can arrive here.
        historyFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showHistoryFragment() {
        historyFragment = new CoinHistoryFragment();
        historyFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_main_panel, historyFragment)
                .commit();
    }
}
