package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.PfUserListFragment;
import com.torletro.beautycircle.controller.fragment.SearchResultFragment;
import com.torletro.beautycircle.model.network.NetworkUser;

/**
 * The search screen: the posts found for the "SearchKeyword" extra (its tag when "IsTag" is set),
 * or the people whose names match it. A keyword typed in its field searches posts and people. Opened
 * with "PickPost" set, a tapped post is handed back to the caller instead of being opened.
 */
public class PfSearchActivity extends BaseArcMenuActivity {

    private PageableListViewFragment searchFragment;
    private EditText searchText;
    private View postsTab;
    private View peopleTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_pf_search);
        initTopBar();
        initArcMenu();
        searchText = (EditText) findViewById(R.id.bc_search_text);
        searchText.setText(getIntent().getStringExtra("SearchKeyword"));
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        findViewById(R.id.bc_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        postsTab = findViewById(R.id.bc_search_tab_posts);
        peopleTab = findViewById(R.id.bc_search_tab_people);
        postsTab.setOnClickListener(tabClick);
        peopleTab.setOnClickListener(tabClick);
        if (savedInstanceState == null) {
            showResults(false);
        } else {
            searchFragment = (PageableListViewFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_main_panel);
        }
    }

    private final View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showResults(v == peopleTab);
        }
    };

    /** Searches the typed keyword: its posts (by keyword, not as a tag) on the tab shown. */
    private void search() {
        String keyword = searchText.getText().toString().trim();
        if (keyword.isEmpty()) {
            return;
        }
        getIntent().putExtra("SearchKeyword", keyword).putExtra("IsTag", false);
        setSearchKeyword(keyword);
        showResults(peopleTab.isSelected());
    }

    /** Shows the posts, or the people, found for the intent's keyword (none: nothing searched yet). */
    private void showResults(boolean people) {
        postsTab.setSelected(!people);
        peopleTab.setSelected(people);
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).commitNow();
            searchFragment = null;
        }
        if (TextUtils.isEmpty(getIntent().getStringExtra("SearchKeyword"))) {
            return;
        }
        getIntent().putExtra("UserListType", NetworkUser.UserListType.SEARCH);
        searchFragment = people ? new PfUserListFragment() : new SearchResultFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_main_panel, searchFragment)
                .commitNow();
        searchFragment.showPage(0);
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
