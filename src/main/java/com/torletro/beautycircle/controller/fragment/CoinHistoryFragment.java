/*
 * Shows coin history in two tabs, earned (index 0, type "earn") and used (index 1, type "use"). A
 * tab switch selects the matching button, hides that tab's alert, and records the index and
 * history type. Once the adapter exists, the switch also passes the type to the adapter and
 * refreshes it. During view creation the first switch runs before the adapter exists, so it only
 * sets historyType, which the new adapter then receives. List state changes go to
 * CoinHistoryStateListener, which toggles the empty and no-transaction views.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.LiveCoinHistoryAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.pf.common.utility.NetworkErrorUtils;

public class CoinHistoryFragment extends PageableListViewFragment {
    /**
     * Built at construction and bound to this fragment, so it can read emptyLayout and
     * noTransaction.
     */
    private final PostListListener historyListener = new CoinHistoryStateListener(this);
    /**
     * Kept on the fragment instance, so a recreated view reopens the last selected tab.
     */
    private int tab = 0;
    private String historyType;
    private View earnedButton;
    private View usedButton;
    private View earnedAlert;
    private View usedAlert;
    /**
     * Package-visible so CoinHistoryStateListener can show or hide it.
     */
    View noTransaction;
    private final View.OnClickListener earnedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchTab(0);
        }
    };

    private final View.OnClickListener usedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchTab(1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.daltarex_fragment_coin_history, container, false);
        initListView(inflater, result, R.layout.bc_view_header_coin_history, R.layout.bc_view_pf_footer);

        showEmptyView(result, 0, true);

        earnedButton = result.findViewById(R.id.bc_coin_earned_btn);
        earnedButton.setOnClickListener(earnedClickListener);
        usedButton = result.findViewById(R.id.bc_coin_used_btn);
        usedButton.setOnClickListener(usedClickListener);

        noTransaction = result.findViewById(R.id.coin_no_transaction);

        earnedAlert = result.findViewById(R.id.bc_alert_coin_earned);
        usedAlert = result.findViewById(R.id.bc_alert_coin_used);
        // The adapter is not assigned yet on a first creation, so this call only applies the style
        // and historyType.
        switchTab(tab);
        RecyclerView list = result.findViewById(R.id.bc_list_view);
        // Receives the history type chosen by the preceding switchTab call.
        adapter = new LiveCoinHistoryAdapter(getActivity(), list, historyListener, false, historyType);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        View backButton = result.findViewById(R.id.top_bar_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume while the adapter's auto-load is enabled.
        if (adapter != null && adapter.isAutoLoadEnabled()) {
            refreshPage();
        }
    }

    @Override
    public void refreshPage() {
        // Without a network connection the refresh is skipped and the current list stays as it is.
        if (NetworkErrorUtils.isNetworkAvailable()) {
            super.refreshPage();
        }
    }

    private void applyTabStyle(int tabIndex) {
        switch (tabIndex) {
            case 0:
                if (earnedButton != null) {
                    tab = 0;
                    usedButton.setSelected(false);
                    earnedButton.setSelected(true);
                    earnedAlert.setVisibility(View.GONE);
                    historyType = "earn";
                }
                break;
            case 1:
                if (usedButton != null) {
                    tab = 1;
                    usedButton.setSelected(true);
                    earnedButton.setSelected(false);
                    usedAlert.setVisibility(View.GONE);
                    historyType = "use";
                }
                break;
            // Any other index changes neither the selection, tab nor historyType.
            default:
                break;
        }
    }

    private void switchTab(int tabIndex) {
        applyTabStyle(tabIndex);
        if (adapter != null) {
            ((LiveCoinHistoryAdapter) adapter).setLogType(historyType);
            adapter.refresh();
        }
    }
}
