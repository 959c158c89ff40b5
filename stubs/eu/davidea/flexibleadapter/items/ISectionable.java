// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/** A row that stands under a header. */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {

    H getHeader();

    void setHeader(H header);
}
