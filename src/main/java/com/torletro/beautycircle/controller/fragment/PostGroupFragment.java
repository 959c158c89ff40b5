package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfilePostListAdapter;

/**
 * A group of posts: those whose ids come in the "PostIds" extra of the host activity's intent,
 * fetched together as the server's group page of posts by ids.
 */
public class PostGroupFragment extends PostListFragment {

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        long[] ids = intent != null ? intent.getLongArrayExtra("PostIds") : null;
        Long[] postIds = new Long[ids != null ? ids.length : 0];
        for (int i = 0; i < postIds.length; i++) {
            postIds[i] = ids[i];
        }

        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        adapter = new ProfilePostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, postIds, adapterListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // All the group's ids are asked for at once, so there is no further page to load.
        adapter.setAutoLoadEnabled(false);
        adapter.refresh();
        showEmptyView(rootView, 0, true);
        return rootView;
    }
}
