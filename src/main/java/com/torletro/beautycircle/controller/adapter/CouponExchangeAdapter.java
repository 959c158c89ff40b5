/*
 * Shows the coupons of one coin group as a vertical paged list, lets the user pick one and reports
 * the choice to a CouponSelectListener. The group id and its JSON info come from the Bundle passed
 * at construction. Each page load fetches coupon details for that id, parses the response's extra
 * info, then posts header and footer updates to the main thread before returning the page. The
 * header and footer views are supplied by the caller through setters and are filled only after a
 * load succeeds. Selection is tracked through one selectedView, which is deselected before a new
 * view is marked.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.ExchangeCouponLog;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;

import java.util.Locale;

import w.PfImageView;

public class CouponExchangeAdapter extends PfPagingArrayAdapter<CreditEx.ListCouponDetailResponse.Coupon, SimpleViewHolder> {
    private final Activity activity;
    private final Bundle arguments;
    private final String source;
    private final PostListListener footerListener;
    /**
     * Read from the arguments on every page load and used in show logs; -1 means no group id was
     * given.
     */
    private long groupId;
    /**
     * Parsed on each successful page load; until then it stays null, and it supplies the row
     * background, the header banner and the footer detail.
     */
    private CreditEx.ListCouponDetailResponse.CouponExtraInfo extraInfo;
    /**
     * Holds the last view marked selected, so it can be cleared before another one is marked.
     */
    private View selectedView;
    private CouponSelectListener selectListener;
    private View headerView;
    private View footerView;

    public static class CouponViewHolder extends SimpleViewHolder {
        TextView discount;
        TextView amount;
        PfImageView background;

        CouponViewHolder(View itemView) {
            super(itemView);
            discount = (TextView) itemView.findViewById(R.id.coupon_discount);
            amount = (TextView) itemView.findViewById(R.id.coupon_exchange_amount);
            background = (PfImageView) itemView.findViewById(R.id.coupon_background);
        }
    }

    public static class FooterViewHolder extends SimpleViewHolder {
        PostContentTextView detailText;

        FooterViewHolder(View itemView) {
            super(itemView);
            detailText = (PostContentTextView) itemView.findViewById(R.id.footer_detail_text);
        }
    }

    public interface CouponSelectListener {
        void onCouponSelected(CreditEx.ListCouponDetailResponse.Coupon coupon);
    }

    public CouponExchangeAdapter(Activity activity, Bundle arguments, ViewGroup dataContainer, PostListListener postListListener, boolean autoLoadMore, String source) {
        super(activity, dataContainer, R.layout.daltarex_unit_coupon_ticket, 20, CouponExchangeAdapter.class.getName(), postListListener, autoLoadMore);
        this.activity = activity;
        this.arguments = arguments;
        // The same listener the base receives is kept here so the caller can be told when the
        // footer view is created.
        this.footerListener = postListListener;
        this.source = source;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // The header reuses views with the coin promote ids, so the coin value and coin icon are
        // hidden for this screen.
        this.headerView.findViewById(R.id.promote_coin_icon_value).setVisibility(View.GONE);
        this.headerView.findViewById(R.id.promote_coin_icon_image).setVisibility(View.GONE);
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void setListener(CouponSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Footer view type
        if (viewType == -201) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_view_footer_coupon_exchange, parent, false);

            // Notify to update footer content
            footerListener.onViewAttached(v);
            return new FooterViewHolder(v);
        }

        // Every view type other than the footer gets a coupon row, which is what bindCoupon's cast
        // to CouponViewHolder relies on.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daltarex_unit_coupon_ticket, parent, false);
        return new CouponViewHolder(v);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return linearLayoutManager;
    }

    protected void onCouponClick(CreditEx.ListCouponDetailResponse.Coupon coupon) {
        if (selectListener != null) {
            selectListener.onCouponSelected(coupon);
        }
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        // indexOf(coupon) is used as a child index into parentView; when getChildAt returns null,
        // the old selection is still cleared but no new view is marked.
        View view = parentView.getChildAt(indexOf(coupon));
        if (view != null) {
            view.setSelected(true);
            selectedView = view;
        }
    }

    protected void bindCoupon(final CreditEx.ListCouponDetailResponse.Coupon coupon, final int position, SimpleViewHolder viewHolder) {
        final CouponViewHolder holder = (CouponViewHolder) viewHolder;
        Class<CreditEx.ListCouponDetailResponse.CouponInfo> type = CreditEx.ListCouponDetailResponse.CouponInfo.class;
        // The coupon is read again from items at the given position rather than taken from the
        // parameter, while the show log below uses the parameter's id.
        final CreditEx.ListCouponDetailResponse.Coupon item = items.get(position);
        CreditEx.ListCouponDetailResponse.CouponInfo info = Model.fromJson(type, item.info);

        if (info != null) {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale; for example, an
            // amount of 150 shows as 150.
            String amount = String.format(Locale.ENGLISH, "%d", item.amount);
            holder.discount.setText(info.discount);
            holder.amount.setText(amount);
            // This click handler is installed only when the info parses, and it marks the clicked
            // view itself instead of looking up a child index.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectListener.onCouponSelected(item);
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedView = v;
                }
            });
        }

        // The background comes from the group-wide extra info, so every row shows the same image
        // once a load has set it.
        if (extraInfo != null) {
            Uri uri = Uri.parse(extraInfo.background);
            holder.background.setImageURI(uri);
        }
        new ExchangeCouponLog("couponshow", String.valueOf(coupon.id), String.valueOf(groupId), source);
    }

    @Override
    protected void onItemClick(CreditEx.ListCouponDetailResponse.Coupon source) {
        onCouponClick(source);
    }

    @Override
    protected void bindItem(CreditEx.ListCouponDetailResponse.Coupon item, int position, SimpleViewHolder viewHolder) {
        bindCoupon(item, position, viewHolder);
    }

    @Override
    protected NetworkCommon.PageResult<CreditEx.ListCouponDetailResponse.Coupon> loadRemotePage(int offset, int limit, boolean forceRefresh) {
        CreditEx.ListCoinGroupResponse.Info groupInfo;
        if (arguments == null) {
            return null;
        }
        // -1 is both the default when the key is absent and the value that skips the network call
        // below, which leaves a null page.
        groupId = arguments.getLong("COUPON_GROUP_ID", -1);
        String info = arguments.getString("COUPON_GROUP_INFO", null);
        if (info != null) {
            // The group info is parsed again from the Bundle on every load and is used only for
            // the header.
            groupInfo = Model.fromJson(CreditEx.ListCoinGroupResponse.Info.class, info);
        }
        else {
            groupInfo = null;
        }
        if (groupId != -1) {
            try {
                // get() blocks until the coupon details for this group arrive.
                CreditEx.ListCouponDetailResponse response = NetworkCredit.listCouponDetails(groupId, AccountManager.getAccountToken(),
                        offset, limit).get();
                // Missing extra info leaves extraInfo null, as unparsable extra info does, rather
                // than an empty instance whose null texts the header, rows and footer would parse.
                extraInfo = response.extraInfo != null ? Model.fromJson(CreditEx.ListCouponDetailResponse.CouponExtraInfo.class, response.extraInfo) : null;
                // The header and footer are refreshed after every successful page, later pages
                // included, so they are rewritten with the same group content each time.
                updateHeader(groupInfo);
                updateFooter();
                return response.toPage();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private void updateHeader(final CreditEx.ListCoinGroupResponse.Info info) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is drawn until setHeaderView has been called; the group info and the
                // banner are applied independently, so either one can appear without the other.
                if (headerView != null) {
                    PfImageView icon = (PfImageView) headerView.findViewById(R.id.promote_icon);
                    TextView title = (TextView) headerView.findViewById(R.id.promote_title);
                    TextView description = (TextView) headerView.findViewById(R.id.promote_description);
                    PfImageView banner = (PfImageView) headerView.findViewById(R.id.coupon_exchange_header_banner);
                    if (info != null) {
                        icon.setImageURI(info.thumbnail);
                        title.setText(info.title);
                        description.setText(info.description);
                    }
                    if (extraInfo != null) {
                        banner.setImageURI(Uri.parse(extraInfo.banner));
                    }
                }
            }
        });
    }

    private void updateFooter() {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The footer needs both a view from setFooterView and parsed extra info, and its
                // detail text is HTML rendered through Html.fromHtml.
                if (footerView != null && extraInfo != null) {
                    PostContentTextView detailText = (PostContentTextView) footerView.findViewById(R.id.footer_detail_text);
                    detailText.setText(Html.fromHtml(extraInfo.detail));
                }
            }
        });
    }

    @Override
    protected void onItemShown(CreditEx.ListCouponDetailResponse.Coupon item) {
        onCouponShown(item);
    }

    /**
     * Empty hook that onItemShown routes to, so subclasses can react to a coupon being shown.
     */
    protected void onCouponShown(CreditEx.ListCouponDetailResponse.Coupon coupon) {
    }
}
