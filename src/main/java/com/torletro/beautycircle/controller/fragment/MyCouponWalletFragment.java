/*
 * Lists the user's coupons in a pageable list and records when the wallet page is shown. Adapter
 * state is handled by CouponWalletStateListener, which reads and writes this fragment's
 * package-private views and tracking flags and may replace the adapter. A chat event from
 * RefreshManager only marks a pending refresh, and the adapter is rebuilt on the next onResume.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.MyCouponWalletAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.clflurry.CoinFeaturesLog;
import com.torletro.beautycircle.controller.clflurry.CouponWalletLog;
import com.torletro.beautycircle.utility.RefreshManager;

public class MyCouponWalletFragment extends PageableListViewFragment {
    private View rootView;
    View emptyHeaderView;
    View nonEmptyHeaderView;
    RecyclerView recyclerView;
    /**
     * tracked and isEmptyState record whether the page view was first logged, and with which
     * emptiness, so onResume can log it again.
     */
    boolean tracked;
    String source;
    boolean isEmptyState = true;
    View titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        source = args != null ? args.getString("source") : null;
        this.rootView = inflater.inflate(R.layout.fragment_my_coupon_wallet, container, false);

        initListView(inflater, rootView, R.layout.bc_view_header_my_coupon_wallet, R.layout.bc_view_pf_footer);
        showEmptyView(rootView, 0, true);
        emptyHeaderView = rootView.findViewById(R.id.my_coupon_wallet_header_empty);
        nonEmptyHeaderView = rootView.findViewById(R.id.my_coupon_wallet_header_nonempty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_list_view);
        titleView = rootView.findViewById(R.id.my_coupon_wallet_coupon_title);
        setupAdapter();
        RefreshManager.chatEvent.addListener(refreshListener);
        return rootView;
    }

    /**
     * Only the first call logs and fixes isEmptyState; later calls change nothing.
     */
    void trackPageView(boolean isEmptyState) {
        if (!tracked) {
            this.isEmptyState = isEmptyState;
            tracked = true;
            CouponWalletLog.showCouponWallet(this.isEmptyState, source);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A chat event seen while paused rebuilds the adapter here, which also drops any
        // CoinBalanceAdapter swapped in for an empty wallet.
        if (hasPendingRefresh) {
            hasPendingRefresh = false;
            setupAdapter();
        }
        // Auto-load is on after a network error, so the page is retried; otherwise a page that was
        // already tracked is logged again for this showing.
        if (adapter != null && adapter.isAutoLoadEnabled()) {
            refreshPage();
        } else if (tracked) {
            CouponWalletLog.showCouponWallet(isEmptyState, source);
        }
        new CoinFeaturesLog("pageshow", null, null, "couponwallet");
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in onCreateView; the two calls must stay paired.
        RefreshManager.chatEvent.removeListener(refreshListener);
        super.onDestroyView();
    }

    private void setupAdapter() {
        adapter = new MyCouponWalletAdapter(getActivity(), recyclerView, adapterListener, true);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
    }

    private boolean hasPendingRefresh = false;
    private final RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle bundle) {
            hasPendingRefresh = true;
        }
    };

    private final PostListListener adapterListener = new CouponWalletStateListener(this);
}
