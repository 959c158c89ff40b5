/*
 * Provides a RecyclerView adapter base whose view types map to holder factories, plus a holder
 * that turns a tap into a "left" action and a long press into a "right" action. When a holder is
 * created, the factory at the view type's index builds it, and the per-type actions looked up in
 * two sparse arrays are attached. A missing action becomes ItemAction.NONE, so holders can always
 * invoke an action without null checks. Binding only marks the item activated when its position
 * equals the selected position, which is the first entry of an insertion-ordered set.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.base.Preconditions2;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class ItemTypeAdapter<VH extends ItemTypeAdapter.ActionViewHolder> extends RecyclerView.Adapter {
    public interface ItemAction {
        /**
         * Does nothing and returns false, so a long press with no right action is not consumed and
         * the event continues to other handlers.
         */
        public static final ItemAction NONE = new ItemAction() {
            @Override
            public boolean invoke(ActionViewHolder holder) { return false; }
        };

        boolean invoke(ActionViewHolder holder);
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder {
        private ItemAction leftAction = ItemAction.NONE;
        private ItemAction rightAction = ItemAction.NONE;
        /**
         * One listener instance serves both click and long click for whichever view setClickTarget
         * picks.
         */
        private final TargetClickHandler clickHandler = new TargetClickHandler();

        private class TargetClickHandler implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View view) {
                // A negative adapter position means the holder is not bound to a current item, for
                // example while its removal is animating; the tap is ignored then.
                if (getAdapterPosition() < 0) return;
                runLeftAction();
            }

            @Override
            public boolean onLongClick(View view) {
                if (getAdapterPosition() < 0) return false;
                // The right action's return value decides whether the long press is consumed.
                return runRightAction();
            }
        }

        public ActionViewHolder(View itemView) {
            this(itemView, true);
        }

        /**
         * Passing false leaves the item unclickable until the subclass calls setClickTarget,
         * typically with a child view id.
         */
        public ActionViewHolder(View itemView, boolean defaultClickTarget) {
            super(itemView);
            if (defaultClickTarget) {
                setClickTarget(0);
            }
        }

        // A target of 0 or less means the whole item view
        protected void setClickTarget(int target) {
            final View clickableView;
            if (target <= 0) {
                clickableView = itemView;
            } else {
                // A positive target is a view id searched inside itemView; if no such view exists,
                // the listener calls below throw a NullPointerException.
                clickableView = findTarget(target);
            }
            clickableView.setOnClickListener(clickHandler);
            clickableView.setOnLongClickListener(clickHandler);
        }

        protected final <V extends View> V findTarget(int id) {
            return itemView.findViewById(id);
        }

        public final void setLeftAction(ItemAction action) {
            leftAction = nonNullAction(action);
        }

        public final void setRightAction(ItemAction action) {
            rightAction = nonNullAction(action);
        }

        protected boolean runLeftAction() {
            return leftAction.invoke(this);
        }

        protected boolean runRightAction() {
            return rightAction.invoke(this);
        }
    }

    public interface ViewHolderFactory<VH> {
        public VH createHolder(LayoutInflater inflater, ViewGroup parent);
    }

    private final Activity activity;
    private final List<? extends ViewHolderFactory<VH>> factories;
    private final LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>();
    private final SparseArray<ItemAction> leftActions = new SparseArray<>();
    private final SparseArray<ItemAction> rightActions = new SparseArray<>();

    public ItemTypeAdapter(Activity activity, List<? extends ViewHolderFactory<VH>> factories) {
        this.activity = Preconditions2.checkNotNull(activity);
        this.factories = Preconditions2.checkNotNull(factories);
    }

    public VH newViewHolder(ViewGroup parent, int viewType) {
        // The view type is used as an index into the factory list, so types must run from 0 to
        // size minus 1. Unless getItemViewType is overridden, RecyclerView reports type 0 and the
        // first factory is always used.
        final ViewHolderFactory<VH> factory = factories.get(viewType);
        final VH holder = factory.createHolder(LayoutInflater.from(
                parent.getContext()), parent);
        // The sparse arrays return null for types with no registered action; setLeftAction and
        // setRightAction turn that null into NONE.
        holder.setLeftAction(getLeftAction(viewType));
        holder.setRightAction(getRightAction(viewType));
        return holder;
    }

    public void bindViewHolder(VH holder, int position) {
        holder.itemView.setActivated(position == getSelectedPosition());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VH) holder, position);
    }

    public static ItemAction nonNullAction(ItemAction action) {
        return action == null ? ItemAction.NONE : action;
    }

    protected final ItemAction getLeftAction(int itemType) {
        return leftActions.get(itemType);
    }

    protected final ItemAction getRightAction(int itemType) {
        return rightActions.get(itemType);
    }

    public final int getSelectedPosition() {
        // Returns the earliest inserted position, or -1 when none is selected, so no real position
        // matches in bindViewHolder.
        return selectedPositions.isEmpty() ? -1 : selectedPositions.iterator().next();
    }
}
