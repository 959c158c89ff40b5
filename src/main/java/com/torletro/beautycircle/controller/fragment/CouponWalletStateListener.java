/*
 * Drives the coupon wallet fragment's views from its adapter's state. A non-empty list shows the
 * non-empty header. An empty list without a network error logs the page view and swaps the
 * fragment's adapter for a CoinBalanceAdapter, while a network error shows the offline message
 * instead. Both listeners write straight to the fragment's package-private fields.
 */
package com.torletro.beautycircle.controller.fragment;

import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.CoinBalanceAdapter;
import com.torletro.beautycircle.controller.clflurry.CouponWalletLog;
import com.torletro.beautycircle.utility.DialogUtils;

class CouponWalletStateListener extends PageableListViewFragment.AdapterCallback {
    final MyCouponWalletFragment fragment;
    public CouponWalletStateListener(MyCouponWalletFragment owner) {
        owner.super();
        fragment = owner;
    }
    @Override
    public void onEmpty() {
        super.onEmpty();
        // trackPageView logs only its first call, so this reports the empty state only if nothing
        // was tracked yet.
        fragment.trackPageView(true);
    }

    @Override
    public void onStateChanged(boolean isEmpty, boolean networkError) {
        if (!isEmpty) {
            fragment.emptyHeaderView.setVisibility(View.GONE);
            fragment.nonEmptyHeaderView.setVisibility(View.VISIBLE);
            fragment.emptyLayout.setVisibility(View.GONE);
        } else {
            if (!networkError) {
                fragment.trackPageView(false);
                CouponWalletLog.showCouponWallet(false, fragment.source);
                fragment.tracked = true;
                fragment.isEmptyState = false;
                // The replacement adapter reports to CouponWalletRetryListener, which reaches the
                // fragment through this listener's fragment field.
                fragment.adapter = new CoinBalanceAdapter(fragment.getActivity(), fragment.recyclerView, new CouponWalletRetryListener(this), true, "couponwallet");
                fragment.adapter.refresh();
            } else {
                DialogUtils.setEmptyLayoutMessage(fragment.emptyLayout, R.string.bc_error_network_off);
            }
            fragment.adapter.setAutoLoadEnabled(networkError);
            fragment.emptyHeaderView.setVisibility(networkError ? View.GONE : View.VISIBLE);
            fragment.nonEmptyHeaderView.setVisibility(View.GONE);
            fragment.emptyLayout.setVisibility(networkError ? View.VISIBLE : View.GONE);
        }
    }
}
