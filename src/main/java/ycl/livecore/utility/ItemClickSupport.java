/*
 * Reports item clicks of a RecyclerView as adapter positions. One shared handler goes on every
 * child present at construction and on each child attached later. It maps the clicked view to its
 * adapter position and passes that to the listener set last.
 */
package ycl.livecore.utility;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Tells a listener which item of a RecyclerView was clicked, for items attached now or later.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    /**
     * The handler is set on children even while no listener exists, and clicks then are dropped.
     */
    private final View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            int position = recyclerView.getChildAdapterPosition(v);
            // Views with no adapter position are skipped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Children already attached need the handler here, because the attach callback fires only
        // for later attaches.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(clickHandler);
        }
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener the item view had before.
                view.setOnClickListener(clickHandler);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns this for chaining; passing null stops the reports.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
