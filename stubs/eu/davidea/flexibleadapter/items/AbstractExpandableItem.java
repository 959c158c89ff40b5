// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.viewholders.ExpandableViewHolder;

/** An expandable row that keeps its own sub items and expanded flag. */
public abstract class AbstractExpandableItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends AbstractFlexibleItem<VH> implements IExpandable<VH, S> {

    private boolean expanded = false;
    private final List<S> subItems = new ArrayList<>();

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public List<S> getSubItems() {
        return subItems;
    }

    public S getSubItem(int position) {
        return subItems.get(position);
    }

    public AbstractExpandableItem addSubItem(S subItem) {
        subItems.add(subItem);
        return this;
    }
}
