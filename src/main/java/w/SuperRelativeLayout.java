/*
 * Adds two hooks to the rounded layout without changing its clipping: one decides touch
 * interception and one observes pressed changes. Each hook holds at most one listener, which its
 * setter replaces.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RoundedRelativeLayout with listeners for touch interception and pressed state changes.
 */
public class SuperRelativeLayout extends RoundedRelativeLayout {
    private OnPressStateChangeListener pressStateListener;
    private OnInterceptTouchEventListener interceptListener;

    public interface OnPressStateChangeListener {
        void onPressStateChanged(SuperRelativeLayout layout, boolean pressed);
    }

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(SuperRelativeLayout layout, MotionEvent ev);
    }

    public SuperRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When set, the listener fully replaces the default decision; returning true takes the
        // gesture away from the children.
        return interceptListener == null ? super.onInterceptTouchEvent(ev) : interceptListener.onInterceptTouchEvent(this, ev);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        interceptListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Notified on every call, even when the pressed value does not change.
        if (pressStateListener != null) {
            pressStateListener.onPressStateChanged(this, pressed);
        }
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        pressStateListener = listener;
    }
}
