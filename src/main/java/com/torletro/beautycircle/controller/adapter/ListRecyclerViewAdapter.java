/*
 * A generic RecyclerView adapter that holds a list of items on top of ItemTypeAdapter, which
 * receives the view holder factories. The item list is never null, because both the constructor
 * and setItems replace a null list with an empty one. Counts and lookups read straight from that
 * list.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class ListRecyclerViewAdapter<ITEM extends ListRecyclerViewAdapter.ListItem, VH extends ItemTypeAdapter.ActionViewHolder>
        extends ItemTypeAdapter<VH> {

    /**
     * Marker interface with no methods; it only bounds the item type.
     */
    public interface ListItem {
    }

    protected List<? extends ITEM> items;

    public ListRecyclerViewAdapter(Activity context, List<? extends ViewHolderFactory<VH>> factories) {
        this(context, factories, Collections.<ITEM>emptyList());
    }

    public ListRecyclerViewAdapter(Activity context, List<? extends ViewHolderFactory<VH>> factories, List<? extends ITEM> items) {
        super(context, factories);
        this.items = items == null ? Collections.<ITEM>emptyList() : items;
    }

    public final void setItems(List<? extends ITEM> items) {
        // Logs a warning when replacing a non-empty list, but still replaces it and refreshes
        // every row.
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone." +
                    "\nSupporting of this usage is subject to be removed in near future.");
        }
        this.items = items == null ? Collections.<ITEM>emptyList() : items;
        notifyDataSetChanged();
    }

    public final ITEM getItemAt(int position) {
        // Throws for positions outside 0 to size minus 1, as the list does.
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /** The position of the last item; -1 when the list is empty. */
    public final int getLastItemIndex() {
        return items.size() - 1;
    }
}
