/*
 * Lists the circles followed by one user, whose id arrives as JSON in the "Params" fragment
 * argument and is read in onCreate. onCreateView builds a PfCircleDetailListAdapter for that user
 * and starts a refresh. The account listener, added there and removed in onDestroy, marks the
 * adapter stale. onResume also sets the stale flag, so the list reloads on every resume.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.GeneralWaterFallActivity;
import com.torletro.beautycircle.controller.adapter.PfCircleDetailListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;

public class FollowingCirclesFragment extends PageableListViewFragment {

    private Long userId;
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };
    private final PostListListener itemListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // userId stays null when there are no arguments or the JSON parses to null.
        Bundle b = getArguments();
        if (b != null) {
            GeneralWaterFallActivity.ParamsFollowingCircles params = Model.fromJson(GeneralWaterFallActivity.ParamsFollowingCircles.class, b.getString("Params"));
            if (params != null) {
                userId = params.userId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        // A null header layout means the list is built without a header.
        initListView(inflater, v, null, R.layout.bc_view_footer);

        adapter = new PfCircleDetailListAdapter(getActivity(), listView, userId, 2, itemListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.refresh();

        setupCreatePostButton(v, true, false, false);

        showEmptyView(v, 0, true);
        AccountManager.addAccountListener(accountListener);
        this.attachBottomBar();
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (adapter != null)
        {
            // Set unconditionally, so the check below passes whenever an adapter exists and every
            // resume reloads the list.
            adapter.needsRefresh = true;
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.needsRefresh)
            adapter.refresh();
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }
}
