/*
 * Lists the coupons of one coupon group, page by page, and lets the user trade coins for a chosen
 * coupon. onCreateView reads the group id and source from the arguments and builds the list with
 * its header and footer. It wires a CouponExchangeAdapter whose selection callback parses the
 * coupon's JSON info and slides up a bottom bar showing the coin price. Tapping the bar opens a
 * confirm dialog, and its yes and cancel listeners both read selectedCoupon, so a coupon must have
 * been selected first. A confirmed claim is signed and sent, then refreshes the account and opens
 * the coupon wallet, while error 601 offers a way to get more coins.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.CouponExchangeAdapter;
import com.torletro.beautycircle.controller.clflurry.ExchangeCouponLog;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.SafetyChecks;
import com.torletro.beautycircle.utility.SocialActions;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;

import ui.dialogs.AlertDialog;

/**
 * Fields used here but not declared here, such as listView, headerView and adapter, are inherited
 * from PageableListViewFragment, whose initListView must run before the adapter is built from
 * listView and headerView.
 */
public class CouponExchangeFragment extends PageableListViewFragment {
    private CouponExchangeAdapter couponAdapter;
    /**
     * Holds -1 when the arguments lack COUPON_GROUP_ID, and stays 0 when there is no arguments
     * bundle at all; it goes into every claim and every exchange log.
     */
    private long couponGroupId;
    private TextView bottomText;
    private DynamicDrawableSpan coinIconSpan;
    /**
     * Set only when a selected coupon's info parses and has a non-empty discount; both dialog
     * listeners dereference it, so they depend on that selection having happened.
     */
    private CreditEx.ListCouponDetailResponse.Coupon selectedCoupon;
    /**
     * Taken from the arguments and passed to the adapter and to every ExchangeCouponLog this class
     * creates.
     */
    private String source;

    /**
     * Passed to the adapter so the footer view can be handed back to the adapter once it is
     * attached.
     */
    class FooterClickListener extends AdapterCallback {
        FooterClickListener() {
            super();
        }

        @Override
        public void onViewAttached(final View v) {
            super.onViewAttached(v);
            // The listener is handed to the adapter's constructor before couponAdapter is assigned,
            // so an attach during construction is skipped.
            if (couponAdapter != null) {
                couponAdapter.setFooterView(v);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reading the arguments here, before the adapter is built, makes couponGroupId and
            // source ready for the adapter and the later claim.
            couponGroupId = bundle.getLong("COUPON_GROUP_ID", -1);
            source = bundle.getString("source", null);
        }
        View rootView = inflater.inflate(R.layout.fragment_coupon_exchange, container, false);
        FooterClickListener footerClickListener = new FooterClickListener();
        initListView(inflater, rootView, R.layout.bc_view_header_coupon_exchange, R.layout.bc_view_footer_coupon_exchange);
        showEmptyView(rootView, 0, true);
        bottomText = (TextView) rootView.findViewById(R.id.coupon_exchange_bottom_text);
        // Same instance in both fields; couponAdapter keeps the concrete type for the header,
        // footer and selection hooks.
        adapter = couponAdapter = new CouponExchangeAdapter(getActivity(), getArguments(), listView, footerClickListener, true, source);
        couponAdapter.setHeaderView(headerView);
        couponAdapter.setListener(new CouponExchangeAdapter.CouponSelectListener() {
            @Override
            public void onCouponSelected(CreditEx.ListCouponDetailResponse.Coupon coupon) {
                // coupon.info is a JSON string; if it does not parse into CouponInfo, no prompt is
                // shown and the earlier selection, if any, stays in place.
                CreditEx.ListCouponDetailResponse.CouponInfo couponInfo = Model.fromJson(CreditEx.ListCouponDetailResponse.CouponInfo.class, coupon.info);
                if (couponInfo != null) {
                    String discount = couponInfo.discount;
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so an
                    // amount of 150 becomes "150".
                    String amount = String.format(Locale.ENGLISH, "%d", coupon.amount);
                    if (!TextUtils.isEmpty(discount) && !TextUtils.isEmpty(amount)) {
                        // Stored with its prompt, so the confirm and cancel listeners use the coupon
                        // whose amount and discount the bar shows.
                        selectedCoupon = coupon;
                        showCouponExchangePrompt(discount, amount);
                    }
                }
            }
        });
        adapter.setFooterLayout(R.layout.bc_view_footer_coupon_exchange);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on each resume only when the adapter allows auto-loading, and the
        // page-show event is logged on each resume either way.
        if (adapter != null && adapter.isAutoLoadEnabled())
            adapter.refresh();

        new ExchangeCouponLog("pageshow", null, null, source);
    }

    private void showCouponExchangePrompt(final String discountRate, final String amount) {
        // The span is built once on first use and then reused. The icon size is fixed from the
        // bar's text size at that moment, so a 42px text size gives a 42x42 coin icon.
        if (coinIconSpan == null) {
            final int imageWidth = (int) bottomText.getTextSize();
            coinIconSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                @Override
                public Drawable getDrawable() {
                    Drawable drawable = DisplayUtils.getDrawable(R.drawable.ico_ycl_coin_130);
                    if (drawable != null) {
                        // DynamicDrawableSpan measures and draws with the drawable's bounds, so
                        // without setBounds the icon would take its intrinsic size or not show.
                        drawable.setBounds(0, 0, imageWidth, imageWidth);
                    }
                    return drawable;
                }
            };
        }
        // For amount "150" this gives " $ 150", which is put into the localized template. The span
        // then replaces the first "$" in the result, so that character must not appear earlier in
        // the template.
        String text = " $ " + amount;
        String tempText = String.format(DisplayUtils.getString(R.string.bc_live_coin_exchange_for), text);
        int statIndex = tempText.indexOf("$");
        SpannableString ssBuilder = new SpannableString(tempText);
        // Replace the "$" placeholder with the coin icon
        ssBuilder.setSpan(coinIconSpan, statIndex, statIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        bottomText.setText(ssBuilder);

        // The click listener is replaced on each selection, and amount and discountRate are
        // captured per call, so the dialog text matches the coupon the bar currently shows.
        bottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(Html.fromHtml(String.format(DisplayUtils.getString(R.string.bc_live_coin_exchange_coupon_message), amount, discountRate)))
                            .setPositiveButtonText(DisplayUtils.getString(R.string.bc_dialog_button_yes), confirmListener)
                            .setNegativeButtonText(DisplayUtils.getString(R.string.bc_dialog_button_cancel), cancelListener)
                            .show();
                }
            }
        });

        // The slide-up animation plays only when the bar first appears; later selections only
        // change its text and click target.
        if (bottomText.getVisibility() != View.VISIBLE) {
            Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_slide_up);
            bottomText.setVisibility(View.VISIBLE);
            bottomText.startAnimation(slideUp);
        }
    }

    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // These values are read at click time, so the claim uses the current selectedCoupon
            // and account. The device time is in milliseconds.
            final String token = AccountManager.getAccountToken();
            final Long couponId = selectedCoupon.id;
            final Long couponGroupId = CouponExchangeFragment.this.couponGroupId;
            final Long deviceTime = System.currentTimeMillis();
            final Long userId = AccountManager.getUserId();

            // The signature covers the user id even though claimCoupon is not given it, so the
            // four signed values must match what the server checks.
            String signature = SocialActions.signCouponGroupQuery(couponId, couponGroupId, deviceTime, userId);
            NetworkCredit.claimCoupon(token, couponId, couponGroupId, deviceTime, signature).then(new PromisedTask.ResultCallback<String>() {
                @Override
                protected void onDone(String result) {
                    // The account refresh and wallet navigation run only if the activity passes
                    // the hang-up filter, but the success log and chat notification run
                    // regardless.
                    if (HangupFilters.forActivity(getActivity()).pass()) {
                        refreshAccountInfo();

                        Bundle bundle = new Bundle();
                        bundle.putString("source", "exchange_coupon");
                        LiveIntentUtils.openCouponWallet(getActivity(), bundle);
                    }

                    new ExchangeCouponLog("exchange_amount", couponId, couponGroupId, "yes", null, source);
                    // Notifies chat listeners with no payload once a claim has succeeded.
                    RefreshManager.chatEvent.notifyListeners(null);
                }

                @Override
                protected void onError(int errCode) {
                    // The base handling runs first. Only error 601 gets the get-coins dialog,
                    // which is posted to the main thread because this callback may run elsewhere,
                    // and shown only if the activity is still valid.
                    super.onError(errCode);
                    // 601: offer the user to get more coins
                    if (errCode == 601) {
                        PfCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SafetyChecks.isValid(getActivity())) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(DisplayUtils.getString(R.string.bc_exchange_coupon_warning_message))
                                            .setPositiveButtonText(DisplayUtils.getString(R.string.bc_live_coin_balance_get_coins), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Each answer to the get-coins dialog is logged in
                                                    // the fifth argument slot with a null fourth slot,
                                                    // unlike the confirm and cancel logs, which use the
                                                    // fourth slot.
                                                    new ExchangeCouponLog("exchange_amount", couponId, couponGroupId, null, "get", source);
                                                    LiveIntentUtils.openCoin(getActivity(), "exchange_coupon");
                                                }
                                            })
                                            .setNegativeButtonText(DisplayUtils.getString(R.string.bc_dialog_button_cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new ExchangeCouponLog("exchange_amount", couponId, couponGroupId, null, "cancel", source);
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling only records the choice; the bar stays visible and the selection is kept,
            // so the user can tap the bar again.
            final Long couponId = selectedCoupon.id;
            final Long couponGroupId = CouponExchangeFragment.this.couponGroupId;

            new ExchangeCouponLog("exchange_amount", couponId, couponGroupId, "cancel", null, source);
        }
    };

    /**
     * Static, so it can be called from this fragment or from elsewhere. It does nothing when there
     * is no user id. It queries the user's own info with the id as both target and requester, and
     * updates the stored account only on a non-null result, keeping the same token.
     */
    public static void refreshAccountInfo() {
        final Long userId = AccountManager.getUserId();
        if (userId == null) {
            return;
        }

        final String token = AccountManager.getAccountToken();

        NetworkUser.queryUserInfo(userId, userId, token).then(new PromisedTask.ResultCallback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                if (userInfo != null) {
                    AccountManager.updateAccountInfo(token, userInfo, false);
                }
            }
        });
    }
}
