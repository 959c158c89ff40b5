package com.torletro.beautycircle.utility;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts only when the item is not already visible. post() defers the call until after the
     * view's pending work.
     */
    public static void scrollToPosition(final RecyclerView recyclerView, final int position) {
        if (!isItemVisible(recyclerView, position)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(position);
                }
            });
        }
    }

    /**
     * An item counts as visible only if a holder exists for the position, its adapter position matches the
     * position, and its itemView is shown, meaning it and every ancestor are visible.
     */
    public static boolean isItemVisible(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
        boolean isVisible = false;
        if (vh != null && vh.getAdapterPosition() == position) {
            View view = vh.itemView;
            isVisible = view != null && view.isShown();
        }
        return isVisible;
    }
}
