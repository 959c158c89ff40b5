// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

/** An expandable row that is also a section header. */
public abstract class AbstractExpandableHeaderItem<VH extends ExpandableViewHolder, S extends ISectionable>
        extends AbstractExpandableItem<VH, S> implements IHeader<VH> {
}
