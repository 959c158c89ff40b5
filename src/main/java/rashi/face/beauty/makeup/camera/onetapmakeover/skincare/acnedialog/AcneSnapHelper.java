/*
 * Snaps RecyclerView items to a settable pixel position, targetCenter, which defaults to 0 until
 * setTargetCenter is called. findSnapView picks the child whose center is nearest that position
 * along the scroll axis, and calculateDistanceToFinalSnap returns the scroll offset that moves it
 * there. snapToPosition first scrolls an adapter position into view, then waits for layout through
 * posted runnables before smooth-scrolling the item onto targetCenter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class AcneSnapHelper extends LinearSnapHelper {
    /**
     * Pixel coordinate along the scroll axis, in the same space as
     * OrientationHelper.getDecoratedStart; item centers are aligned to it.
     */
    private int targetCenter;
    private RecyclerView recyclerView;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Kept for snapToPosition and snapToView; it stays null until a RecyclerView is attached,
        // and attaching null clears it.
        this.recyclerView = recyclerView;
    }

    public void setTargetCenter(int targetCenter) {
        this.targetCenter = targetCenter;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical is checked first, so it wins when both axes scroll; with neither axis
        // scrollable the result is null and nothing snaps.
        if (layoutManager.canScrollVertically()) {
            return this.findCenterView(layoutManager, this.getVerticalHelper(layoutManager));
        } else {
            return layoutManager.canScrollHorizontally() ? this.findCenterView(layoutManager, this.getHorizontalHelper(layoutManager)) : null;
        }
    }

    // Returns the child whose center is closest to the target center
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        } else {
            View closestChild = null;
            int closestDistance = 2147483647;

            for(int index = 0; index < childCount; ++index) {
                View child = layoutManager.getChildAt(index);
                // For example, start 100 and width 200 give center 200, so with targetCenter 250
                // the distance is 50. Because of the strict < in the check below, the earlier
                // child wins a tie.
                int childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2;
                int distance = Math.abs(childCenter - this.targetCenter);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestChild = child;
                }
            }

            return closestChild;
        }
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // The helper is cached and rebuilt only when the layout manager changes.
        if (this.verticalHelper == null || this.verticalHelper.getLayoutManager() != layoutManager) {
            this.verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }

        return this.verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (this.horizontalHelper == null || this.horizontalHelper.getLayoutManager() != layoutManager) {
            this.horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        return this.horizontalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] distance = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            distance[0] = this.distanceToCenter(targetView, this.getHorizontalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            distance[1] = this.distanceToCenter(targetView, this.getVerticalHelper(layoutManager));
        }

        return distance;
    }

    private int distanceToCenter(View targetView, OrientationHelper helper) {
        // For example, start 100, width 200 and target 250 give 100 + 100 - 250 = -50, so the list
        // scrolls back 50 px.
        return Math.round((float)helper.getDecoratedStart(targetView) + (float)helper.getDecoratedMeasurement(targetView) * 0.5F - (float)this.targetCenter);
    }

    public void snapToPosition(final int position) {
        if (this.recyclerView == null) {
            Log.e("FinalViewSnapHelper", "recyclerView null");
        } else {
            // This only brings the item into view; its holder is looked up in a posted runnable,
            // after the resulting layout pass.
            this.recyclerView.scrollToPosition(position);
            Globals.post(new Runnable() {
                @Override
                public void run() {
                    if (AcneSnapHelper.this.recyclerView == null) {
                        return;
                    }
                    RecyclerView.ViewHolder holder = AcneSnapHelper.this.recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        AcneSnapHelper.this.snapToView(holder.itemView);
                    } else {
                        // The item is not laid out yet; try again shortly
                        Globals.postDelayed(() -> {
                            snapWhenLaidOut(position);
                        }, 300L);
                    }
                }

                private void snapWhenLaidOut(int position) {
                    if (AcneSnapHelper.this.recyclerView == null) {
                        return;
                    }
                    RecyclerView.ViewHolder holder = AcneSnapHelper.this.recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        AcneSnapHelper.this.snapToView(holder.itemView);
                    }

                }
            });
        }
    }

    private void snapToView(View view) {
        // Posted so the distance is measured after pending layout; a detached helper (recyclerView
        // null) does nothing.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                if (AcneSnapHelper.this.recyclerView == null) {
                    return;
                }
                // distance[0] is horizontal and distance[1] vertical; an axis that cannot scroll
                // stays 0.
                int[] distance = AcneSnapHelper.this.calculateDistanceToFinalSnap(AcneSnapHelper.this.recyclerView.getLayoutManager(), view);
                AcneSnapHelper.this.recyclerView.smoothScrollBy(distance[0], distance[1]);
            }
        });
    }
}
