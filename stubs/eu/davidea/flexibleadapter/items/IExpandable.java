// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import java.util.List;

import eu.davidea.viewholders.ExpandableViewHolder;

/** A row whose sub items the adapter shows below it while it is expanded. */
public interface IExpandable<VH extends ExpandableViewHolder, S extends IFlexible> extends IFlexible<VH> {

    boolean isExpanded();

    void setExpanded(boolean expanded);

    /** 0 for a top-level row, one more for each expandable it is nested in. */
    int getExpansionLevel();

    List<S> getSubItems();
}
