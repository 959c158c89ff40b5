// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/** One row of a FlexibleAdapter: names its layout, makes its view holder and binds it. */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    boolean isDraggable();

    void setDraggable(boolean draggable);

    boolean isSelectable();

    void setSelectable(boolean selectable);

    /** True when the row must be rebound because newItem shows other content. */
    boolean shouldNotifyChange(IFlexible newItem);

    /** Rows of the same view type share view holders; by default the layout resource. */
    int getItemViewType();

    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);
}
