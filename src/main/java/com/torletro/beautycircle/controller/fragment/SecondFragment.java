package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfileLikesAdapter;
import com.torletro.beautycircle.controller.adapter.ProfilePostListAdapter;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;

/**
 * The Me tab: the signed-in user's own posts, or the posts they liked when the screen's intent
 * asks for the "Like" list ("ListMode"); signed out, the sign-up prompt. It follows the account: a
 * sign-in or sign-out reloads it.
 */
public class SecondFragment extends PostListFragment {

    private Long shownUserId;
    private MeTabItem.MeListMode shownMode;

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            // A refresh of the account may be told on a worker thread; the views change on the main one.
            PfCommon.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        loadList();
                    }
                }
            });
        }
    };

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        setupCreatePostButton(rootView, true, false, true);
        showEmptyView(rootView, 0, true);
        // Signed out, the tab offers to sign up or log in (the sign-up page, then the account screen).
        ViewGroup header = (ViewGroup) rootView.findViewById(R.id.bc_pf_header_layout);
        promoteContainer = (RelativeLayout) inflater.inflate(R.layout.bc_view_promote_register_me, header, false);
        header.addView(promoteContainer);
        AccountManager.addAccountListener(accountListener);
        attachBottomBar();
        loadList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Me tab can be turned to another list through the intent (openMeTab).
        if (listMode() != shownMode || !sameUser(AccountManager.getUserId())) {
            loadList();
        }
    }

    private MeTabItem.MeListMode listMode() {
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        Object mode = intent != null ? intent.getSerializableExtra("ListMode") : null;
        return mode instanceof MeTabItem.MeListMode ? (MeTabItem.MeListMode) mode : MeTabItem.MeListMode.Post;
    }

    private boolean sameUser(Long userId) {
        return userId == null ? shownUserId == null : userId.equals(shownUserId);
    }

    private void loadList() {
        shownUserId = AccountManager.getUserId();
        shownMode = listMode();
        setPromoteVisible(shownUserId == null);
        if (shownUserId == null) {
            updateEmptyView(true, false);
            return;
        }
        Long[] userIds = {shownUserId};
        if (shownMode == MeTabItem.MeListMode.Like) {
            adapter = new ProfileLikesAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, userIds, adapterListener);
        } else {
            adapter = new ProfilePostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, userIds, adapterListener);
        }
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.refresh();
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }
}
