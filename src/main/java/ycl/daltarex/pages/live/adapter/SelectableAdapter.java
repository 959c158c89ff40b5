/*
 * Builds RecyclerView rows from a list of holder factories indexed by view type, wires per-type
 * click handlers into each new holder, and tracks selected positions. onCreateViewHolder goes
 * through createHolder, which uses the factory at index viewType and gives the holder the handlers
 * registered for that type at that moment. onBindViewHolder goes through onBindItem, which marks
 * the first selected row as activated. Changing the selection calls notifyDataSetChanged so bound
 * rows rebind their activated state. Subclasses supply getItemCount, and getItemViewType must
 * return indices into the factory list.
 */
package ycl.daltarex.pages.live.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.base.Preconditions2;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableHolder> extends RecyclerView.Adapter {
    private final Activity activity;

    private final List<? extends HolderFactory<VH>> holderFactories;
    /**
     * Insertion order is kept, so the first position added is the one getSelectedPosition reports.
     */
    private final LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>();

    /**
     * Keyed by view type. A missing entry means no handler, which holders turn into
     * ClickHandler.NONE.
     */
    private final SparseArray<ClickHandler> clickHandlers = new SparseArray<>();
    private final SparseArray<ClickHandler> longClickHandlers = new SparseArray<>();

    public SelectableAdapter(@NonNull Activity activity, @NonNull List<? extends HolderFactory<VH>> holderFactories) {
        this.activity = Preconditions2.checkNotNull(activity);
        this.holderFactories = Preconditions2.checkNotNull(holderFactories);
    }

    public VH createHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid index into holderFactories, or List.get throws.
        final VH holder = holderFactories.get(viewType).create(LayoutInflater.from(parent.getContext()), parent);
        // Handlers are copied into the holder once here, so a later setClickHandler call reaches
        // only holders created afterwards.
        holder.setOnClick(getClickHandler(viewType));
        holder.setOnLongClick(getLongClickHandler(viewType));

        return holder;
    }

    public void onBindItem(VH holder, int position) {
        // Only the first selected position is activated. With selection {5, 2}, row 5 is activated
        // and row 2 is not.
        holder.itemView.setActivated(position == getSelectedPosition());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createHolder, which returns VH.
        VH vh = (VH) holder;
        onBindItem(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public final void setClickHandler(int viewType, ClickHandler clickHandler) {
        // Null or NONE removes the entry rather than storing it, so lookups for that type return
        // null.
        if (isNoOp(clickHandler))
            clickHandlers.remove(viewType);
        else
            clickHandlers.put(viewType, clickHandler);
    }

    public final void setClickHandlerForAll(ClickHandler clickHandler) {
        // Covers view types 0 to holderFactories.size() - 1, the same indices createHolder
        // accepts.
        for (int i = 0; i < holderFactories.size(); i++)
            setClickHandler(i, clickHandler);
    }

    protected final ClickHandler getClickHandler(int viewType) {
        return clickHandlers.get(viewType);
    }

    protected final ClickHandler getLongClickHandler(int viewType) {
        return longClickHandlers.get(viewType);
    }

    public final int getSelectedPosition() {
        // Returns -1 when nothing is selected, the same value select treats as clear.
        return selectedPositions.isEmpty() ? -1 : selectedPositions.iterator().next();
    }

    public final boolean select(int position) {
        // -1 clears the selection. Any other value replaces the whole selection with that single
        // position.
        if (position == -1)
            return clearSelection();
        else
            return setSelection(Collections.singleton(position));
    }

    public final boolean setSelection(Collection<Integer> newSelection) {
        // An equal set skips the refresh, so select(3) called twice returns true and then false. A
        // List argument never equals the set, so it always refreshes.
        if (newSelection.equals(selectedPositions))
            return false;

        selectedPositions.clear();
        selectedPositions.addAll(newSelection);
        notifyDataSetChanged();
        return true;
    }

    public final boolean clearSelection() {
        // Returns false without a refresh when the selection is already empty, and true after
        // clearing it.
        if (selectedPositions.isEmpty())
            return false;
        else {
            selectedPositions.clear();
            notifyDataSetChanged();
            return true;
        }
    }

    public static ClickHandler orNoOp(ClickHandler clickHandler) {
        // Maps null to NONE so holders can call handle without a null check.
        return clickHandler == null ? ClickHandler.NONE : clickHandler;
    }

    public static boolean isNoOp(ClickHandler clickHandler) {
        return clickHandler == null || clickHandler == ClickHandler.NONE;
    }

    public interface HolderFactory<VH> {
        VH create(LayoutInflater inflater, ViewGroup parent);
    }

    public interface ClickHandler {
        /**
         * Declines every event, so clicks do nothing and long clicks are reported as not consumed.
         */
        ClickHandler NONE = new ClickHandler() {
            @Override
            public boolean handle(SelectableHolder holder) {
                return false;
            }
        };

        /**
         * For long clicks the result is returned from onLongClick as the consumed flag. For plain
         * clicks it is ignored.
         */
        boolean handle(SelectableHolder holder);
    }

    public static class SelectableHolder extends RecyclerView.ViewHolder {
        private final ClickDispatcher itemClickListener = new ClickDispatcher();

        /**
         * Both start as NONE so a holder that never receives handlers still has callable ones.
         */
        private ClickHandler clickHandler = ClickHandler.NONE;
        private ClickHandler longClickHandler = ClickHandler.NONE;

        public SelectableHolder(View itemView) {
            this(itemView, true);
        }

        public SelectableHolder(View itemView, boolean attachListeners) {
            super(itemView);

            // Runs during construction, so an override of attachListeners executes before the
            // subclass's own fields are initialised.
            if (attachListeners)
                attachListeners(0);
        }

        // A child id of 0 or less attaches the listeners to the item view itself
        protected void attachListeners(int child) {
            final View v = child <= 0 ? itemView : (View) findChild(child);
            // One dispatcher serves both click and long click, so both route through this holder's
            // current handlers.
            v.setOnClickListener(itemClickListener);
            v.setOnLongClickListener(itemClickListener);
        }

        @SuppressWarnings("unchecked")
        protected final <V extends View> V findChild(int id) {
            // The unchecked cast lets callers pick the view type. A wrong choice fails with
            // ClassCastException where the result is used.
            return (V) itemView.findViewById(id);
        }

        public final void setOnClick(ClickHandler clickHandler) {
            // Replaces the previous handler, and null falls back to NONE.
            this.clickHandler = orNoOp(clickHandler);
        }

        public final void setOnLongClick(ClickHandler clickHandler) {
            this.longClickHandler = orNoOp(clickHandler);
        }

        protected boolean handleClick() {
            return clickHandler.handle(this);
        }

        protected boolean handleLongClick() {
            return longClickHandler.handle(this);
        }

        private class ClickDispatcher implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View v) {
                // When the adapter position is negative the click is dropped without calling the handler.
                if (getAdapterPosition() < 0)
                    return;

                handleClick();
            }

            @Override
            public boolean onLongClick(View v) {
                // When the adapter position is negative the long click is reported as not consumed.
                if (getAdapterPosition() < 0)
                    return false;
                return handleLongClick();
            }
        }
    }
}
