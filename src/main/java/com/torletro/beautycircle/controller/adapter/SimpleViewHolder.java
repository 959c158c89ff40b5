package com.torletro.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A empty view holder to return.
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
    /**
     * Wraps any view as-is without looking up child views.
     */
    public SimpleViewHolder(View v) {
        super(v);
    }
}
