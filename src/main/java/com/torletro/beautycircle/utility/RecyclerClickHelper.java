/*
 * Sends clicks and long clicks on RecyclerView item views to one listener together with the item's
 * adapter position, instead of needing listeners in each view holder. The constructor registers a
 * child-attach listener that puts the shared click handlers on each item view as it attaches. The
 * handlers look up the holder's adapter position at click time.
 */
package com.torletro.beautycircle.utility;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * To set an {@code OnItemClickListener} to {@link android.support.v7.widget.RecyclerView} efficiently.
 * */
public class RecyclerClickHelper {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private final RecyclerView recyclerView;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != itemClickListener) {
                // The position is resolved at click time, so it reflects the current adapter
                // contents. A negative position, such as an item already removed, is dropped.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                if(holder.getAdapterPosition()>=0)
                    itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (null != itemLongClickListener) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                if(holder.getAdapterPosition() >= 0)
                    return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Without a listener or a valid position, the long click is not consumed.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {

        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Handlers are set only if a listener exists when the child attaches. Views already
            // attached before setOnItemClickListener get no click handler until they attach again.
            if (null != itemClickListener)
                view.setOnClickListener(clickListener);
            if (null != itemLongClickListener)
                view.setOnLongClickListener(longClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    public RecyclerClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Registration happens once, here, so every child attached afterwards passes through
        // attachListener.
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns this so calls can be chained.
     */
    public RecyclerClickHelper setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }

}
