/*
 * Scrolls a RecyclerView to an adapter position, tells whether a position's view is shown, and
 * scrolls an item so it is centered horizontally. Scrolls are posted, either through the view or
 * through one shared main-thread Handler, so they run after the work already queued.
 * scrollToPositionWhenLaidOut uses RetryScrollTask: when the item is not yet laid out, it jumps to
 * it and reposts itself so it can center the item after layout, up to a fixed number of retries.
 * Both centering calls do nothing while accessibility touch exploration is on.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.PfCommon;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewScrollUtils {

    /**
     * Main-thread handler shared by all posts that are not tied to one view.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Looked up once when the class loads, using the PfCommon context; it may be null, which
     * isTouchExplorationEnabled checks.
     */
    private static final AccessibilityManager accessibilityManager = (AccessibilityManager) PfCommon.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

    public static void scrollToPosition(@NonNull final RecyclerView recyclerView, final int position) {
        postScrollToPosition(recyclerView, position, false);
    }

    /**
     * Returns early when the item is already visible. stopScroll inside the post cancels a running
     * fling, so the fling does not carry the list away from the target afterwards.
     */
    public static void postScrollToPosition(@NonNull final RecyclerView recyclerView, final int position, final boolean smoothScroll) {
        if (isItemShown(recyclerView, position)) {
            return;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.stopScroll();

                if (smoothScroll) {
                    recyclerView.smoothScrollToPosition(position);
                } else {
                    recyclerView.scrollToPosition(position);
                }
            }
        });
    }

    /**
     * The position check rejects a holder whose adapter position is not the requested one;
     * View.isShown also requires the view to be attached and its ancestors visible.
     */
    public static boolean isItemShown(@NonNull final RecyclerView recyclerView, final int position) {
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

        if (holder == null || holder.getAdapterPosition() != position) {
            return false;
        }

        final View itemView = holder.itemView;

        return itemView != null && itemView.isShown();
    }

    /**
     * The scroll distance is left - (width - itemWidth)/2 + (parentWidth - width)/2. For a list
     * 1000 wide, an item 200 wide at left 700 and a parent 1000 wide, the distance is 700 - 400 +
     * 0 = 300, which moves the item to 400..600. The cast to int drops any fraction.
     */
    public static void centerViewHorizontally(@NonNull final RecyclerView recyclerView, @NonNull final View itemView) {
        if (recyclerView == null || isTouchExplorationEnabled()) {
            return;
        }

        final int containerWidth = recyclerView.getWidth();
        final int itemWidth = itemView.getWidth();
        int targetPosition = itemView.getLeft();

        final ViewGroup containerParent = (ViewGroup) recyclerView.getParent();
        double containerParentOffset = 0.0;

        if (containerParent != null) {
            containerParentOffset = (containerParent.getWidth() - containerWidth) * 0.5;
        }

        final int finalTargetPosition = (int) (targetPosition - (containerWidth - itemWidth) * 0.5 + containerParentOffset);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(finalTargetPosition, 0);
            }
        });
    }

    private static boolean isTouchExplorationEnabled() {
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Uses one retry. The first run increments retryCount to 1, jumps if no holder is found, and
     * reposts. The second run increments it to 2 and cannot post again, so the task runs at most
     * twice.
     */
    public static void scrollToPositionWhenLaidOut(@NonNull final RecyclerView recyclerView, final int position) {
        if (recyclerView == null || isTouchExplorationEnabled()) {
            return;
        }

        mainHandler.post(new RetryScrollTask(recyclerView, position, 1) {
            @Override
            void performScroll(@NonNull RecyclerView recyclerView, int position) {
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);

                if (holder != null) {
                    centerViewHorizontally(recyclerView, holder.itemView);
                } else {
                    recyclerView.stopScroll();
                    recyclerView.scrollToPosition(position);
                    scheduleRetry();
                }
            }
        });
    }

    /**
     * The weak reference keeps a queued task from holding the list; once the list is collected,
     * isPositionValid fails and the run does nothing.
     */
    private abstract static class RetryScrollTask implements Runnable {
        private final int position;
        private final int maxRetries;
        private final Reference<RecyclerView> recyclerViewRef;
        private int retryCount;

        RetryScrollTask(RecyclerView recyclerView, int position, int maxRetries) {
            recyclerViewRef = new WeakReference<>(recyclerView);
            this.position = position;
            this.maxRetries = maxRetries;
        }

        private static boolean isPositionValid(RecyclerView recyclerView, int position) {
            if (recyclerView == null) {
                return false;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                return false;
            }

            int itemCount = adapter.getItemCount();

            // Valid positions run from 0 to itemCount - 1; a missing adapter counts as no valid
            // position.
            return position >= 0 && position < itemCount;
        }

        private boolean hasExceededRetries() {
            // Greater-than allows maxRetries + 1 runs in total.
            return retryCount > maxRetries;
        }

        @Override
        public final void run() {
            if (hasExceededRetries()) {
                return;
            }

            // Incrementing before performScroll lets a scheduleRetry call from inside it see the
            // updated count.
            ++retryCount;

            RecyclerView recyclerView = recyclerViewRef.get();

            if (isPositionValid(recyclerView, position)) {
                performScroll(recyclerView, position);
            }
        }

        final void scheduleRetry() {
            if (hasExceededRetries()) {
                return;
            }

            mainHandler.post(this);
        }

        abstract void performScroll(@NonNull RecyclerView recyclerView, int position);
    }
}
