/*
 * A ScrollView that forwards every change of scroll offset to one optional listener and derives a
 * simple scroll state from raw touch events. A move event sets the touch-scroll state and an up or
 * cancel event sets idle, and the listener hears only actual changes of state. The state follows
 * the finger alone, so a fling that goes on after the finger lifts reports idle while offsets keep
 * changing.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener of its scrolling: the scroll offsets, and whether a finger
 * drags it (1) or it is idle (0), as AbsListView's scroll states.
 */
public class ObservableScrollView extends ScrollView {
    public interface OnScrollChangeListener {
        void onScrollStateChanged(ObservableScrollView view, int scrollState);

        void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    private OnScrollChangeListener listener;
    private int scrollState = SCROLL_STATE_IDLE;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The super call runs first, so the view's own scroll handling is done before the listener
        // sees the new offsets.
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                break;
            default:
                break;
        }
        // Every event still goes to ScrollView, so tracking the state does not change how the view
        // scrolls.
        return super.onTouchEvent(event);
    }

    private void setScrollState(int state) {
        // Repeated move events keep the same state, so the listener is told once per drag rather
        // than once per event.
        if (state != scrollState) {
            scrollState = state;
            if (listener != null) {
                listener.onScrollStateChanged(this, state);
            }
        }
    }
}
