package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.base.Preconditions2;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Abstract common code for any {@link RecyclerView} adapter that supports selectable items.
 */
public abstract class SelectableRecyclerAdapter<VH extends SelectableRecyclerAdapter.ViewHolder> extends RecyclerView.Adapter {

    private final Activity activity;
    private final List<? extends ViewHolderFactory<VH>> factories;

    public SelectableRecyclerAdapter(Activity activity, List<? extends ViewHolderFactory<VH>> factories) {
        // Both arguments are required; null fails here rather than at first use.
        this.activity = Preconditions2.checkNotNull(activity);
        // The list index is the view type: factories.get(i) builds holders for view type i, so
        // getItemViewType must return values from 0 to size - 1.
        this.factories = Preconditions2.checkNotNull(factories);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Responsible to creating {@code VH} {@link ViewHolder view holders} on demand.
     * @param parent a valid {@link ViewGroup}
     * @param viewType predefined "view type" to distinguish between multiple factories.
     */
    public VH createItemHolder(ViewGroup parent, int viewType) {
        // An out-of-range viewType throws IndexOutOfBoundsException.
        final ViewHolderFactory<VH> factory = this.factories.get(viewType);
        final VH viewHolder = factory.create(LayoutInflater.from(parent.getContext()), parent);
        // Handlers are read once when the holder is created, so setClickListener only reaches
        // holders created afterwards.
        viewHolder.setClickHandler(this.getClickListener(viewType));
        viewHolder.setLongClickHandler(this.getLongClickListener(viewType));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemHolder, so it is a VH.
        bindItem((VH) holder, position);
    }

    /**
     * Binds the data at position of the data set to the given {@code holder}
     * @param holder an instance of {@code VH} as created by {@link #createItemHolder(ViewGroup, int)}.
     * @param position the position of the iten in the data set that is under-processed for binding.
     */
    public void bindItem(VH holder, int position) {
        // Only the first selected position is shown as activated; overrides should call this to
        // keep that.
        holder.itemView.setActivated(position == getSelectedPosition());
    }

    /** Provides the stable context for implementations */
    public final Activity getActivity() {
        return this.activity;
    }

    /** Click handlers by view type; setting a none handler removes the entry. */
    private final SparseArray<ClickHandler> clickListeners = new SparseArray<>();
    /**
     * Sets the click handler for items of type {@code viewType}, or removes it
     * if {@link #isNone(ClickHandler) is-none} applies on the input argument.
     */
    public final void setClickListener(int viewType, ClickHandler clickListener) {
        // Both null and NONE remove the entry, so lookups then return null.
        if (isNone(clickListener)) {
            this.clickListeners.remove(viewType);
        } else {
            this.clickListeners.put(viewType, clickListener);
        }
    }

    public final void setClickListenerForAll(ClickHandler clickListener) {
        // Covers view types 0 to factories.size() - 1, one per factory.
        for (int i = 0; i < factories.size(); ++i) {
            setClickListener(i, clickListener);
        }
    }

    /**
     * Long-click handlers by view type; a missing entry yields null, which the holder turns into
     * NONE.
     */
    private final SparseArray<ClickHandler> longClickListeners = new SparseArray<>();

    /**
     * Look-ups the item click listener declared for type {@link #getItemViewType(int) viewType}.
     * @param viewType the viewType as provided by {@link #getItemViewType(int)}
     */
    protected final ClickHandler getClickListener(int viewType) {
        // Returns null when no handler is set for viewType.
        return this.clickListeners.get(viewType);
    }

    /**
     * Look-ups the item long-click listener declared for type {@link #getItemViewType(int) viewType}.
     * @param viewType the viewType as provided by {@link #getItemViewType(int)}
     */
    protected final ClickHandler getLongClickListener(int viewType) {
        return this.longClickListeners.get(viewType);
    }

    /** Provides the current selection */
    private final LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<Integer>();

    /** Get the position of the current selected item or -1 */
    public final int getSelectedPosition() {
        // LinkedHashSet keeps insertion order, so the earliest added position is the one returned;
        // -1 when nothing is selected.
        return !this.selectedPositions.isEmpty() ? this.selectedPositions.iterator().next() : -1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            this(view, true);
        }

        /**
         *
         * @param bindItemClick Pass-in {@code false} if the caller class themselves attaches on-click listener(s).
         */
        public ViewHolder(View view, boolean bindItemClick){
            super(view);
            if (bindItemClick) {
                // Id 0 binds the listeners on the itemView.
                this.bindClickListeners(0);
            }
        }

        /**
         * Registers click listeners onto a view that the inheritor holds.
         *
         * @param viewId the target view's id; a value of 0 or less binds the click listeners on the itemView.
         */
        protected void bindClickListeners(int viewId) {
            final View target;
            if (viewId <= 0) {
                target = this.itemView;
            } else {
                // A positive id must name a view inside itemView, or the next line throws
                // NullPointerException.
                target = this.findView(viewId);
            }
            // One listener object serves both click and long click for this holder.
            target.setOnClickListener(clickListener);
            target.setOnLongClickListener(clickListener);
        }

        protected final <V extends View> V findView(int viewId) {
            // Unchecked cast: a wrong V fails with ClassCastException where the caller uses the
            // result.
            return (V) itemView.findViewById(viewId);
        }

        /**
         * Starting at NONE keeps both handlers non-null, so clicks before setup do nothing.
         */
        private ClickHandler clickHandler = ClickHandler.NONE;
        private ClickHandler longClickHandler = ClickHandler.NONE;
        private final ItemClickListener clickListener = new ItemClickListener();

        public final void setClickHandler(ClickHandler onItemClickHandler) {
            this.clickHandler = orDefault(onItemClickHandler);
        }

        public final void setLongClickHandler(ClickHandler onItemLongClickHandler) {
            this.longClickHandler = orDefault(onItemLongClickHandler);
        }

        protected boolean onItemClick() {
            return clickHandler.handle(this);
        }

        protected boolean onItemLongClick() {
            return longClickHandler.handle(this);
        }

        /** UI event-handler for itemViews and their descendant views */
        private class ItemClickListener implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View v) {
                if (getAdapterPosition() < 0) return;
                ViewHolder.this.onItemClick();
            }
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed.
                if (getAdapterPosition() < 0) return false;
                // The handler's result decides whether the long click is consumed; NONE returns
                // false.
                return ViewHolder.this.onItemLongClick();
            }
        }
    }

    /**
     * Never returns null.
     */
    public static ClickHandler orDefault(ClickHandler handler) {
        return handler != null ? handler : ClickHandler.NONE;
    }
    public static boolean isNone(ClickHandler handler) {
        return handler == null || handler == ClickHandler.NONE;
    }
    /** Event handler for any item event. */
    public interface ClickHandler {
        /**
         * @param holder The {@link ViewHolder} whose bounded ui receives the event.
         */
        boolean handle(ViewHolder holder);

        /**
         * Shared no-op handler; it returns false so long clicks stay unconsumed.
         */
        static final ClickHandler NONE = new ClickHandler() {
            @Override
            public boolean handle(ViewHolder holder) {
                return false;
            }
        };
    }

    /**
     * One factory per view type, at the list index equal to that view type.
     */
    public interface ViewHolderFactory<VH> {
        VH create(LayoutInflater inflater, ViewGroup parent);
    }

}
