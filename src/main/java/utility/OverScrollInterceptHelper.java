/*
 * Keeps a touch gesture inside a scrolling child by asking the nearest ancestor of a chosen type
 * not to intercept. It lets that ancestor intercept again once the child scrolls far enough in a
 * chosen direction. The owner forwards touch events to onTouchEvent and scroll callbacks to
 * onScrolled. Touch events record the latest finger position and assert the block again, while the
 * first scroll of a gesture fixes the start point for the distance check.
 */
package utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 防止 parent 把事件截走
 *      parent  (e.g. ViewPager)
 *          |
 *      child   (e.g. RecyclerView)
 *
 */
public final class OverScrollInterceptHelper
{
    /**
     * Shortcut for new Builder(view); call build after any optional setters.
     */
    public static Builder create(@NonNull final View view)
    {
        return new Builder(view);
    }

    @Nullable
    private final Class<? extends View> parentType;
    @NonNull
    private final View view;

    @Nullable
    private final To direction;

    // minimum drag distance before the parent may intercept again
    private final float threshold;
    private float startY;
    private float startX;

    private float lastTouchX;
    private float lastTouchY;

    private boolean gestureStarted;

    private OverScrollInterceptHelper(final Builder builder)
    {
        // mandatory
        view = builder.view;
        // optional
        parentType = builder.parentType;
        direction = builder.direction;
        threshold = builder.threshold;
    }

    /**
     * Walks up from view's parent and acts only on the first ancestor assignable to parentType;
     * with no parentType or no matching ancestor, nothing is requested.
     */
    private void requestParentDisallowIntercept(final boolean disallowIntercept)
    {
        if (parentType == null)
        {
            return;
        }
        ViewParent parent = view.getParent();
        while (parent != null)
        {
            if (parentType.isAssignableFrom(parent.getClass()))
            {
                parent.requestDisallowInterceptTouchEvent(disallowIntercept);
                return;
            }
            parent = parent.getParent();
        }
    }

    public void onTouchEvent(final MotionEvent event)
    {
        // make sure intercept by parent can be ignored even when there is no scroll event
        requestParentDisallowIntercept(true);

        // Kept so onScrolled can take its start point, and isBeyondSlop its current point, from
        // the latest event.
        lastTouchX = event.getX();
        lastTouchY = event.getY();

        // A new DOWN clears gestureStarted, so the next scroll starts a fresh distance
        // measurement.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            gestureStarted = false;
        }
    }

    /**
     * Lets the parent intercept again once the scroll goes in the configured direction beyond the threshold.
     */
    public void onScrolled(final int dx,
                           final int dy,
                           final int scrollX,
                           final int scrollY,
                           final int scrollRangeX,
                           final int scrollRangeY,
                           final int maxOverScrollX,
                           final int maxOverScrollY,
                           final boolean isTouchEvent)
    {
        // With no direction, the parent is never allowed back in and the child keeps the whole
        // gesture.
        if (direction == null)
        {
            return;
        }

        // The start is the touch position at the first scroll of the gesture, not at DOWN, so any
        // movement before scrolling began does not count.
        if (!gestureStarted)
        {
            gestureStarted = true;
            startX = lastTouchX;
            startY = lastTouchY;
        }

        switch (direction)
        {
            // LEFT reacts only to positive dx, and RIGHT only to negative dx.
            case LEFT:
                if (dx > 0 && isBeyondSlop())
                {
                    // check touch slop before requesting re-dispatch
                    requestParentDisallowIntercept(false);
                }
                break;
            case RIGHT:
                if (dx < 0 && isBeyondSlop())
                {
                    requestParentDisallowIntercept(false);
                }
                break;
            case HORIZONTAL:
                // Horizontal movement must dominate: dx 12 with dy 5 passes, while dx 3 with dy -7
                // does not.
                if (Math.abs(dx) > Math.abs(dy) && isBeyondSlop())
                {
                    requestParentDisallowIntercept(false);
                }
                break;
        }
    }

    private boolean isBeyondSlop()
    {
        // d(A, B) = sqrt((xa - xb)^2 + (ya - yb)^2)
        final float dx = Math.abs(lastTouchX - startX);
        // Example: with threshold 10 and the finger 6 across and 8 down from the start, 36 + 64 =
        // 100 >= 100, so true; with the default threshold of 0 it is always true.
        final float dy = Math.abs(lastTouchY - startY);
        // sqrt(a) >= b, a >= b^2
        return dx * dx + dy * dy >= threshold * threshold;
    }

    public enum To
    {
        LEFT,
        RIGHT,
        HORIZONTAL,
    }

    /**
     * Only the view is required; parentType and direction default to null and threshold to 0.
     */
    public static final class Builder
    {
        @NonNull
        private final View view;

        @Nullable
        private Class<? extends View> parentType;
        @Nullable
        private To direction;
        private float threshold;

        public Builder(@NonNull final View view)
        {
            this.view = view;
        }

        public Builder setParentType(@Nullable final Class<? extends View> type)
        {
            parentType = type;
            return this;
        }

        public Builder setDirection(@Nullable final To direction)
        {
            this.direction = direction;
            return this;
        }

        public Builder setThreshold(float threshold)
        {
            this.threshold = threshold;
            return this;
        }

        public OverScrollInterceptHelper build()
        {
            return new OverScrollInterceptHelper(this);
        }
    }
}
