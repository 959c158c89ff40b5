/*
 * Hosts the post-group list fragment under a top bar titled from the "Title" extra, empty when
 * absent, plus the arc menu. On first creation it instantiates the fragment and adds it to the
 * main panel; after re-creation it takes the fragment the manager restored. Activity results are
 * forwarded to that fragment.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.PostGroupFragment;

/**
 * The container activity for {@link PostGroupFragment}
 */
public class PostGroupActivity extends BaseArcMenuActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_post_group);

        initTopBar();
        Intent intent = getIntent();
        String title = (intent != null) ? intent.getStringExtra("Title") : null;
        setTopBarTitle((title == null) ? "" : title);
        getTopBar().show();

        if (savedInstanceState == null) {
            try {
                Class c = PostGroupFragment.class;
                // Created reflectively; on failure the exception is dropped, listFragment is not
                // set and nothing is added, but the arc menu still initializes.
                listFragment = (PageableListViewFragment) c.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, listFragment).commit();
            } catch (Exception ex) {
                // Do nothing
            }
        } else {
            // After re-creation the existing fragment is reused rather than a second one being
            // added.
            listFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        }
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (listFragment != null) {
            listFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
