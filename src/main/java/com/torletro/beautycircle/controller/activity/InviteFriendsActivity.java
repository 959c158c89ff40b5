/*
 * Hosts InviteFriendFragment in the main panel and forwards every activity result to it. On a
 * fresh start it creates and adds the fragment and marks it shown. On recreation it retrieves the
 * fragment the manager restored. The arc menu is set up only after currentFragment is assigned.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.controller.fragment.InviteFriendFragment;

public class InviteFriendsActivity extends BaseFbActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_me);
        setTopBarTitle(R.string.bc_invite_title);
        initTopBar();

        if (savedInstanceState == null) {
            currentFragment = new InviteFriendFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main_panel, currentFragment).commit();
            // The flag is set right after commit, while the transaction may still be pending.
            currentFragment.pageShown = true;
        } else {
            // The cast assumes the restored panel holds an InviteFriendFragment, and the result is
            // null if none was restored.
            currentFragment = (InviteFriendFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        }

        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is skipped when no fragment was found.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
