/*
 * Lists coupon-type coin groups in a vertical paged list of 20 per page, fetching each page with
 * the account token through a blocking network call. Each row parses the group's JSON info string
 * to fill its icon, title, description and amount, and logs a show event each time it is bound. A
 * click logs a click event and opens the coupon exchange screen for that group, passing along the
 * raw info string and the keyword. The paging base class drives loading, binding, clicks and show
 * callbacks through the overridden hooks.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.CoinFeaturesLog;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;

import w.PfImageView;

public class CoinBalanceAdapter extends PfPagingArrayAdapter<CreditEx.ListCoinGroupResponse.CoinGroup, CoinBalanceAdapter.ViewHolder> {
    private final Activity activity;

    public static class ViewHolder extends SimpleViewHolder {
        PfImageView icon;
        TextView title;
        TextView description;
        TextView coinValue;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (PfImageView) itemView.findViewById(R.id.promote_icon);
            title = (TextView) itemView.findViewById(R.id.promote_title);
            description = (TextView) itemView.findViewById(R.id.promote_description);
            coinValue = (TextView) itemView.findViewById(R.id.promote_coin_icon_value);
        }
    }

    public CoinBalanceAdapter(Context context, ViewGroup dataContainer, PostListListener listener, boolean autoLoadMore, String keyword) {
        // Rows use the coin promote layout and each page requests 20 groups.
        super(context, dataContainer, R.layout.daltarex_unit_coin_promote, 20, CoinBalanceAdapter.class.getName(), listener, autoLoadMore);
        // The context is cast to Activity here, so a context that is not an Activity throws
        // ClassCastException at construction.
        activity = (Activity) context;
        this.keyword = keyword;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return linearLayoutManager;
    }

    protected void onCoinGroupClick(CreditEx.ListCoinGroupResponse.CoinGroup coinGroup) {
        // When the activity's hang-up filter does not pass, the method returns before logging or
        // navigating, so no click event is recorded for a blocked click.
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        new CoinFeaturesLog("click", coinGroup.id, "coupon", keyword);
        // The id goes through Defaults.orZero, and the info string is forwarded as the unparsed
        // JSON held by the group.
        LiveIntentUtils.openCouponExchange(activity, Defaults.orZero(coinGroup.id), coinGroup.info, keyword);
    }

    protected void bindCoinGroup(CreditEx.ListCoinGroupResponse.CoinGroup coinGroup, int position, ViewHolder holder) {
        Class<CreditEx.ListCoinGroupResponse.Info> type = CreditEx.ListCoinGroupResponse.Info.class;
        // When Model.fromJson yields null, no view is touched, so the holder keeps whatever a
        // previous bind put in it.
        CreditEx.ListCoinGroupResponse.Info info = Model.fromJson(type, coinGroup.info);
        if (info != null) {
            holder.icon.setImageURI(info.thumbnail);
            holder.title.setText(info.title);
            holder.description.setText(info.description);
            holder.coinValue.setText(info.amount);
        }

        // The show event is logged outside the null check, so it is recorded on every bind,
        // including rebinds, even when the info failed to parse.
        new CoinFeaturesLog("groupshow", coinGroup.id, "coupon", keyword);
    }

    @Override
    protected void onItemClick(CreditEx.ListCoinGroupResponse.CoinGroup source) {
        onCoinGroupClick(source);
    }

    @Override
    protected void bindItem(CreditEx.ListCoinGroupResponse.CoinGroup item, int position, ViewHolder viewHolder) {
        bindCoinGroup(item, position, viewHolder);
    }

    @Override
    protected NetworkCommon.PageResult<CreditEx.ListCoinGroupResponse.CoinGroup> loadRemotePage(int offset, int limit, boolean forceRefresh) {
        try {
            // get() blocks the calling thread until the response arrives, and the "Coupon" type
            // limits the listing to coupon groups.
            CreditEx.ListCoinGroupResponse response = NetworkCredit.listCoinGroups("Coupon", AccountManager.getAccountToken(),
                    offset, limit).get();
            return response.toPage();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onItemShown(CreditEx.ListCoinGroupResponse.CoinGroup item) {
        onCoinGroupShown(item);
    }

    /**
     * Empty hook that onItemShown routes to, so subclasses can react to a group row being shown.
     */
    protected void onCoinGroupShown(CreditEx.ListCoinGroupResponse.CoinGroup coinGroup) {
    }
}
