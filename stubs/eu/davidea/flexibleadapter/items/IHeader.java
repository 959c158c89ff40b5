// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/** A section header row; ISectionable rows name the header they stand under. */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
