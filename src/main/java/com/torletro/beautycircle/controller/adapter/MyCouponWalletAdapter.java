/*
 * Shows the user's wallet of redeemed coupons as a paged vertical list, fetching signed pages from
 * the credit service by following a server cursor. An empty cursor means the first page, null
 * means all pages are in, and refresh resets it to empty. Each page's groups go into groupsById,
 * which bindCoupon reads for a card's background and icon and the redeem dialog reads for the
 * shopping link. Tapping a coupon copies its code to the clipboard and opens a dialog whose
 * buttons are tracked together with the source extra from the launching intent.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.CouponWalletLog;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;

import w.PfImageView;
import ui.dialogs.AlertDialog;

public class MyCouponWalletAdapter extends PfPagingArrayAdapter<CreditEx.ListRedeemLogResponse.RedeemLog, MyCouponWalletAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * Cursor for the next request: an empty string asks for the first page, and null means the
     * last page has been loaded.
     */
    private String nextPage = "";
    /**
     * Holds the groups of every page loaded since the first page, so coupons of earlier pages find
     * theirs too.
     */
    private final LongSparseArray<CreditEx.ListRedeemLogResponse.RedeemLogGroup> groupsById = new LongSparseArray<>();

    /**
     * A tap on an item opens the redeem dialog. An item coming into view is handed to
     * onCouponAdded.
     */
    @Override
    protected void onItemClick(CreditEx.ListRedeemLogResponse.RedeemLog item) {
        showRedeemDialog(item);
    }

    @Override
    protected void bindItem(CreditEx.ListRedeemLogResponse.RedeemLog item, int position, ViewHolder viewHolder) {
        // Each row is handed to bindCoupon.
        bindCoupon(item, position, viewHolder);
    }

    @Override
    protected void onItemShown(CreditEx.ListRedeemLogResponse.RedeemLog item) {
        onCouponAdded(item);
    }

    public MyCouponWalletAdapter(final Context context,
                                 ViewGroup parent,
                                 PostListListener listener,
                                 boolean autoLoadNextPage) {
        // Pages hold twenty coupons. The context must be an Activity, because it is cast here and
        // used for dialogs, the clipboard and navigation.
        super(context, parent, R.layout.daltarex_unit_coupon_checkout, 20, MyCouponWalletAdapter.class.getName(), listener, autoLoadNextPage);
        this.activity = (Activity) context;
        // The launching intent's "source" extra becomes keyword, which is sent with each tracked
        // dialog action; without extras it is null.
        if (activity != null && activity.getIntent() != null) {
            Bundle bundle = activity.getIntent().getExtras();
            this.keyword = bundle != null? bundle.getString("source") : null;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        return manager;
    }

    /**
     * Hook run when a coupon comes into view; it is empty here so that subclasses may override it.
     */
    protected void onCouponAdded(CreditEx.ListRedeemLogResponse.RedeemLog log) {
    }

    protected void showRedeemDialog(final CreditEx.ListRedeemLogResponse.RedeemLog log) {
        // A coupon whose info does not parse gets no copy and no dialog.
        CreditEx.ListRedeemLogResponse.RedeemLogInfo info = Model.fromJson(CreditEx.ListRedeemLogResponse.RedeemLogInfo.class, log.info);
        if (info == null) {
            return;
        }

        final String code = info.code;

        // copy code info clipboard
        copyToClipboard(code);

        // The title shows the formatted message with the code colored by an HTML font tag.
        new AlertDialog.StyledBuilder(activity)
            .setTitle(Html.fromHtml(String.format(
                            DisplayUtils.getString(R.string.bc_live_coin_copy_code_message),
                            "<font color=#F13D7A>" + code + "</font>")))
            .setPositiveButtonText(DisplayUtils.getString(R.string.bc_dialog_button_go_shopping), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons log the same copy_code action with the coupon and group ids,
                    // differing only in "now" or "later".
                    CouponWalletLog.trackCouponAction("copy_code", log.couponId, log.groupId, "now", keyword);
                    // The group is looked up at click time; a coupon whose group is unknown
                    // navigates nowhere.
                    CreditEx.ListRedeemLogResponse.RedeemLogGroup group = groupsById.get(log.groupId);
                    CreditEx.ListRedeemLogResponse.Information info = group != null ? Model.fromJson(CreditEx.ListRedeemLogResponse.Information.class, group.info) : null;
                    if (info != null && info.actionUrl != null) {
                        // A missing or empty isHideBack parameter is set to 0. For example, a link
                        // with no query gains ?isHideBack=0, while one that already carries
                        // isHideBack=1 is opened unchanged.
                        if (TextUtils.isEmpty(info.actionUrl.getQueryParameter("isHideBack")))
                            info.actionUrl = info.actionUrl.buildUpon()
                                    .appendQueryParameter("isHideBack", "0")
                                    .build();

                        Intents.handleActionUrl(activity, info.actionUrl, null, null);
                    }
                }
            })
            .setNegativeButtonText(DisplayUtils.getString(R.string.bc_dialog_button_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CouponWalletLog.trackCouponAction("copy_code", log.couponId, log.groupId, "later", keyword);
                }
            })
            .show();
    }

    private void copyToClipboard(String text) {
        // When the system clipboard service is null, nothing is copied; the clip is created
        // without a label.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
        }
    }

    protected void bindCoupon(final CreditEx.ListRedeemLogResponse.RedeemLog log, int position, final ViewHolder holder) {
        // When info does not parse, discount, code and valid date stay as the recycled row had
        // them; a missing expiry likewise leaves the valid date unchanged.
        CreditEx.ListRedeemLogResponse.RedeemLogInfo info = Model.fromJson(CreditEx.ListRedeemLogResponse.RedeemLogInfo.class, log.info);
        String dateText;
        if (info != null) {
            holder.discount.setText(info.discount);
            holder.code.setText(info.code);
            if (info.expire != null) {
                dateText = DateUtils.formatDateTime(PfCommon.getContext(), info.expire, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                holder.validDate.setText(String.format(DisplayUtils.getString(R.string.bc_live_coin_valid_date),dateText));
            }
        }

        // Because groups accumulate over pages, a coupon from an earlier page still finds its
        // group here. Without a group, or without parsable extra info, the images are not changed.
        CreditEx.ListRedeemLogResponse.RedeemLogGroup group = groupsById.get(log.groupId);
        if (group != null) {
            CreditEx.ListRedeemLogResponse.ExtraInformation extraInfo = Model.fromJson(CreditEx.ListRedeemLogResponse.ExtraInformation.class, group.extraInfo);
            if (extraInfo != null) {
                holder.background.setImageURI(extraInfo.background);
                holder.exchangeIcon.setImageURI(extraInfo.icon);
            }
        }
    }

    @Override
    public void refresh() {
        // Emptying the cursor makes the reload start at the first page, even after nextPage has
        // become null.
        nextPage = "";
        super.refresh();
    }

    @Override
    protected NetworkCommon.PageResult<CreditEx.ListRedeemLogResponse.RedeemLog> loadRemotePage(int startPosition, int maxCount, boolean forceRefresh) {
        if (nextPage == null)
            return null; // All pages are loaded

        // The query is signed from page size, cursor, current time and user id, and the same
        // timestamp is sent with the request.
        final String accessToken = AccountManager.getAccountToken();
        final Long userId = AccountManager.getUserId();
        final Long now = System.currentTimeMillis();
        final String signature = SocialActions.signPagedQuery(maxCount, nextPage, now, userId);

        // query the next page
        try {
            // The call blocks until the response arrives. A failure before nextPage is updated
            // returns null and leaves the cursor as it was, so a later load asks for the same
            // page.
            CreditEx.ListRedeemLogResponse response = NetworkCredit.listRedeemLogs(
                    accessToken, now, signature, maxCount, nextPage).get();
            nextPage = response.next;
            ArrayList<CreditEx.ListRedeemLogResponse.RedeemLogGroup> groups = response.groups;
            // Groups accumulate over the pages; loading the first page starts them anew.
            if (startPosition == 0)
                groupsById.clear();
            // A response without groups still keeps its items; their rows then find no group.
            if (groups != null)
                for (CreditEx.ListRedeemLogResponse.RedeemLogGroup info : groups)
                    groupsById.put(info.groupId, info);
            NetworkCommon.PageResult<CreditEx.ListRedeemLogResponse.RedeemLog> pageResponse = response.toPage();
            // On the last page the total is the items already held plus this page's results; for
            // example, 20 held and 5 new gives 25.
            if (nextPage == null) { // last page
                pageResponse.totalSize = items.size() + (pageResponse.results != null ? pageResponse.results.size() : 0);
            }
            return pageResponse;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up the coupon card's three text views and two images once, when the row is created.
     */
    public static class ViewHolder extends SimpleViewHolder {
        TextView discount;
        TextView code;
        TextView validDate;
        PfImageView background;
        PfImageView exchangeIcon;

        public ViewHolder(View view) {
            super(view);
            discount = (TextView) view.findViewById(R.id.coupon_discount);
            code = (TextView) view.findViewById(R.id.coupon_code);
            validDate = (TextView) view.findViewById(R.id.coupon_valid_date);
            background = (PfImageView) view.findViewById(R.id.coupon_background);
            exchangeIcon = (PfImageView) view.findViewById(R.id.coupon_exchange_icon);
        }
    }
}
