package utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.pf.common.utility.Log;

/**
 * Snap to the first item that touch the start bound.
 * But prevent snapping to bound if it is the last item.<br/>
 * <br/>
 * |item1                |item3 <br/>
 * |________________________|bound <br/> <br/>
 * |item1 |item2 |item3||bound <br/><br/>
 * 
 */
public class AlignStartLinearSnapHelper extends LinearSnapHelper
{
    @Nullable
    private OrientationHelper horizontalHelper;

    @Nullable
    private OrientationHelper verticalHelper;

    @Override
    @NonNull
    public int[] calculateDistanceToFinalSnap(@NonNull final RecyclerView.LayoutManager layoutManager, @NonNull final View targetView)
    {
        // out[0] is set only when f() is true and out[1] only when g() is true. An entry that is
        // not set stays 0, so there is no movement on that axis.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally())
        {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically())
        {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    /**
     * Distance from the view's start edge to the start padding.
     */
    private static int distanceToStart(final @NonNull View targetView,
                                       @NonNull OrientationHelper helper)
    {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    @Nullable
    @Override
    public View findSnapView(final RecyclerView.LayoutManager layoutManager)
    {
        // f() is checked before g(), so when both hold, only the horizontal helper is used. The
        // result is null when neither holds.
        if (layoutManager.canScrollHorizontally())
        {
            return findSnapView(layoutManager, getHorizontalHelper(layoutManager));
        }
        else if (layoutManager.canScrollVertically())
        {
            return findSnapView(layoutManager, getVerticalHelper(layoutManager));
        }
        return null;
    }

    private View findSnapView(final RecyclerView.LayoutManager layoutManager,
                              @NonNull final OrientationHelper helper)
    {
        if (layoutManager instanceof LinearLayoutManager)
        {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int firstChild = linearLayoutManager.findFirstVisibleItemPosition();
            int lastChild = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            // With no position there is no view to snap to.
            if (firstChild == RecyclerView.NO_POSITION)
            {
                return null;
            }
            View firstVisiblePositionView = layoutManager.findViewByPosition(firstChild);
            // A single child is returned directly. This also keeps firstChild + 1 below from being
            // reached.
            if (firstChild == lastChild)
            {
                return firstVisiblePositionView;
            }
            // When lastChild equals J() - 1 and its b() value is within getEnd(), the last view takes
            // priority over the start rule. This is the class note's case of not snapping the last
            // item to the bound.
            if (lastChild == layoutManager.getItemCount() - 1)
            {
                View lastVisiblePositionView = layoutManager.findViewByPosition(lastChild);
                if (helper.getDecoratedEnd(lastVisiblePositionView) <= helper.getEnd())
                {
                    return lastVisiblePositionView;
                }
            }
            // The first view is kept only while b() is positive and at least half of e(). For
            // example, with e() = 200, b() = 120 keeps it and b() = 80 moves to firstChild + 1.
            if (helper.getDecoratedEnd(firstVisiblePositionView) >= helper.getDecoratedMeasurement(firstVisiblePositionView) / 2
                    && helper.getDecoratedEnd(firstVisiblePositionView) > 0)
            {
                return firstVisiblePositionView;
            }
            else
            {
                // Use the "not touch first",
                // because scrolling should more than 50% of view
                return layoutManager.findViewByPosition(firstChild + 1);
            }
        }
        else
        {
            Log.d(AlignStartLinearSnapHelper.class.getSimpleName(), "layoutManager is not LinearLayoutManager");
            return super.findSnapView(layoutManager);
        }
    }

    @NonNull
    private OrientationHelper getHorizontalHelper(
            @NonNull RecyclerView.LayoutManager layoutManager)
    {
        // Built from the first layoutManager passed and cached after that. A later, different
        // layout manager still gets this same instance.
        if (horizontalHelper == null)
        {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    @NonNull
    private OrientationHelper getVerticalHelper(
            @NonNull RecyclerView.LayoutManager layoutManager)
    {
        if (verticalHelper == null)
        {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }
}
