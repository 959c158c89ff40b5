/*
 * Wraps another adapter and adds one loading row after its rows while hasMore is true. Inner rows
 * keep their positions, so the inner adapter's change notices are forwarded unchanged. The loading
 * row uses VIEW_TYPE_LOAD_MORE, and binding it asks the listener for more. hasMore starts true, so
 * a new wrapper shows the row, and asks for a load as soon as that row binds. setHasMore(false)
 * hides it.
 */
package ycl.livecore.utility.loadmore;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import daltarex.R;

/**
 * Shows the rows of another adapter and, while there is more to load, a loading row after them.
 * When that row comes into view, the listener is asked to load more.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of the loading row.
     */
    public static final int VIEW_TYPE_LOAD_MORE = 999;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private final Context context;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final LoadMoreListener listener;
    /**
     * Starts true, so the loading row is present before the first load.
     */
    private boolean hasMore = true;

    @SuppressWarnings("unchecked")
    public LoadMoreAdapter(Context context, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter, LoadMoreListener listener) {
        this.context = context;
        // The cast lets the wrapper pass holders straight through; the inner adapter only binds
        // holders it created itself.
        this.adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        this.listener = listener;
        // Ranges pass through unchanged because the loading row is always last, after every inner
        // row.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move is forwarded as a full change rather than as a moved range.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Whether the loading row shows and more is asked for.
     */
    public void setHasMore(boolean hasMore) {
        // Only a real change redraws, and everything is redrawn because the loading row appears or
        // vanishes.
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Ten inner rows with more to load give 11, with the loading row at position 10.
        return adapter.getItemCount() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Inner view types must differ from 999, or their rows would get the loading layout.
        return position < adapter.getItemCount() ? adapter.getItemViewType(position) : VIEW_TYPE_LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.daltarex_item_loading, parent, false)) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, position);
        } else if (listener != null) {
            listener.onLoadMore();
        }
    }
}
