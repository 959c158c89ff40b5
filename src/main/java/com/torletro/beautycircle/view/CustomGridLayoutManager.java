/*
 * Grid layout manager that survives failures in its layout pass: any Exception thrown while laying
 * out children is logged and swallowed instead of crashing the app.
 */
package com.torletro.beautycircle.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.pf.common.utility.Log;

public class CustomGridLayoutManager extends GridLayoutManager {
    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only Exception subclasses are caught; Errors such as OutOfMemoryError still propagate to
        // the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            Log.wtf("CustomGridLayoutManager", e);
        }
    }

}
