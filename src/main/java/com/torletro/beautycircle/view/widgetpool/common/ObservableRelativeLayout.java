/*
 * A RelativeLayout that hands its intercept decision to an optional listener and reports every
 * setPressed call. Outside code can use this to take touches from children or to follow the
 * pressed state.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }
    private OnInterceptTouchEventListener mListener = null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mListener == null) {
            // Without a listener no touch is intercepted here, so children receive the whole
            // gesture.
            return false;
        }
        // A true result routes the rest of the gesture to this layout's onTouchEvent, and the
        // children get ACTION_CANCEL.
        return mListener.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        mListener = listener;
    }

    public interface OnPressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout v, boolean pressed);
    }
    private OnPressStateChangeListener pressStateChangeListener = null;

    @Override
    public void setPressed(boolean pressed) {
        // The listener hears every call, including repeats with an unchanged value, after the base
        // class has updated the state.
        super.setPressed(pressed);
        if (pressStateChangeListener != null) {
            pressStateChangeListener.onPressStateChanged(this, pressed);
        }
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        this.pressStateChangeListener = listener;
    }
}
