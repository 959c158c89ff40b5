/*
 * A RelativeLayout that lets outside code decide touch interception and observe press-state
 * changes through two optional listeners. Each setter replaces the previous listener, and passing
 * null removes it.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
    public interface OnInterceptTouchEventListener {
        public boolean intercept(MotionEvent event);
    }
    private OnInterceptTouchEventListener touchInterceptor = null;
    private OnPressStateChangeListener pressStateListener = null;
    public ObservableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * With no listener it never intercepts, so child views get every event. Otherwise the
     * listener's result decides: true takes the gesture away from the children for the rest of
     * that gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (touchInterceptor == null) {
            return false;
        } else {
            return touchInterceptor.intercept(event);
        }
    }
    
    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        touchInterceptor = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Runs after super, so the listener sees the new state already applied. It fires on every
        // call, even when the state is unchanged.
        if (pressStateListener != null)
            pressStateListener.onPressStateChanged(this, pressed);
    }
    
    public interface OnPressStateChangeListener {
        public void onPressStateChanged(ObservableRelativeLayout target, boolean pressed);
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener pressStateListener) {
        this.pressStateListener = pressStateListener;
    }
    
}
