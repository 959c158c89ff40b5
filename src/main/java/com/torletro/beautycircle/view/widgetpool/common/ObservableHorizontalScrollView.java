/*
 * Extends HorizontalScrollView to report scroll states (idle, touch scroll, fling) and scroll
 * positions to one OnScrollListener, and to act as a nested scrolling child through
 * NestedScrollingChildHelper. onScrollChanged raises the touch-scroll state on the first movement.
 * computeScroll reads the platform's private OverScroller, reached by reflection, to tell a
 * running scroll from a finished one and report fling or idle. While a finger is down, ancestors
 * are asked not to intercept, and a vertical drag past the touch slop is not intercepted here.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.pf.common.utility.Log;

import java.lang.reflect.Field;

public class ObservableHorizontalScrollView extends HorizontalScrollView implements NestedScrollingChild {
    /**
     * The states passed to onScrollStateChanged; scrollState holds the last one reported.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    private static final int SCROLL_STATE_FLING = 2;

    private OnScrollListener scrollListener = null;
    /**
     * True from the first reported movement until computeScroll reports idle, so touch scroll is
     * reported once per scroll.
     */
    private boolean scrolling = false;
    private boolean scrollDisabled = false;
    private int scrollState = SCROLL_STATE_IDLE;

    private OverScroller scroller = null;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // nestedHelper is already set here, because field initializers run before the constructor
        // body.
        setNestedScrollingEnabled(true);
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        findScroller();
    }

    /**
     * Reads HorizontalScrollView's private mScroller field. If that fails, scroller stays null and
     * computeScroll reports neither fling nor idle.
     */
    private void findScroller() {
        try {
            Field f = HorizontalScrollView.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            scroller = (OverScroller) f.get(this);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Asks ancestors not to intercept for the length of the touch. Up and cancel
                // release the request and end any nested scroll.
                requestParentsDisallowIntercept(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                requestParentsDisallowIntercept(false);
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Y of the active pointer at ACTION_DOWN. It is not updated on move, so yDiff measures total
     * vertical travel since the touch began.
     */
    private int lastTouchY;
    private int touchSlop;
    /**
     * -1 means no active pointer; ACTION_DOWN sets it from the first pointer.
     */
    private int activePointerId = -1;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                break;
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId == -1) {
                    break;
                }
                final int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    Log.e("Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                    break;
                }
                final int y = (int) event.getY(pointerIndex);
                final int yDiff = Math.abs(y - lastTouchY);
                // A vertical drag beyond the slop returns false without consulting the base class,
                // unless a vertical nested scroll is in progress below this view. Example: with a
                // slop of 24 px, 30 px of travel returns false, while 20 px falls through to the
                // base class.
                if (yDiff > touchSlop && (ViewGroupCompat.getNestedScrollAxes(this) & ViewCompat.SCROLL_AXIS_VERTICAL) == 0) {
                    return false;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            if (!scrolling) {
                scrolling = true;
                Log.d("SCROLL_STATE_TOUCH_SCROLL");
                scrollState = SCROLL_STATE_TOUCH_SCROLL;
                scrollListener.onScrollStateChanged(this, SCROLL_STATE_TOUCH_SCROLL);
            }
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll() {
        // Called while drawing. A finished scroller after any non-idle state reports idle and
        // rearms onScrollChanged; a running one reports fling once, and that covers smoothScrollTo
        // as well as real flings.
        super.computeScroll();

        if (scrollDisabled) return;
        if (scroller == null) {
            Log.d("mScroller in null");
            return;
        }
        // computeScrollOffset returns false once the scroller has finished.
        boolean scrollFinished = !scroller.computeScrollOffset();
        if (scrollFinished) {
            if (scrollState != SCROLL_STATE_IDLE) {
                Log.d("SCROLL_STATE_IDLE");
                scrolling = false;
                scrollState = SCROLL_STATE_IDLE;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(this, SCROLL_STATE_IDLE);
                }
            }
        } else if (scrollState != SCROLL_STATE_FLING) {
            Log.d("SCROLL_STATE_FLING");
            scrollState = SCROLL_STATE_FLING;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, scrollState);
            }
        }
    }

    /**
     * Sends the request to the direct parent, then walks up the ancestors and sends it again to
     * the parent of each SwipeRefreshLayout found, so layers above such a layout receive it
     * directly.
     */
    private void requestParentsDisallowIntercept(boolean disallowIntercept) {
        ViewParent p = getParent();
        if (p != null) {
            p.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
        while (p != null) {
            if (p instanceof SwipeRefreshLayout) {
                p = p.getParent();
                if (p != null) {
                    p.requestDisallowInterceptTouchEvent(disallowIntercept);
                }
            } else {
                p = p.getParent();
            }
        }
    }

    /**
     * Only one listener is kept: a new call replaces it, and null stops reporting.
     */
    public void setOnScrollChangeListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Every NestedScrollingChild method below delegates to this helper. Nested scrolling is
     * enabled in the constructor, and stopNestedScroll is called on up and cancel.
     */
    private final NestedScrollingChildHelper nestedHelper = new NestedScrollingChildHelper(this);

    public interface OnScrollListener {
        void onScrollStateChanged(ObservableHorizontalScrollView recyclerView, int newState);

        /**
         * dx and dy carry the new absolute scroll position and oldX and oldY the previous one, not
         * deltas.
         */
        void onScrolled(ObservableHorizontalScrollView recyclerView, int dx, int dy, int oldX, int oldY);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
