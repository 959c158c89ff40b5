/*
 * Maps the history list's state onto the fragment's views. A failed load shows the network-off
 * message in the empty layout, visible only when the list is empty. A successful load shows the
 * no-transaction view only for an empty list.
 */
package com.torletro.beautycircle.controller.fragment;

import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.DialogUtils;

class CoinHistoryStateListener extends PageableListViewFragment.AdapterCallback {
    final CoinHistoryFragment fragment;

    CoinHistoryStateListener(CoinHistoryFragment fragment) {
        // The qualified super call binds this inner AdapterCallback to the given fragment
        // instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(boolean isEmpty, boolean isLoadingFailed) {
        // Failure and success each touch a different view, so the one not handled keeps its last
        // visibility.
        if (isLoadingFailed) {
            if (fragment.emptyLayout != null) {
                DialogUtils.setEmptyLayoutMessage(fragment.emptyLayout, R.string.bc_error_network_off);
                fragment.emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        } else {
            if (fragment.noTransaction != null) {
                fragment.noTransaction.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        }
    }
}
