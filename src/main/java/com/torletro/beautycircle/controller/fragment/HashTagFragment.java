/*
 * Shows a list of posts for one hashtag, read from the launching activity's "hashTag" intent
 * extra. onCreateView builds the list view and then creates a KeywordSearchPostListAdapter for
 * that tag. The adapter has auto-load turned off and is refreshed once right away. Account changes
 * and an expired adapter only set needsRefresh, and onResume does the actual reload. The account
 * listener is added in onCreateView and removed in onDestroy.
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
import com.torletro.beautycircle.controller.adapter.KeywordSearchPostListAdapter;
import com.torletro.beautycircle.controller.clflurry.HashtagEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;

public class HashTagFragment extends PostListFragment {
    private String hashTag;

    /**
     * Only flags the adapter; the reload itself waits for the next onResume.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    };

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        // getActivity() is null while the fragment is detached; a null intent leaves hashTag at
        // its current value, which is null on a first creation.
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;

        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        initHashTagFeed(intent);
        setupCreatePostButton(rootView, true, false, false);
        showEmptyView(rootView, 0, true);

        AccountManager.addAccountListener(accountListener);
        attachBottomBar();
        return rootView;
    }

    private void initHashTagFeed(Intent intent) {
        if (intent != null) {
            hashTag = intent.getStringExtra("hashTag");
        }

        // Without the extra, the title and pageview event are skipped, but the adapter below is
        // still built, with a null tag.
        if (hashTag != null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setTopBarTitle("#" + hashTag);
            }
            // The event is constructed for its side effect; the instance is not kept.
            new HashtagEvent("pageview", hashTag);
        }
        adapter = new KeywordSearchPostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, hashTag, adapterListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // With auto-load off, this refresh() is what loads the first page.
        adapter.setAutoLoadEnabled(false);
        adapter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Expiry is folded into needsRefresh so the single check below reloads for either cause,
        // whether expiry or an account change.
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
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 48148 reloads at once instead of going through the flag.
        if (requestCode == 48148 && adapter != null) {
            adapter.refresh();
        }
    }
}
