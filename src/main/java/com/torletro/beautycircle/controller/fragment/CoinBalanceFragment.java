/*
 * Shows the signed-in user's coin balance, a list of feature promotions, and a paged list driven
 * by CoinBalanceAdapter. On each resume it either runs a full refreshPage, when the adapter
 * auto-loads, or only re-queries credit. loadCredit fills the header's total, purchased and
 * limited-time counts and copies the returned Credit into the stored account. loadFeatures
 * rebuilds one clickable row per feature coin group. The credit and limitedCoins fields are shared
 * with the button handlers, which log them, and the header stays hidden until a credit response
 * arrives.
 */
package com.torletro.beautycircle.controller.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.CoinBalanceAdapter;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.clflurry.CoinFeaturesLog;
import com.torletro.beautycircle.controller.clflurry.CoinPageLog;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.Credit;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import java.util.List;
import java.util.Locale;

import w.PfImageView;

/**
 * Fragment to display account credit information
 */
public class CoinBalanceFragment extends PageableListViewFragment {
    private View rootView;
    private TextView totalCoinView;
    private TextView purchasedCoinView;
    private TextView limitedTimeCoinView;
    private LinearLayout featureList;
    /**
     * Last values from loadCredit, 0 until the first response. Click handlers and onResume log
     * whatever is held here at that moment.
     */
    private long credit, limitedCoins;
    private String source;
    private View featureTitleView;
    /**
     * Set only in loadCredit's success path, so the first page-show stat is logged from the
     * network callback. Later resumes log it directly in onResume.
     */
    private boolean statsReported;

    /**
     * Shown or hidden by adapterListener depending on whether the adapter's list is empty.
     */
    View exchangeCouponTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when there are no arguments or no "source" key; it is passed to every
        // CoinPageLog call.
        Bundle args = getArguments();
        if(args != null) {
            source = args.getString("source", null);
        }

        rootView = inflater.inflate(R.layout.fragment_live_coin_balance, container, false);
        initListView(inflater, rootView, R.layout.bc_view_header_coin_balance, null);
        // Hides the list header, which holds the balance views, until loadCredit's success path
        // makes it visible.
        setProgressVisible(false);
        totalCoinView = (TextView) rootView.findViewById(R.id.bc_coin_balance_total);
        purchasedCoinView = (TextView) rootView.findViewById(R.id.bc_purchased_coin_value);
        limitedTimeCoinView = (TextView) rootView.findViewById(R.id.bc_limited_time_value);
        featureList = (LinearLayout) rootView.findViewById(R.id.live_coin_feature_list);
        featureTitleView = rootView.findViewById(R.id.live_coin_feature_title);
        exchangeCouponTitle = rootView.findViewById(R.id.live_coin_exchange_coupon_title);
        // loadCredit hides this on success and fills it with a network-off message on error.
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        rootView.findViewById(R.id.bc_get_coin_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CoinPageLog.trackCoinPageAction("get_coins", null, String.valueOf(credit),String.valueOf(limitedCoins),source);
                LiveIntentUtils.openCoin(getActivity(), "coinpage");
            }
        });
        rootView.findViewById(R.id.bc_coin_history_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This button and the next two open the same history screen; only the second log
                // argument differs.
                CoinPageLog.trackCoinPageAction("history", "coin_balance", String.valueOf(credit), String.valueOf(limitedCoins), source);
                LiveIntentUtils.openCoinHistory(getActivity());
            }
        });
        rootView.findViewById(R.id.bc_purchased_coin_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CoinPageLog.trackCoinPageAction("history", "purchased_coins", String.valueOf(credit), String.valueOf(limitedCoins), source);
                LiveIntentUtils.openCoinHistory(getActivity());
            }
        });
        rootView.findViewById(R.id.bc_limited_time_coin_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CoinPageLog.trackCoinPageAction("history", "limited_time_coins", String.valueOf(credit), String.valueOf(limitedCoins), source);
                LiveIntentUtils.openCoinHistory(getActivity());
            }
        });

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.bc_list_view);
        // onResume depends on this adapter already existing to decide between a full refresh and a
        // credit-only reload.
        adapter = new CoinBalanceAdapter(getActivity(), listView, adapterListener, true, "coinpage");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the credit-only path the stat is logged here with the values from before the new
        // query returns. On the first resume statsReported is still false, so the callback logs it
        // instead.
        if (adapter != null && adapter.isAutoLoadEnabled()) {
            refreshPage();
        } else {
            loadCredit();
            if (statsReported) {
                CoinPageLog.showCoinPage(String.valueOf(credit), String.valueOf(limitedCoins), source);
            }
        }

        // Feature page-show is logged on every resume, whichever branch ran.
        new CoinFeaturesLog("pageshow", null, null, "coinpage");

    }

    @Override
    public void refreshPage() {
        // Without a network this returns silently: nothing reloads and the refreshing indicator is
        // never turned on.
        if (!NetworkErrorUtils.isNetworkAvailable()) {
            return;
        }
        // Only the error callback in loadCredit turns refreshing back off.
        setRefreshing(true);
        super.refreshPage();
        loadCredit();
        loadFeatures();
    }

    private void loadCredit() {
        // The token is captured once so the account update uses the same token as the query.
        final String accountId = AccountManager.getAccountToken();
        NetworkCredit.queryCredit("Completed", AccountManager.getUserId(), accountId)
            .then(new PromisedTask.ResultCallback<Credit.CreditResponse>() {

            @Override
            protected void onDone(Credit.CreditResponse obj) {
                // Drops the response when the hosting activity no longer passes the hang-up
                // filter, so no views are touched.
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    return;
                }

                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.GONE);
                }
                // The header is shown on any successful response, even when the body carries no
                // Credit.
                setProgressVisible(true);
                Credit cr = obj.credit;
                if (cr != null) {
                    // Null fields count as 0. For example, credit 120 and timeLimitCoin 30 show
                    // total 150, purchased 120 and limited 30.
                    credit = Defaults.orZero(cr.credit);
                    limitedCoins = Defaults.orZero(cr.timeLimitCoin);

                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                    totalCoinView.setText(String.format(Locale.ENGLISH, "%d", credit + limitedCoins));
                    purchasedCoinView.setText(String.format(Locale.ENGLISH, "%d", credit));
                    limitedTimeCoinView.setText(String.format(Locale.ENGLISH, "%d", limitedCoins));

                    if (!statsReported) {
                        statsReported = true;
                        CoinPageLog.showCoinPage(String.valueOf(credit), String.valueOf(limitedCoins), source);
                    }

                    // Also update user
                    UserInfo myAccount = AccountManager.getUserInfo();
                    // Puts the fresh Credit into the stored user info. This is skipped when no
                    // user info is held.
                    if (myAccount != null) {
                        myAccount.credit = cr;
                        AccountManager.updateAccount(accountId, myAccount, true);
                    }
                }
            }

            @Override
            protected void onError(int arg) {
                super.onError(arg);
                // The view changes on error are posted to the main thread.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(false);
                        setRefreshing(false);
                        if (emptyLayout != null) {
                            DialogUtils.setEmptyLayoutMessage(emptyLayout, R.string.bc_error_network_off);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Toggles the list header rather than a spinner: true shows the balance header, false hides
     * it. It does nothing when headerView is null.
     */
    private void setProgressVisible(boolean visible) {
        if (headerView != null) {
            headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void loadFeatures() {
        // Requests coin groups of type "Feature" for the account's locale.
        NetworkCredit.listCoinGroups("Feature", AccountManager.getLocale(), null, null).then(new PromisedTask.ResultCallback<CreditEx.ListCoinGroupResponse>() {
            @Override
            protected void onDone(final CreditEx.ListCoinGroupResponse obj) {
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    return;
                }
                List<CreditEx.ListCoinGroupResponse.CoinGroup> results = obj.results;
                if (featureList != null) {
                    // Clears earlier rows so repeated refreshes do not duplicate them.
                    featureList.removeAllViews();
                    if (results != null) {
                        for (final CreditEx.ListCoinGroupResponse.CoinGroup coinGroup : results) {
                            View featureItem = getLayoutInflater().inflate(R.layout.daltarex_unit_coin_promote, featureList, false);
                            // Each group's info is JSON parsed into Info. A group whose info
                            // yields null gets no row.
                            final CreditEx.ListCoinGroupResponse.Info info = Model.fromJson(CreditEx.ListCoinGroupResponse.Info.class, coinGroup.info);
                            if (featureItem != null && info != null) {
                                PfImageView icon = (PfImageView) featureItem.findViewById(R.id.promote_icon);
                                TextView title = (TextView) featureItem.findViewById(R.id.promote_title);
                                TextView description = (TextView) featureItem.findViewById(R.id.promote_description);
                                TextView coinValue = (TextView) featureItem.findViewById(R.id.promote_coin_icon_value);

                                icon.setImageURI(info.thumbnail);
                                title.setText(info.title);
                                description.setText(info.description);
                                coinValue.setText(info.amount);

                                featureItem.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Appends the BACK_TARGET_FINISH query parameter with
                                        // "true" only when the action URL lacks it or has it
                                        // empty. An existing non-empty value is kept as is.
                                        Uri originUri = Uri.parse(info.actionUrl);
                                        Uri parsedUri;
                                        if (TextUtils.isEmpty(originUri.getQueryParameter
                                                (DisplayUtils.getString(R.string.BACK_TARGET_FINISH))))
                                            parsedUri = originUri.buildUpon().appendQueryParameter
                                                    (DisplayUtils.getString(R.string.BACK_TARGET_FINISH), "true").build();
                                        else
                                            parsedUri = originUri;

                                        Intents.openUri(getActivity(), parsedUri);

                                        new CoinFeaturesLog("click", coinGroup.id, "feature", "coinpage");
                                    }
                                });
                                // "groupshow" is logged once per row rendered; "click" is logged
                                // on every tap.
                                new CoinFeaturesLog("groupshow", coinGroup.id, "feature", "coinpage");

                                featureList.addView(featureItem);
                            }
                        }
                    }
                    // The title is hidden when no row was added, which covers null results and
                    // groups whose info all failed to parse.
                    featureTitleView.setVisibility(featureList.getChildCount() == 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Given to the adapter in onCreateView. Only the isEmpty flag is used; hasNext is ignored.
     */
    private final PostListListener adapterListener = new AdapterCallback() {
        @Override
        public void onStateChanged(boolean isEmpty, boolean hasNext) {
            exchangeCouponTitle.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    };
}
