/*
 * Hosts a ThirdFragment list under the arc menu and tells it when the page is shown or hidden,
 * calling showPage(0) on each resume and hidePage on each pause.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.ThirdFragment;

public class FollowerMessageActivity extends BaseArcMenuActivity {
    private PageableListViewFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follower_message);
        initArcMenu();

        // On a fresh start the fragment is created and added; after recreation it is found by
        // container id, so it is not added a second time.
        if (savedInstanceState == null) {
            try {
                mainFragment = (PageableListViewFragment) ThirdFragment.class.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_main_panel, mainFragment)
                        .commit();
            }
            catch (Exception ex) {}
        } else {
            mainFragment = (PageableListViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mainFragment != null) {
            // Paired with hidePage in onPause, so the fragment is told of each show and hide.
            mainFragment.showPage(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If creating the fragment failed, mainFragment stays null and both lifecycle calls are
        // skipped.
        if (mainFragment != null) {
            mainFragment.hidePage();
        }
    }
}
