/*
 * Lists the signed-in user's notifications through NotificationPagingAdapter. loadRemotePage
 * fetches each requested page from NetworkNotify with the account token. bindItem fills a row's
 * text and relative time, and onItemClick passes a tapped notification to the listener. Rows use
 * bc_view_item_notification laid out in a vertical linear list.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.NotificationList;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkNotify;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CountFormatter;

/**
 * The signed-in user's notifications, a page at a time: each row shows what happened and when; a
 * tap goes to the listener.
 */
public class PfNotificationListAdapter extends NotificationPagingAdapter {

    /** Hears the list's state and which notification was tapped. */
    public interface NotificationListener extends PostListListener {
        void onNotificationClick(NotificationList notification);
    }

    public static class ItemViewHolder extends SimpleViewHolder {
        final TextView text;
        final TextView time;

        public ItemViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.bc_notification_text);
            time = (TextView) view.findViewById(R.id.bc_notification_time);
        }
    }

    public PfNotificationListAdapter(Activity activity, ViewGroup parent, NotificationListener listener) {
        super(activity, parent, R.layout.bc_view_item_notification, 20, "notifications", listener, false);
    }

    @Override
    protected NetworkCommon.PageResult<NotificationList> loadRemotePage(int offset, int pageSize, boolean forceRefresh) {
        String token = AccountManager.getAccountToken();
        // Signed out there is no token to ask with, so no page is fetched and null is returned.
        if (token == null) {
            return null;
        }
        try {
            // get() waits for the request, so this call blocks until the page arrives; any
            // exception it throws also yields null rather than a page.
            return NetworkNotify.listNotify(token, offset, pageSize).get();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(activity);
    }

    @Override
    protected void onItemClick(NotificationList item) {
        // A tap on a null item, or with no listener, is ignored.
        if (notificationListener != null && item != null) {
            notificationListener.onNotificationClick(item);
        }
    }

    @Override
    protected void bindItem(NotificationList item, int position, ItemViewHolder holder) {
        // The views may be absent from the layout, so each is checked before binding.
        if (holder.text != null) {
            holder.text.setText(item.content);
        }
        if (holder.time != null) {
            // Without a created time the text is set empty, so a recycled row never keeps an
            // earlier item's time.
            holder.time.setText(item.createdTime != null ? CountFormatter.formatTimeAgo(item.createdTime) : "");
        }
    }
}
