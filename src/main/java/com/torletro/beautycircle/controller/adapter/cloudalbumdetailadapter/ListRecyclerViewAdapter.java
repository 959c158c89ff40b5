package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Creates {@link RecyclerView} {@link RecyclerView.Adapter#notifyDataSetChanged() notifying} supported list-adapter.
 *
 * Instances of this class might be reused cautiously, but the practice is subject to be removed in near future.
 *
 * @param <ITEM> Item datatype, must implement marker {@link ListItem} interface.
 * @param <VH> {@link RecyclerView.ViewHolder} subtype.
 */
public class ListRecyclerViewAdapter<ITEM extends ListRecyclerViewAdapter.ListItem, VH extends SelectableRecyclerAdapter.ViewHolder> extends SelectableRecyclerAdapter<VH> {

    /** Marker interface for meaningful items represented as the list may contain. */
    public interface ListItem {
    }

    /**
     * Never null: both the constructor and setItems replace null with an empty list.
     */
    protected List<? extends ITEM> items;

    public ListRecyclerViewAdapter(Activity activity, List<? extends ViewHolderFactory<VH>> factories) {
        this(activity, factories, Collections.<ITEM>emptyList());
    }

    public ListRecyclerViewAdapter(Activity activity, List<? extends ViewHolderFactory<VH>> factories, List<? extends ITEM> items) {
        super(activity, factories);
        this.items = orDefault(items);
    }

    /** Replaces current list of items with another, then notifies adapter about it. */
    public final void setItems(List<? extends ITEM> items) {
        // Only replacing a non-empty list is logged; the replacement happens either way.
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\n" +
                    "Supporting of this usage is subject to be removed in near future.");
        }
        this.items = orDefault(items);
        // A full refresh, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public final ITEM getItem(int position) {
        // Positions outside 0 to getItemCount() - 1 throw IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * The empty list returned for null is immutable.
     */
    private static <T> List<T> orDefault(List<T> items) {
        return items != null ? items : Collections.<T>emptyList();
    }
}
