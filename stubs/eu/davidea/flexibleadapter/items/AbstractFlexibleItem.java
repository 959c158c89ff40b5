// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/** Base of the app's rows: keeps the row flags; layout, holder and binding come from the subclass. */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    private boolean draggable = false;
    private boolean selectable = true;

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        return true;
    }

    @Override
    public int getItemViewType() {
        return getLayoutRes();
    }
}
