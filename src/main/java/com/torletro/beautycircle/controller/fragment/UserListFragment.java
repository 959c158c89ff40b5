/*
 * Shows a list of brand circles. onCreateView inflates the layout, reads a user id from the host
 * activity's intent, and asynchronously fetches brand ids, after which a BrandCircleListAdapter is
 * built and refreshed. Like events and account changes only mark the adapter as needing a refresh,
 * and onResume does the actual refresh. Both listeners are added on creation and removed in
 * onDestroy.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.BrandCircleListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class UserListFragment extends PostListFragment {
    /**
     * Stays 0 when there is no intent, and becomes -1 when the intent lacks a "UserId" extra; here
     * it is only written to the log.
     */
    private long userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent intent = getActivity() != null
                ? getActivity().getIntent()
                : null;

        // Runs before setupList because the adapter created in the fetch callback is given
        // listView.
        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        setupList(intent);
        setupCreatePostButton(rootView, true, false, false);
        showEmptyView(rootView, 0, true);
        // These two registrations are undone in onDestroy, so adding another listener here needs a
        // matching removal there.
        RefreshManager.lookEvent.addListener(likeListener);
        AccountManager.addAccountListener(accountListener);
        attachBottomBar();
        return rootView;
    }

    private void setupList(Intent intent) {
        if (intent != null) {
            userId = intent.getLongExtra("UserId", -1);
        }
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setTopBarTitle(R.string.bc_circle_name_training);
        }

        // adapter stays null until this fetch completes, which is why every other use of adapter
        // checks for null first.
        BcFeatureUtils.fetchBrandIds().then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                // The result is cast to a raw List and passed on as brand ids of type Long.
                onListLoaded((List) result);
            }

            protected void onListLoaded(List<Long> brandIds) {
                adapter = new BrandCircleListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list,
                        brandIds, adapterListener);
                adapter.setFooterLayout(R.layout.bc_view_pf_footer);
                // With auto-load off, loading only happens through the explicit refresh calls in
                // this class.
                adapter.setAutoLoadEnabled(false);
                adapter.refresh();
            }
        });
    }

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo newProfile) {
            Log.d();
            // Only sets the flag; the reload waits until onResume, so no refresh is started while
            // the fragment is in the background.
            if (adapter != null)
                adapter.needsRefresh = true;
        }
    };

    private final RefreshManager.RefreshListener likeListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle data) {
            Log.d("OnLikeChange, mUserId=", userId);
            if (adapter != null)
                adapter.needsRefresh = true;
        }
    };

    private final PostListListener adapterListener = new PageableListViewFragment.AdapterCallback();

    @Override
    public void onResume() {
        super.onResume();
        // An expired adapter is flagged here, so the check below also refreshes it.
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
        RefreshManager.lookEvent.removeListener(likeListener);
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this request code triggers a refresh; any other result is handled by the
            // superclass call alone.
            case 48148: {
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
            }
        }
    }
}
