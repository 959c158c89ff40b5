/*
 * Reacts to state changes of the coin balance list that CouponWalletStateListener installs in
 * place of an empty coupon wallet, reaching the wallet fragment through that listener to toggle
 * its title, headers, error layout and auto-load flag.
 */
package com.torletro.beautycircle.controller.fragment;

import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.DialogUtils;

class CouponWalletRetryListener extends PageableListViewFragment.AdapterCallback {
    final CouponWalletStateListener stateListener;

    public CouponWalletRetryListener(CouponWalletStateListener listener) {
        // AdapterCallback is an inner class of PageableListViewFragment, so its constructor needs
        // the wallet fragment as its enclosing instance.
        listener.fragment.super();
        stateListener = listener;
    }

    @Override
    public void onStateChanged(boolean isEmpty, boolean networkError) {
        stateListener.fragment.titleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (stateListener.fragment.emptyLayout != null) {
            if (networkError) {
                DialogUtils.setEmptyLayoutMessage(stateListener.fragment.emptyLayout, R.string.bc_error_network_off);
            }
            stateListener.fragment.emptyLayout.setVisibility(networkError ? View.VISIBLE : View.GONE);
        }
        // Auto-load stays on only after a network error, which makes
        // MyCouponWalletFragment.onResume call refreshPage again.
        stateListener.fragment.adapter.setAutoLoadEnabled(networkError);
        stateListener.fragment.emptyHeaderView.setVisibility(networkError ? View.GONE : View.VISIBLE);
    }
}
