/*
 * Lays out one child per adapter item, left to right at their measured widths. It scrolls them by
 * moving its own scrollX, which is kept between 0 and the content width minus the view width.
 * rebuild recreates every child from the adapter whenever the adapter is set or its data changes,
 * with no view recycling. Touches go to a GestureDetector, which drags, flings through the
 * OverScroller (stepped in computeScroll) and turns a tap into setItemChecked plus
 * performItemClick. Checked state lives in the checked array keyed by position, and refreshChecked
 * pushes it into each child's activated and Checkable state.
 */
package w;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A row of an adapter's items that scrolls sideways, with the list choice modes
 * (AbsListView.CHOICE_MODE_NONE, _SINGLE, _MULTIPLE): a tap clicks and checks an item.
 */
public class HorizontalGridView extends AdapterView<ListAdapter>
{
    private ListAdapter adapter;
    private int choiceMode = AbsListView.CHOICE_MODE_NONE;
    /**
     * Keys are item positions. Only true values are stored, because unchecking deletes the key.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();
    /**
     * Set by setSelection and smoothSelect and reset to -1 by setAdapter; -1 means nothing is
     * selected.
     */
    private int selectedPosition = -1;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final int touchSlop;
    /**
     * The x of the down event, used to measure horizontal travel against touchSlop.
     */
    private float downX;
    /**
     * True once this gesture has moved past touchSlop; from then on onInterceptTouchEvent takes
     * the gesture from the children.
     */
    private boolean dragging;

    /**
     * Any data change or invalidation rebuilds all children; checked positions are kept, so they
     * now refer to positions in the new data.
     */
    private final DataSetObserver observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            rebuild();
        }

        @Override
        public void onInvalidated()
        {
            rebuild();
        }
    };

    public HorizontalGridView(Context context)
    {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Stops a running fling so a touch catches the row where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // dx is the distance since the previous scroll event, positive when the finger
                // moves left, so adding it moves the content with the finger; clamp keeps the
                // result in 0..maxScroll.
                scrollTo(clamp(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
            {
                // Velocity is negated because a fling to the right (positive vx) must lower
                // scrollX; the fling is bounded to 0..maxScroll, and computeScroll then steps it
                // each frame.
                scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // The tap x is converted to content coordinates by adding scrollX, because
                // children keep their unscrolled layout positions.
                int position = positionAt((int) e.getX() + getScrollX());
                if (position >= 0) {
                    View child = getChildAt(position);
                    // In multiple mode a tap toggles the item; in single mode it always checks it
                    // and clears the others; in none mode setItemChecked ignores it.
                    setItemChecked(position, choiceMode != AbsListView.CHOICE_MODE_MULTIPLE || !checked.get(position));
                    performItemClick(child, position, adapter.getItemId(position));
                }
                // A tap outside every item returns false, leaving the event unconsumed.
                return position >= 0;
            }
        });
    }

    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Unregisters from the old adapter first so its data changes no longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Checks and selection are reset because old positions mean nothing in the new adapter;
        // scrollTo(0, 0) then starts the new content at its left edge.
        checked.clear();
        selectedPosition = -1;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        rebuild();
    }

    private void rebuild()
    {
        // All children are dropped and created again with no convertView, so each rebuild costs
        // one getView per item.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                // Children without layout params get WRAP_CONTENT width and MATCH_PARENT height; a
                // single requestLayout follows the loop.
                addViewInLayout(child, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
                // Reapplied here because new child views don't know the check state; checked.get
                // returns false for positions never checked.
                child.setActivated(checked.get(i));
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(checked.get(i));
                }
            }
        }
        requestLayout();
        invalidate();
    }

    public void setChoiceMode(int choiceMode)
    {
        this.choiceMode = choiceMode;
        // Switching modes drops every check, so single mode never starts with several items
        // checked.
        checked.clear();
        refreshChecked();
    }

    public int getCheckedItemPosition()
    {
        // Returns a position only in single mode with exactly one stored entry; any other mode, or
        // nothing checked, gives -1.
        return choiceMode == AbsListView.CHOICE_MODE_SINGLE && checked.size() == 1 && checked.valueAt(0) ? checked.keyAt(0) : -1;
    }

    public boolean isItemChecked(int position)
    {
        return checked.get(position);
    }

    /**
     * Checks or unchecks an item; in single choice mode checking one unchecks the others. In
     * CHOICE_MODE_NONE nothing is checked.
     */
    public void setItemChecked(int position, boolean value)
    {
        if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
            return;
        }
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            // In single mode every call clears all checks first, so unchecking position 3 while
            // position 5 is checked also unchecks 5.
            checked.clear();
        }
        if (value) {
            checked.put(position, true);
        } else {
            checked.delete(position);
        }
        refreshChecked();
    }

    private void refreshChecked()
    {
        // Child index equals item position because rebuild adds exactly one child per item, in
        // order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setActivated(checked.get(i));
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked.get(i));
            }
        }
    }

    @Override
    public void setSelection(int position)
    {
        // Jumps without animation, and only if the item isn't already fully visible.
        selectedPosition = position;
        scrollToItem(position);
    }

    public int getSelectedItemPosition()
    {
        return selectedPosition;
    }

    /** Selects the item and scrolls it into view, gliding when smooth. */
    public void smoothSelect(int position, boolean smooth)
    {
        selectedPosition = position;
        // smooth chooses between animating and jumping; center is false, so the row moves only as
        // far as needed to show the item.
        scrollBy(position, smooth, false);
    }

    /** Scrolls so that the item stands in the middle. */
    public void centerItem(int position, boolean smooth)
    {
        // Leaves selectedPosition unchanged.
        scrollBy(position, smooth, true);
    }

    public void scrollToItem(int position)
    {
        scrollBy(position, false, false);
    }

    public void requestFocusAt(int position)
    {
        if (position >= 0 && position < getChildCount()) {
            getChildAt(position).requestFocus();
        }
    }

    private void scrollBy(int position, boolean smooth, boolean center)
    {
        // Positions outside the current children are ignored, including every position before the
        // first rebuild.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        // Before the first layout the width is 0 and no target can be computed, so the same
        // request is posted to run again later.
        if (getWidth() == 0) {
            post(() -> scrollBy(position, smooth, center));
            return;
        }
        View child = getChildAt(position);
        int target;
        // Centering puts the child's middle at the view's middle; otherwise the scroll is the
        // least that shows the whole child.
        if (center) {
            // Example: a child spanning 300..500 in a 400-wide view gives 400 - 200 = 200, which
            // is clamped next.
            target = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
        } else if (child.getLeft() < getScrollX()) {
            // The child starts left of the visible area, so its left edge is aligned; this case
            // wins when a child wider than the view overhangs both sides.
            target = child.getLeft();
        } else if (child.getRight() > getScrollX() + getWidth()) {
            // The child ends past the right edge, so its right edge is aligned with the view's.
            target = child.getRight() - getWidth();
        } else {
            // The child is already fully visible, so nothing scrolls.
            return;
        }
        // Keeps centering near the ends inside the content; for example, centering the first item
        // scrolls only to 0.
        target = clamp(target);
        if (smooth) {
            // Uses the scroller's default duration; computeScroll applies each step.
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
            postInvalidateOnAnimation();
        } else {
            // Stops any running animation so computeScroll doesn't move the row away from the
            // jump.
            scroller.forceFinished(true);
            scrollTo(target, 0);
        }
    }

    private int positionAt(int x)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The right edge is exclusive, so a point on a shared border belongs to the right-hand
            // child; points in the padding or past the last child give -1.
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    private int contentWidth()
    {
        // The last child's right edge already includes the left padding, because layout starts
        // there; adding the right padding gives the full scrollable width.
        return getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
    }

    private int maxScroll()
    {
        // Zero when the content fits, which pins scrolling at 0.
        return Math.max(0, contentWidth() - getWidth());
    }

    private int clamp(int x)
    {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset()) {
            // startScroll has no bounds of its own, so every frame is clamped as well.
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // The down event is fed to the detector here because, once the gesture is
                // intercepted, onTouchEvent sees only the later events; without it the detector
                // would miss the start of a drag.
                gestures.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Stays true for the rest of the gesture once horizontal travel exceeds touchSlop;
                // vertical movement alone never intercepts.
                dragging = dragging || Math.abs(ev.getX() - downX) > touchSlop;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When the detector doesn't consume an event, for example a tap outside every item, the
        // default handling runs.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Children may be at most the padded height, or have no limit when the parent leaves the
        // height unspecified.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A positive pixel width is exact; anything else is unspecified, so each child takes
            // its own width and MATCH_PARENT behaves like wrapping.
            int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeightSpec;
            child.measure(widthSpec, heightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        // Unless the height is exact, the view takes its tallest child plus vertical padding,
        // without capping at an AT_MOST size.
        int measuredHeight = heightMode == MeasureSpec.EXACTLY ? height : tallest + getPaddingTop() + getPaddingBottom();
        // The width comes from the spec and minimum size, not from the content, which is why the
        // content can overflow and scroll.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are placed end to end with no gaps, starting at the left padding and aligned to
        // the top padding.
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
            x += w;
        }
        // Clamps again after layout because new child widths can shrink maxScroll below the
        // current scrollX.
        scrollTo(clamp(getScrollX()), 0);
    }
}
