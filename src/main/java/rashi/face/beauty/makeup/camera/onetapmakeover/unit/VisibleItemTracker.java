/*
 * Reports which adapter positions became shown since the last call, keeping each position's last
 * shown state in a BitSet; reset clears that state so the next call reports every shown item
 * again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class VisibleItemTracker {

    private final BitSet visibleItems = new BitSet();
    private final RecyclerView recyclerView;

    public VisibleItemTracker(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final void reset() {
        visibleItems.clear();
    }

    /**
     * Scans every position and adds those shown now but not at the last call, then stores the
     * current state; for previous {0,1,2} and current {1,2,3} it returns [3]. A position that
     * scrolls away is cleared, so it is reported again when it comes back.
     */
    public final Collection<Integer> getNewlyVisiblePositions() {
        Collection<Integer> newVisiblePositions = new ArrayList<>();

        // Without an adapter it returns an empty list and leaves the stored state unchanged.
        if (recyclerView.getAdapter() == null) {
            return newVisiblePositions;
        }

        final int itemCount = recyclerView.getAdapter().getItemCount();

        for (int i = 0; i < itemCount; ++i) {
            if (!visibleItems.get(i) && RecyclerViewScrollUtils.isItemShown(recyclerView, i)) {
                newVisiblePositions.add(i);
            }
            visibleItems.set(i, RecyclerViewScrollUtils.isItemShown(recyclerView, i));
        }

        StringBuilder newVisibleStr = new StringBuilder();

        for (Integer p : newVisiblePositions) {
            newVisibleStr.append(p + ", ");
        }

        return newVisiblePositions;
    }
}
