/*
 * Touch-intercepting RelativeLayout: once setIntercepted(true) is called, it claims every touch
 * event before its children see it, until it is set back to false.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptableRelativeLayout extends RelativeLayout {

    private boolean intercepted;

    public InterceptableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning true routes the gesture to this layout's own onTouchEvent and sends the
        // children a cancel instead.
        if(intercepted) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setIntercepted(final boolean intercepted) {
        this.intercepted = intercepted;
    }
}
