/*
 * Holds a selectable RecyclerView adapter's rows as a list of items and answers count and lookup
 * queries from that list for subclasses. The list is swapped wholesale through replaceItems or
 * shortened through removeItem, and each change redraws every row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class BaseRecyclerAdapter<ITEM extends BaseRecyclerAdapter.ListItem,
            VH extends SelectableAdapter.SelectableViewHolder> extends SelectableAdapter<VH> {
    /**
     * Starts as an empty list and is swapped by reference, not copied, in replaceItems; removeItem
     * needs this list to support removal.
     */
    protected List<? extends ITEM> listItems;

    public BaseRecyclerAdapter(final Activity context,
                               final List<? extends ViewHolderFactory<VH>> viewHolderFactories) {
        this(context, viewHolderFactories, Collections.<ITEM>emptyList());
    }

    public BaseRecyclerAdapter(final Activity context,
                               final List<? extends ViewHolderFactory<VH>> viewHolderFactories,
                               final List<? extends ITEM> items) {
        super(context, viewHolderFactories);
        listItems = items;
    }

    /**
     * Keeps the given list itself, so later changes to that list show in the adapter; replacing a
     * non-empty list only logs a debug note and then goes ahead.
     */
    public final void replaceItems(final List<? extends ITEM> items) {
        if (!listItems.isEmpty()) {
            Log.d("ListRecyclerViewAdapter",
                    "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone." +
                            '\n' + "Supporting of this usage is subject to be removed in near future.");
        }
        listItems = items;
        notifyDataSetChanged();
    }

    public final ITEM getItem(final int position) {
        return listItems.get(position);
    }

    @Override
    public final int getListItemCount() {
        return listItems.size();
    }

    /**
     * Not final, so a subclass may report more rows than the list holds; by default the two counts
     * match.
     */
    @Override
    public int getItemCount() {
        return getListItemCount();
    }

    /**
     * Needs a selected row, because the selected position goes straight to getItem.
     */
    public final ITEM getFirstSelectedItem() {
        return getItem(getFirstSelectedPosition());
    }

    public void removeItem(int position) {
        listItems.remove(position);
        notifyDataSetChanged();
    }

    public interface ListItem {
    }
}
