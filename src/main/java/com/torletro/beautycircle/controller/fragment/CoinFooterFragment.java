/*
 * Shows the coin packages a user can buy, as a footer list. Once the activity exists, it queries
 * the "PayType" credits from the network into payTypes. It then waits for the billing helper's
 * future, caches the result of billing.a for each product id in skuDetails, and inflates one row
 * per pay type with its amount and price. The waiting cursor shows from view creation until the
 * rows are built or a step fails. On failure, the empty layout shows a network or
 * billing-not-supported message instead. Activity results go to the billing helper first.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.util.b_2;
import com.android.vending.billing.util.SkuDetails;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.CoinsEvent;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.iab.ChinaIapStub;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.model.network.account.Credit;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinFooterFragment extends Fragment {
    private LinearLayout coinList;
    private View emptyLayout;
    private View waitingCursor;
    private ChinaIapStub billingHelper;

    /**
     * Filled by the credit query and read by buildCoinList; entries are only appended, never
     * cleared.
     */
    private final List<Credit.PayType> payTypes = new ArrayList<Credit.PayType>();
    /**
     * Keyed by product id and filled once per id, so pay types that share an id reuse the first
     * lookup.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    /**
     * Taken from the "source" argument, or null without arguments, and logged with every buy
     * click.
     */
    private String source;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.daltarex_unit_coin_footer, container, false);
        coinList = view.findViewById(R.id.live_coin_footer_list);
        // Created with the view; onActivityResult calls it without a null check, so it relies on
        // onCreateView having run.
        billingHelper = new ChinaIapStub(getActivity());
        waitingCursor = view.findViewById(R.id.bc_footer_waiting_cursor);
        // Visible from creation; only buildCoinList's success or failure path, or a query error,
        // hides it again.
        waitingCursor.setVisibility(View.VISIBLE);
        emptyLayout = view.findViewById(R.id.empty_layout);

        Bundle bundle = getArguments();
        if (bundle != null) {
            source = bundle.getString("source", null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the single credit query for this fragment; rows are built only after it answers.
        loadPayTypes();
    }

    private void loadPayTypes() {
        NetworkCredit.queryCredit("PayType", null, null).then(new PromisedTask.ResultCallback<Credit.CreditResponse>() {

            @Override
            protected void onDone(Credit.CreditResponse response) {
                // A null or empty response builds no rows, but the empty layout is still hidden;
                // it is hidden first, so that a billing failure building the rows shows it.
                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.GONE);
                }
                if (response != null && !CollectionUtils.isEmpty(response.payTypes)) {
                    payTypes.addAll(response.payTypes);
                    buildCoinList();
                }
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                // The error may arrive off the main thread, so the view changes are posted to it.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingCursor != null) {
                            waitingCursor.setVisibility(View.GONE);
                        }
                        if (emptyLayout != null) {
                            DialogUtils.setEmptyLayoutMessage(emptyLayout, R.string.bc_error_network_off);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private void buildCoinList() {
        // Rows need the billing object, so they are built only when the helper's future succeeds;
        // if it fails, the billing-not-supported message replaces the list.
        FutureUtils.attach(billingHelper.getBillingFuture(), new FutureCallback<b_2>() {

            @Override
            public void onSuccess(b_2 billing) {
                // Bails out while the hosting activity fails the hangup check, leaving the waiting
                // cursor visible.
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    return;
                }
                // Uses the application context's inflater service; without one, nothing is built
                // and the cursor stays visible.
                LayoutInflater layoutInflater = (LayoutInflater) PfCommon.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater == null) {
                    return;
                }

                for (final Credit.PayType payType : payTypes) {
                    // For example, pay types with ids "p1", "p1", "p2" make two billing.a lookups,
                    // not three.
                    if (payType.productId != null && !skuDetails.containsKey(payType.productId)) {
                        skuDetails.put(payType.productId, billing.a(payType.productId));
                    }
                    // A pay type without info or amount still gets its SKU cached but adds no row.
                    if (payType.info == null || payType.info.amount == null) {
                        continue;
                    }

                    View view = layoutInflater.inflate(R.layout.live_view_item_coin, coinList, false);
                    if (view != null) {
                        TextView currency = view.findViewById(R.id.coin_currency);
                        TextView count = view.findViewById(R.id.coin_count);
                        count.setText(String.valueOf(payType.info.amount));
                        SkuDetails skuDetail = skuDetails.get(payType.productId);
                        // The price text is skuDetail.a(); when there are no details or it returns
                        // null, the generic buy label is shown.
                        String price = (skuDetail != null) ? skuDetail.a() : null;
                        if (price == null) {
                            price = getString(R.string.bc_live_buy);
                        }
                        currency.setText(price);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Activity activity = getActivity();
                                // Rows whose pay type has no product id ignore clicks, so nothing
                                // is shown or logged.
                                if (payType.productId == null) {
                                    return;
                                }
                                // Shows the helper's dialog for this product with an empty
                                // purchase callback, then logs a "buy" operation with the source.
                                billingHelper.showNotSupportedDialog(getActivity(), payType.productId, new BillingCallbacks.PurchaseCallback() {});
                                CoinsEvent.logOperation("buy", source);
                            }
                        });
                        coinList.addView(view);
                    }
                }
                // Posted after all rows are added, so the cursor disappears only once the list is
                // complete.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingCursor != null) {
                            waitingCursor.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingCursor != null) {
                            waitingCursor.setVisibility(View.GONE);
                        }
                        if (emptyLayout != null) {
                            DialogUtils.setEmptyLayoutMessage(emptyLayout, R.string.bc_live_coin_billing_not_support);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the billing helper consume the result first and passes it to the framework only
        // when the helper declines it.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
