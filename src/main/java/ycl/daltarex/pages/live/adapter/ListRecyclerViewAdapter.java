/*
 * A SelectableAdapter whose rows come from a list of items, with holder creation handed to the
 * superclass through the factories. A null list is always replaced by an empty one, so items is
 * never null and getItemCount never fails. setItems swaps the list and triggers a full rebind.
 */
package ycl.daltarex.pages.live.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Adapter backed by a list of items.
 */
public class ListRecyclerViewAdapter<ITEM extends ListRecyclerViewAdapter.Item, VH extends SelectableAdapter.SelectableHolder> extends SelectableAdapter<VH> {

    /**
     * Never null, because both the constructor and setItems substitute an empty list; the list is
     * kept by reference.
     */
    protected List<? extends ITEM> items;

    public ListRecyclerViewAdapter(@NonNull Activity activity, @NonNull List<? extends SelectableAdapter.HolderFactory<VH>> factories) {
        // Starts with an immutable empty list, which setItems later replaces instead of adding to
        // it.
        this(activity, factories, Collections.<ITEM>emptyList());
    }

    public ListRecyclerViewAdapter(@NonNull Activity activity, @NonNull List<? extends SelectableAdapter.HolderFactory<VH>> factories, @Nullable List<? extends ITEM> items) {
        super(activity, factories);
        this.items = (items == null) ? Collections.<ITEM>emptyList() : items;
    }

    /**
     * Replaces the items; logs a caution when the adapter already held items.
     */
    public final void setItems(List<? extends ITEM> items) {
        // The check runs on the old list, so the caution is logged only when the replaced list had
        // items.
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered " +
                    "a bad practice because it is error prone.\nSupporting of this usage is subject to be removed in near future.");
        }
        this.items = (items == null) ? Collections.<ITEM>emptyList() : items;
        // Marks every row as changed so that all visible rows are rebound from the new list.
        notifyDataSetChanged();
    }

    public final ITEM getItem(int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public static interface Item {
    }
}
