// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/** View holder of an expandable row: a click expands or collapses it, as the subclass allows. */
public abstract class ExpandableViewHolder extends FlexibleViewHolder {

    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    protected boolean isViewExpandableOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnLongClick() {
        return true;
    }

    private void toggle(int position, boolean allowExpand, boolean allowCollapse) {
        if (mAdapter.isExpanded(position)) {
            if (allowCollapse) {
                mAdapter.collapse(position);
            }
        } else if (allowExpand) {
            mAdapter.expand(position);
        }
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            toggle(position, isViewExpandableOnClick(), isViewCollapsibleOnClick());
        }
        super.onClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION && isViewCollapsibleOnLongClick()) {
            toggle(position, false, true);
        }
        return super.onLongClick(view);
    }
}
