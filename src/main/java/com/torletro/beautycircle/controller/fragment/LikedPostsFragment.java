/*
 * Shows the posts liked by one user, whose id comes from the launching activity's "UserId" intent
 * extra. onCreateView builds the list view, creates a ProfileLikesAdapter for that user with
 * auto-load off, and refreshes it once. Two listeners, one for account changes and one for
 * RefreshManager.postLikeChanged, only set needsRefresh on the adapter. onResume performs the
 * reload when that flag is set or the adapter has expired. Both listeners are registered in
 * onCreateView and unregistered in onDestroy.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ProfileLikesAdapter;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;

public class LikedPostsFragment extends PostListFragment {
    /**
     * Stays 0 when there is no intent, and becomes -1 when the intent lacks the "UserId" extra.
     */
    private long userId;

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };

    /**
     * Like-change events only mark the adapter stale; the event's args are ignored.
     */
    private final RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle args) {
            Log.d("OnLikeChange, mUserId=", userId);
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };

    private PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        Intent intent = getActivity() != null ? getActivity().getIntent() : null;

        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        initLikesFeed(intent);
        setupCreatePostButton(rootView, true, false, false);
        showEmptyView(rootView, 0, true);

        // Registered alongside the account listener; both are removed in onDestroy, so the pairs
        // must stay in step if either is changed.
        RefreshManager.postLikeChanged.addListener(refreshListener);
        AccountManager.addAccountListener(accountListener);
        attachBottomBar();
        return rootView;
    }

    private void initLikesFeed(Intent intent) {
        if (intent != null) {
            // A missing extra yields -1L, which is then passed on to the adapter unchanged.
            userId = intent.getLongExtra("UserId", -1L);
        }

        // Update page title
        FragmentActivity activity = getActivity();
        // Unlike the hashtag screen, the title is set whether or not an id was found.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setTopBarTitle(R.string.bc_post_like);
        }

        // The adapter takes an array of ids, so the single user is boxed into a one-element array.
        Long[] userIds = {userId};
        adapter = new ProfileLikesAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, userIds, adapterListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // With auto-load off, the refresh() below is what fetches the first page.
        adapter.setAutoLoadEnabled(false);
        adapter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Expiry is turned into the same needsRefresh flag so the one check below covers expiry,
        // account changes and like changes.
        if (adapter != null && adapter.isExpired()) {
            adapter.needsRefresh = true;
            Log.d("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.needsRefresh) {
            adapter.refresh();
        }
    }

    @Override
    public void onDestroy() {
        RefreshManager.postLikeChanged.removeListener(refreshListener);
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 48148 reloads immediately rather than setting the flag.
        if (requestCode == 48148 && adapter != null) {
            adapter.refresh();
        }
    }
}
