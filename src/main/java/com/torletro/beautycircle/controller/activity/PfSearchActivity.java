package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.SearchResultFragment;

/**
 * The search screen: the posts found for the "SearchKeyword" extra. Opened with "PickPost" set, a
 * tapped post is handed back to the caller instead of being opened.
 */
public class PfSearchActivity extends BaseArcMenuActivity {

    private PageableListViewFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_message);
        initArcMenu();
        if (savedInstanceState == null) {
            searchFragment = new SearchResultFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main_panel, searchFragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searchFragment != null) {
            searchFragment.showPage(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (searchFragment != null) {
            searchFragment.hidePage();
        }
    }

    public boolean isPickingPost() {
        return getIntent().getBooleanExtra("PickPost", false);
    }
}
