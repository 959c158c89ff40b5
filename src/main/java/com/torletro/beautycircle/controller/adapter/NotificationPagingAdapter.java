/*
 * Keeps the activity and the notification listener in protected fields for subclasses of this
 * paging adapter over NotificationList items. All other settings, such as footer layout, cache key
 * and startup loading, pass straight to the base.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.NotificationList;

/**
 * The abstract class that implements for PagingArrayAdapter to serve notification list.
 */
@SuppressLint("ViewConstructor")
public abstract class NotificationPagingAdapter extends PfPagingArrayAdapter<NotificationList, PfNotificationListAdapter.ItemViewHolder> {
    protected Activity activity;
    protected PfNotificationListAdapter.NotificationListener notificationListener;

    /**
     * Package-private, so only adapters in this package can extend it.
     */
    NotificationPagingAdapter(Activity activity, ViewGroup parent, int layoutId, int footerId, String cacheKey, PfNotificationListAdapter.NotificationListener listener, boolean loadAtStartup) {
        super(activity, parent, layoutId, footerId, cacheKey, listener, loadAtStartup);
        this.activity = activity;
        this.notificationListener = listener;
    }
}
