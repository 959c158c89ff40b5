/*
 * Hosts a single list fragment chosen by the "ListMode" intent extra, with the top-bar title taken
 * from the "Title" extra. Only mode 1, which is also the default, creates a
 * FollowingCirclesFragment, and any other mode leaves the panel empty. Every intent extra is
 * passed on as the fragment's arguments.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.fragment.BaseFragment;
import com.torletro.beautycircle.controller.fragment.FollowingCirclesFragment;
import com.renvivel.model.Model;

public class GeneralWaterFallActivity extends BaseActivity {
    private BaseFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_me);

        initTopBar();

        final Intent intentNextActivity = getIntent();
        // A null intent gives a null title.
        setTopBarTitle(intentNextActivity != null ? intentNextActivity.getStringExtra("Title") : null);
        getTopBar().resetButtons();

        // Mode 1 is used when the intent or the extra is missing.
        int listMode = 1;
        if (intentNextActivity != null) {
            listMode = intentNextActivity.getIntExtra("ListMode", 1);
        }

        //Start main content fragment; list mode 1 shows the following circles
        if (listMode == 1) {
            try {
                // If instantiation fails, listFragment stays null and nothing is added.
                listFragment = FollowingCirclesFragment.class.newInstance();
            } catch (Exception e) {
                /* Do nothing */
            }
        }

        if (listFragment != null) {
            Bundle arguments = new Bundle();
            if (intentNextActivity != null) {
                arguments.putAll(intentNextActivity.getExtras());
            }
            listFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main_panel, listFragment)
                    .commit();
        }
    }

    public static class ParamsFollowingCircles extends Model {
        /**
         * A boxed Long, so an absent id is null rather than 0.
         */
        public Long userId;
    }

}
