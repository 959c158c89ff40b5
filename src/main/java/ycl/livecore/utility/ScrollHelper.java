package ycl.livecore.utility;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scrolls list items into the middle of their RecyclerView.
 */
public final class ScrollHelper {

    private ScrollHelper() {
    }

    /**
     * Brings the item at position to the middle of a linear list; other layouts scroll it into
     * view.
     */
    public static void scrollToPositionCentered(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) {
            recyclerView.scrollToPosition(position);
            return;
        }
        LinearLayoutManager linear = (LinearLayoutManager) manager;
        boolean horizontal = linear.getOrientation() == LinearLayoutManager.HORIZONTAL;
        int size = horizontal ? recyclerView.getWidth() : recyclerView.getHeight();
        View item = linear.findViewByPosition(position);
        int itemSize = item == null ? 0 : (horizontal ? item.getWidth() : item.getHeight());
        linear.scrollToPositionWithOffset(position, (size - itemSize) / 2);
    }
}
