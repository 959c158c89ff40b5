/*
 * Shows search results for the keyword carried in the host activity's intent. onCreateView
 * inflates the list and sets up the list view, then reads the intent, which creates either a
 * keyword or a tag search adapter and starts its first load. The create-post button, the empty
 * view and the bottom bar are set up afterwards.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.KeywordSearchPostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.TagSearchPostListAdapter;

/**
 * Search result page showing posts for the keyword passed in the intent
 */
public class SearchResultFragment extends PostListFragment {
	private RecyclerView recyclerView;
	private Activity hostActivity;
	private String searchKeyword;

	/**
	 * One callback instance is shared by whichever adapter handleIntent creates.
	 */
	private PostListListener resultAdapter = new PageableListViewFragment.AdapterCallback();

	public SearchResultFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
		recyclerView = (RecyclerView)view.findViewById(R.id.bc_list_view);
		hostActivity = getActivity();
		// The list view is set up before handleIntent creates and refreshes the adapter.
		initListView(inflater, view, null, R.layout.bc_view_footer);
		// Without a host activity no intent is read and no adapter is created here.
		if (hostActivity != null) {
			handleIntent(hostActivity.getIntent());
		}
		setupCreatePostButton(view, true, false, false);
		showEmptyView(view, 0, true);
		attachBottomBar();
		return view;
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			// A missing extra leaves the keyword null; it is then still passed to the adapter but
			// not to the activity.
			searchKeyword = intent.getStringExtra("SearchKeyword");
		}

		if (searchKeyword != null) {
			if (hostActivity instanceof BaseActivity) {
				((BaseActivity) hostActivity).setSearchKeyword(searchKeyword);
			}
		}

		// A new adapter replaces any previous one on every call. A search that is not of a tag
		// ("IsTag" false) finds the posts by keyword.
		if (intent != null && intent.hasExtra("IsTag") && !intent.getBooleanExtra("IsTag", true)) {
			// Keyword search is chosen only when IsTag is present and false; a missing IsTag
			// defaults to tag search, e.g. an intent with only SearchKeyword gets a
			// TagSearchPostListAdapter.
			adapter = new KeywordSearchPostListAdapter(hostActivity, recyclerView, R.layout.bc_view_item_discover_list, searchKeyword, resultAdapter);
		} else {
			adapter = new TagSearchPostListAdapter(hostActivity, recyclerView, R.layout.bc_view_item_discover_list, "search", searchKeyword, resultAdapter, false, "Search");
		}
		adapter.setFooterLayout(R.layout.bc_view_pf_footer);
		adapter.setAutoLoadEnabled(false);
		adapter.refresh(); // Search from the initial content.
	}
}
