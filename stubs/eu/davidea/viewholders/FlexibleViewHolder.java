// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/** View holder that passes clicks and long clicks on its row to the adapter's listeners. */
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        getContentView().setOnClickListener(this);
        getContentView().setOnLongClickListener(this);
    }

    /** The view that takes the clicks: the row itself. */
    public View getContentView() {
        return itemView;
    }

    /** The row's position in the adapter, as the adapter counts it. */
    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    /** Adds the animators that run when the row scrolls in; none by default. */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            return true;
        }
        return false;
    }
}
