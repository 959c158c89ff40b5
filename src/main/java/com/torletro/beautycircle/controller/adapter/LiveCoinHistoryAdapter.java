/*
 * Shows a user's coin activity log as a paged vertical list, fetching one page at a time from the
 * credit service for the current log type. loadRemotePage follows a server cursor held in
 * nextPage: an empty string asks for the first page, null means no pages remain, and refresh sets
 * it back to empty. Each fetched page also brings groups, which are kept in groupsById by id and
 * read by bindLog to title the rows. bindLog parses each entry's JSON info to show a signed
 * amount, the deal time and, for earned coins, an expiry date.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CreditEx;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.Locale;

public class LiveCoinHistoryAdapter extends PfPagingArrayAdapter<CreditEx.ListActivityLogResponse.ActivityLog, LiveCoinHistoryAdapter.ViewHolder> {
    private final Activity activity;
    private String nextPage = "";
    /**
     * Holds only the groups of the most recently loaded page, because loadRemotePage clears it
     * before each fill; rows bound later look up their title here.
     */
    private final LongSparseArray<CreditEx.ListActivityLogResponse.ActivityLogGroup> groupsById = new LongSparseArray<>();
    /**
     * Sent with every request and compared with "use" and "earn" in bindLog; it must be non-null
     * because bindLog calls equals on it.
     */
    private String logType;

    @Override
    protected void onItemClick(CreditEx.ListActivityLogResponse.ActivityLog item) {
        // A tap is forwarded to the onLogAdded hook, which does nothing here so that subclasses
        // may override it.
        onLogAdded(item);
    }

    @Override
    protected void bindItem(CreditEx.ListActivityLogResponse.ActivityLog item, int position, ViewHolder viewHolder) {
        bindLog(item, position, viewHolder);
    }

    @Override
    protected void onItemShown(CreditEx.ListActivityLogResponse.ActivityLog item) {
        // An item coming into view is forwarded to the onLogSelected hook, which is empty here.
        onLogSelected(item);
    }

    public LiveCoinHistoryAdapter(final Context context,
                                  ViewGroup parent,
                                  PostListListener listener,
                                  boolean autoLoadNextPage,
                                  String logType) {
        // Pages hold twenty entries. The context must be an Activity, because it is cast below and
        // later used to build the layout manager.
        super(context, parent, R.layout.daltarex_unit_coin_history, 20, LiveCoinHistoryAdapter.class.getName(), listener, autoLoadNextPage);
        this.activity = (Activity) context;
        this.logType = logType;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        return manager;
    }

    protected void onLogAdded(CreditEx.ListActivityLogResponse.ActivityLog log) {
    }

    protected void onLogSelected(CreditEx.ListActivityLogResponse.ActivityLog log) {
    }

    protected void bindLog(final CreditEx.ListActivityLogResponse.ActivityLog log, int position, final ViewHolder holder) {
        String dateText;
        // info is a JSON string; when parsing yields null, only the title can be set and the other
        // views keep whatever the recycled row showed.
        CreditEx.ListActivityLogResponse.RedeemLogInfo info = Model.fromJson(CreditEx.ListActivityLogResponse.RedeemLogInfo.class, log.info);
        // A null groupId is looked up as zero; when no group matches, the title is left unchanged.
        final CreditEx.ListActivityLogResponse.ActivityLogGroup group = groupsById.get(Defaults.orZero(log.groupId));
        if (group != null && group.subTitle != null) {
            holder.title.setText(group.subTitle);
        }

        if (info != null && info.amount != null) {
            // Spent coins show as negative: an amount of 30 prints as -30 for "use" and as 30 for
            // any other type. Locale.ENGLISH keeps the digits in ASCII whatever the device locale
            // is.
            long amount = logType.equals("use") ? 0 - info.amount : info.amount;
            holder.amount.setText(String.format(Locale.ENGLISH, "%d", amount));
            holder.amount.setTextColor(DisplayUtils.getColor(
                    (logType.equals("use") ? R.color.bc_color_app_main_style : R.color.bc_color_black)));

            // The timestamp is read as epoch milliseconds and shown with year, numeric date and
            // time in the device's style.
            if (log.timestamp != null) {
                dateText = DateUtils.formatDateTime(PfCommon.getContext(), log.timestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
                holder.dealTime.setText(dateText);
            }

            // The expiry line appears only for "earn" logs that carry an expire time; otherwise it
            // is emptied so that a recycled row does not keep another entry's date.
            if(info.expire != null && logType.equals("earn")) {
                dateText = DateUtils.formatDateTime(PfCommon.getContext(), info.expire, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
                holder.validDate.setText(String.format(DisplayUtils.getString(R.string.bc_live_coin_valid_date),dateText));
            } else {
                holder.validDate.setText("");
            }
        }
    }

    @Override
    protected NetworkCommon.PageResult<CreditEx.ListActivityLogResponse.ActivityLog> loadRemotePage(int startPosition, int maxCount, boolean forceRefresh) {
        if (nextPage == null)
            return null; // All pages are loaded

        // query the next page
        try {
            // The call blocks until the response arrives. If it throws, nextPage is untouched and
            // null is returned, so the next load asks for the same cursor again.
            CreditEx.ListActivityLogResponse response = NetworkCredit.listActivityLogs(
                    AccountManager.getAccountToken(), this.logType, nextPage, maxCount).get();
            nextPage = response.next;
            ArrayList<CreditEx.ListActivityLogResponse.ActivityLogGroup> groups = response.groups;
            // Groups from earlier pages are dropped here.
            groupsById.clear();
            // A response without groups still keeps its items; their rows then find no group.
            if (groups != null)
                for (CreditEx.ListActivityLogResponse.ActivityLogGroup info : groups)
                    groupsById.put(info.groupId, info);
            NetworkCommon.PageResult<CreditEx.ListActivityLogResponse.ActivityLog> pageResponse = response.toPage();
            // On the last page the total is the items already held plus this page's results; for
            // example, 40 held and 7 new gives 47.
            if (nextPage == null) { // last page
                pageResponse.totalSize = items.size() + (pageResponse.results != null ? pageResponse.results.size() : 0);
            }
            return pageResponse;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes the type used by later requests and bindings; it resets neither nextPage nor the
     * items already loaded.
     */
    public void setLogType(String logType) {
        this.logType = logType;
    }

    @Override
    public void refresh() {
        // Emptying the cursor makes the reload start from the first page, even after nextPage has
        // become null.
        nextPage = "";
        super.refresh();
    }

    /**
     * Looks up the four text views of one coin history row once, when the row is created.
     */
    public static class ViewHolder extends SimpleViewHolder {
        TextView title;
        TextView amount;
        TextView validDate;
        TextView dealTime;
        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.coin_history_title);
            amount = (TextView) view.findViewById(R.id.coin_history_amount);
            validDate = (TextView) view.findViewById(R.id.coin_history_valid_date);
            dealTime = (TextView) view.findViewById(R.id.coin_history_deal_time);
        }
    }
}
