package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view whose top part (the top fragment) can be dragged around: maximized it fills the view,
 * minimized it is a small window (scaled by the scale factors) in the bottom right corner, kept
 * off the edges by the margins. Subclasses react to the drag (onDragProgress) and to its end
 * (onSlideSettled).
 */
public class DraggableView extends FrameLayout {

    /** Hears that the top view was maximized or minimized. */
    public interface DraggableListener {
        void onMaximized();

        void onMinimized();
    }

    /** The top view's size and where it rests when minimized. */
    public class DragMetrics {
        public int getViewWidth() {
            return draggedView.getWidth();
        }

        public int getViewHeight() {
            return draggedView.getHeight();
        }

        /** How far above the view the top view goes when it is slid away. */
        public int getHiddenOffset() {
            return draggedView.getHeight();
        }
    }

    /** Lets the top view be dragged and tells the owner how the drag goes. */
    public static class DragCallback extends ViewDragHelper.Callback {
        private final View parent;
        private final View dragged;
        private final DraggableView owner;

        public DragCallback(View parent, View dragged, DraggableView owner) {
            this.parent = parent;
            this.dragged = dragged;
            this.owner = owner;
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == dragged && owner.touchEnabled;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(-child.getWidth(), Math.min(left, parent.getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(-child.getHeight(), Math.min(top, parent.getHeight() - child.getHeight()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            owner.onDragProgress();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            owner.onSlideSettled();
        }
    }

    protected View draggedView;
    protected ViewDragHelper dragHelper;
    protected final DragMetrics dragMetrics = new DragMetrics();
    protected int topViewWidth;
    protected int topViewHeight;
    protected int topViewMarginRight;
    protected int topViewMarginBottom;
    protected int topViewOffset;
    protected float xTopViewScaleFactor = 2f;
    protected float yTopViewScaleFactor = 2f;
    protected FragmentManager fragmentManager;
    protected Fragment topFragment;
    protected DraggableListener draggableListener;
    protected boolean clickToMaximizeEnabled;
    protected boolean clickToMinimizeEnabled;
    protected boolean touchEnabled = true;
    protected boolean topViewResize;
    private boolean maximized = true;

    public DraggableView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DraggableView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        FrameLayout top = new FrameLayout(context);
        top.setId(ViewCompat.generateViewId());
        draggedView = top;
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        createDragHelper();
    }

    protected void createDragHelper() {
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback(this, draggedView, this));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchEnabled && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected boolean isPointInView(View view, int x, int y) {
        return view != null && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    protected void cancelDrag() {
        dragHelper.cancel();
    }

    /** Fills the view with the top view. */
    public void maximize() {
        setVisibility(VISIBLE);
        draggedView.setScaleX(1f);
        draggedView.setScaleY(1f);
        if (dragHelper.smoothSlideViewTo(draggedView, 0, topViewOffset)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        maximized = true;
        if (draggableListener != null) {
            draggableListener.onMaximized();
        }
    }

    /** Makes the top view a small window in the bottom right corner. */
    public void minimize() {
        draggedView.setPivotX(draggedView.getWidth());
        draggedView.setPivotY(draggedView.getHeight());
        draggedView.setScaleX(1f / xTopViewScaleFactor);
        draggedView.setScaleY(1f / yTopViewScaleFactor);
        if (dragHelper.smoothSlideViewTo(draggedView, -topViewMarginRight,
                getHeight() - draggedView.getHeight() - topViewMarginBottom)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        maximized = false;
        if (draggableListener != null) {
            draggableListener.onMinimized();
        }
    }

    public boolean isMaximized() {
        return maximized;
    }

    protected void hideView() {
        setVisibility(GONE);
    }

    /** The top view moved under the finger. */
    public void onDragProgress() {
    }

    /** The finger let go of the top view. */
    protected void onSlideSettled() {
    }

    public boolean isSwipeInProgress() {
        return dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE;
    }

    public boolean isSwipeLocked() {
        return !touchEnabled;
    }

    public void setHorizontalAlphaEffectEnabled(boolean enabled) {
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Shows the fragment in the top view (once the fragment manager is known), at once: the host
     * then hands the fragment its room, which the fragment's creation would otherwise reset from
     * its arguments.
     */
    public void setTopFragment(Fragment topFragment) {
        this.topFragment = topFragment;
        if (fragmentManager != null && topFragment != null) {
            fragmentManager.beginTransaction().replace(draggedView.getId(), topFragment).commitNowAllowingStateLoss();
        }
    }

    public void setTopViewHeight(int topViewHeight) {
        this.topViewHeight = topViewHeight;
        if (topViewHeight > 0) {
            draggedView.getLayoutParams().height = topViewHeight;
            draggedView.requestLayout();
        }
    }

    public void setTopViewWidth(int topViewWidth) {
        this.topViewWidth = topViewWidth;
        if (topViewWidth > 0) {
            draggedView.getLayoutParams().width = topViewWidth;
            draggedView.requestLayout();
        }
    }

    public void setXTopViewScaleFactor(float factor) {
        xTopViewScaleFactor = factor;
    }

    public void setYTopViewScaleFactor(float factor) {
        yTopViewScaleFactor = factor;
    }

    public void setTopViewMarginRight(int margin) {
        topViewMarginRight = margin;
    }

    public void setTopViewMarginBottom(int margin) {
        topViewMarginBottom = margin;
    }

    public void setTopViewOffset(int offset) {
        topViewOffset = offset;
    }

    public void setDraggableListener(DraggableListener listener) {
        draggableListener = listener;
    }

    public void setClickToMaximizeEnabled(boolean enabled) {
        clickToMaximizeEnabled = enabled;
    }

    public void setClickToMinimizeEnabled(boolean enabled) {
        clickToMinimizeEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The top view takes its fragment's size (true) or the set height (false). */
    public void setTopViewResize(boolean resize) {
        topViewResize = resize;
        draggedView.getLayoutParams().height = resize || topViewHeight <= 0 ? LayoutParams.WRAP_CONTENT : topViewHeight;
        draggedView.requestLayout();
    }
}
