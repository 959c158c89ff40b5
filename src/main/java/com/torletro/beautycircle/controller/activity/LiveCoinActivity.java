/*
 * Hosts two tabs of coin screens: buying (index 0, CoinFragment) and earning (index 1,
 * EarnCoinFragment). Each tab button sets tabIndex, switches the fragment and logs a show event
 * with the launch source. Each fragment is created once, the first time its tab is opened, and is
 * later hidden or shown rather than replaced, so its state is kept while the user moves between
 * tabs. The earning tab also shows a FAQ button on the top bar, which opens a web page. onResume
 * logs the current tab again.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.CoinsEvent;
import com.torletro.beautycircle.controller.fragment.CoinFragment;
import com.torletro.beautycircle.controller.fragment.EarnCoinFragment;
import com.pf.common.utility.DisplayUtils;

public class LiveCoinActivity extends BaseActivity {

    private CoinFragment coinPurchaseFragment;
    private EarnCoinFragment coinEarnFragment;
    private Fragment currentFragment;
    private View buyCoinButton;
    private View earnCoinButton;
    private String source;
    /**
     * 0 selects the buy tab and 1 the earn tab; tabName and showTab only handle these two values.
     */
    private int tabIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_coin);
        getTopBar().setTitle(DisplayUtils.getString(R.string.bc_live_coin_balance_get_coins));

        buyCoinButton = findViewById(R.id.bc_buy_coin_btn);
        buyCoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabIndex = 0;
                // The FAQ button belongs only to the earn tab, so it is hidden when the user
                // returns to buying.
                getTopBar().hideRightButton();
                showTab(tabIndex);
                CoinsEvent.logShow(source, tabName(tabIndex));
            }

        });

        earnCoinButton = findViewById(R.id.bc_earn_coin_btn);
        earnCoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabIndex = 1;
                getTopBar().showRightButton(faqClickListener);
                showTab(tabIndex);
                CoinsEvent.logShow(source, tabName(tabIndex));
            }
        });

        // source is read before the first showTab; onResume runs after onCreate, so its log
        // already has the source.
        if (getIntent() != null) {
            source = getIntent().getStringExtra("source");
        }

        // Opens the buy tab at start without logging here; the first log comes from onResume.
        showTab(tabIndex);
    }

    /**
     * Logs a "faq" operation and opens the coin FAQ page with a localized title.
     */
    private final View.OnClickListener faqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CoinsEvent.logOperation("faq", source);
            Intents.openWebPage(
                    LiveCoinActivity.this,
                    "https://www.support.example/stat/faq/app/enu/index10.html",
                    null,
                    DisplayUtils.getString(R.string.bc_coin_faq),
                    false);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        CoinsEvent.logShow(source, tabName(tabIndex));
    }

    /**
     * Any index other than 0 or 1 changes nothing.
     */
    private void showTab(int index) {
        switch (index) {
            case 0:
                if (coinPurchaseFragment == null) {
                    coinPurchaseFragment = new CoinFragment();
                }
                switchFragment(coinPurchaseFragment);
                earnCoinButton.setSelected(false);
                buyCoinButton.setSelected(true);
                break;
            case 1:
                if (coinEarnFragment == null) {
                    coinEarnFragment = new EarnCoinFragment();
                }
                switchFragment(coinEarnFragment);
                earnCoinButton.setSelected(true);
                buyCoinButton.setSelected(false);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // coinPurchaseFragment is set by the showTab(0) call in onCreate, so it is non-null by the
        // time results arrive; only the purchase fragment receives them.
        coinPurchaseFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void switchFragment(Fragment targetFragment) {
        // Once a fragment has been added, switching only hides one fragment and shows the other.
        // For example, buy to earn the first time adds the earn fragment and hides the buy one;
        // going back to buy then takes the hide/show path.
        if (currentFragment != null && targetFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .hide(currentFragment)
                    .show(targetFragment)
                    .commit();

        } else {
            // A newly added fragment gets the launch extras as its arguments.
            targetFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.fragment_main_panel, targetFragment)
                    .commit();
        }
        currentFragment = targetFragment;
    }

    private String tabName(int index) {
        switch (index) {
            case 0:
                return "buy_coins";
            case 1:
                return "earn_coins";
        }
        // Unknown indexes give a null tab name.
        return null;
    }
}
