/*
 * Lists the ways to earn coins. It fetches the "Earn" coin groups for the current account token
 * and builds one row per group from that group's JSON info. Tapping a row logs an "earn" operation
 * and opens the group's action URL, marked to finish on back. Swipe-refresh reloads the same
 * request. The refresh spinner runs from creation until a response, and an empty result or an
 * error shows the empty layout.
 */
package com.torletro.beautycircle.controller.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.CoinsEvent;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.List;

import w.PfImageView;

public class EarnCoinFragment extends PageableListViewFragment {
    private LinearLayout earnList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "source" argument after the first load starts; clicks, which read it, can only
     * happen later.
     */
    private String source;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daltarex_fragment_earn_coin, container, false);
        showEmptyView(view, 0, true);
        earnList = view.findViewById(R.id.live_earn_coin_list);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEarnCoins();
            }
        });
        // The spinner stays on until onDone finishes or onError runs.
        swipeRefresh.setRefreshing(true);

        loadEarnCoins();

        Bundle bundle = getArguments();
        if (bundle != null) {
            source = bundle.getString("source", null);
        }

        return view;
    }

    private void loadEarnCoins() {
        // Both paging values are passed as null.
        NetworkCredit.listCoinGroups("Earn", AccountManager.getAccountToken(), (Integer)null, (Integer)null).then(new PromisedTask.ResultCallback<CreditEx.ListCoinGroupResponse>() {

            @Override
            protected void onDone(final CreditEx.ListCoinGroupResponse response) {
                // Returns early while the activity fails the hangup check, leaving the spinner
                // running.
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    return;
                }

                List<CreditEx.ListCoinGroupResponse.CoinGroup> coins = response.results;
                if (CollectionUtils.isEmpty(coins)) {
                    // An empty result is reported through the error path.
                    onError(-2147483645);
                    return;
                }
                if (earnList != null) {
                    // Old rows are removed first, so a pull-to-refresh rebuilds the list instead
                    // of appending to it.
                    earnList.removeAllViews();
                    for (CreditEx.ListCoinGroupResponse.CoinGroup c : coins) {
                        View v = getLayoutInflater().inflate(R.layout.daltarex_unit_coin_promote, earnList, false);
                        // Each group's info is parsed from JSON; a group whose parse yields null
                        // adds no row.
                        final CreditEx.ListCoinGroupResponse.Info info = Model.fromJson(CreditEx.ListCoinGroupResponse.Info.class, c.info);
                        if (v != null && info != null) {
                            PfImageView icon = v.findViewById(R.id.promote_icon);
                            TextView title = v.findViewById(R.id.promote_title);
                            TextView description =  v.findViewById(R.id.promote_description);
                            TextView coinValue =  v.findViewById(R.id.promote_coin_icon_value);
                            icon.setImageURI(info.thumbnail);
                            title.setText(info.title);
                            description.setText(info.description);
                            coinValue.setText(info.amount);

                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CoinsEvent.logOperation("earn", source);
                                    Uri uri = Uri.parse(info.actionUrl);
                                    // Adds the finish-on-back parameter with "true" only when the
                                    // URL lacks it or has it empty. For example, an actionUrl with
                                    // only "a=1" in its query gains the parameter, but one that
                                    // already carries it keeps its value.
                                    if(TextUtils.isEmpty(uri.getQueryParameter(DisplayUtils.getString(R.string.BACK_TARGET_FINISH)))){
                                        uri = uri.buildUpon().appendQueryParameter(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), "true").build();
                                    }
                                    Intents.openUri(getActivity(), uri);
                                }
                            });

                            earnList.addView(v);
                        }
                    }
                }

                // Runs only after at least one group was returned, so the empty layout is hidden
                // even if every group was skipped.
                swipeRefresh.setRefreshing(false);
                emptyLayout.setVisibility(View.GONE);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                // Posted to the main thread; the empty-result path also calls this method
                // directly.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }
}
