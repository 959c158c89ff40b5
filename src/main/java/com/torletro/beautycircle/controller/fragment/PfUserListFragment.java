package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfUserListAdapter;
import com.torletro.beautycircle.controller.adapter.PfUserRecommendListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.model.network.NetworkUser;

/**
 * A list of users of the kind the screen's intent names ("UserListType"): the users recommended to
 * the signed-in user, the people found for "SearchKeyword", or a user's ("UserId") followers, ...
 * (of "RefId": a circle, an event). A row opens the user's page; the rows of other lists than a
 * search have a follow button.
 */
public class PfUserListFragment extends PostListFragment {

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        NetworkUser.UserListType type = (NetworkUser.UserListType) intent.getSerializableExtra("UserListType");
        if (type == NetworkUser.UserListType.RECOMMENDATION) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setTopBarTitle(R.string.bc_user_list_recommended);
            }
            adapter = new PfUserRecommendListAdapter(activity, listView, R.layout.bc_view_item_user_follow, adapterListener, null, false);
        } else {
            PfUserListAdapter users = new PfUserListAdapter(activity, listView,
                    type == NetworkUser.UserListType.SEARCH ? R.layout.bc_view_item_search_people : R.layout.bc_view_item_user_follow,
                    intent.getLongExtra("UserId", 0L), intent.getLongExtra("RefId", 0L), type, adapterListener, null);
            users.setSearchKeyword(intent.getStringExtra("SearchKeyword"));
            adapter = users;
        }
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.refresh();
        setupCreatePostButton(rootView, true, false, false);
        showEmptyView(rootView, 0, true);
        attachBottomBar();
        return rootView;
    }
}
