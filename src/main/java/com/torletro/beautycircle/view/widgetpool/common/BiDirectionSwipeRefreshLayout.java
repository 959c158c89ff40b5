package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A SwipeRefreshLayout that also takes a pull up at the end of its list: pulling down at the top
 * refreshes, pulling up once the list can scroll no further asks for the next page.
 */
public class BiDirectionSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface LoadNextListener {
        void onLoadNext();
    }

    private final int touchSlop;
    private LoadNextListener loadNextListener;
    private View target;
    private float downY;
    private boolean loadNextAsked;

    public BiDirectionSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BiDirectionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLoadNextListener(LoadNextListener listener) {
        loadNextListener = listener;
    }

    /** The scrolling view whose end the pull up is measured at (by default the first child). */
    public void setTarget(View target) {
        this.target = target;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                loadNextAsked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View list = target != null ? target : (getChildCount() > 0 ? getChildAt(0) : null);
                boolean pulledUp = downY - event.getY() > touchSlop;
                if (!loadNextAsked && pulledUp && list != null && !list.canScrollVertically(1)
                        && loadNextListener != null && !isRefreshing()) {
                    loadNextAsked = true;
                    loadNextListener.onLoadNext();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
