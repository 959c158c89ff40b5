/*
 * Shows the reward redemption list in a LiveRewardFragment with no arguments. onCreate sends the
 * launch intent through onNewIntent, so every intent replaces the fragment with a fresh one. A
 * "show" RedeemListEvent is created on each resume.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.RedeemListEvent;
import com.torletro.beautycircle.controller.fragment.LiveRewardFragment;

public class LiveRedeemRewardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_point);
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, before the base onResume.
        new RedeemListEvent("show");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is ignored; the new fragment gets no arguments from it.
        showRewardFragment();
    }

    private void showRewardFragment() {
        LiveRewardFragment fragment = new LiveRewardFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_main_panel, fragment)
                .commit();
    }
}
