/*
 * Lets a ScrollListener be used where a ScrollStateChangeListener is expected by forwarding scroll
 * progress to the wrapped listener and ignoring scroll start and end.
 */
package w.discretescrollview.adapter;

import android.support.v7.widget.RecyclerView;

import w.discretescrollview.DiscreteScrollView;

public class ScrollListenerAdapter<T extends RecyclerView.ViewHolder>
        implements DiscreteScrollView.ScrollStateChangeListener<T> {

    /**
     * Receives each onScroll call unchanged; if it is null, onScroll throws a
     * NullPointerException.
     */
    private DiscreteScrollView.ScrollListener<T> delegate;

    public ScrollListenerAdapter(DiscreteScrollView.ScrollListener<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onScroll(float scrollProgress, T currentItemHolder, T newCurrentItemHolder) {
        delegate.onScroll(scrollProgress, currentItemHolder, newCurrentItemHolder);
    }

    @Override
    public void onScrollStart(T currentItemHolder, int adapterPosition) {
        // no-op
    }

    @Override
    public void onScrollEnd(T currentItemHolder, int adapterPosition) {
        // no-op
    }
}
