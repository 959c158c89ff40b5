/*
 * A ScrollView that forwards size and scroll changes to one optional listener each, and offers two
 * checks of whether a child view is visible. Each forwarded callback runs after the superclass has
 * handled the change, so the listener sees the updated state. Setting a listener replaces the
 * previous one, and passing null stops notifications.
 */
package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

public class ScrollView extends android.widget.ScrollView {
    private OnSizeChangedListener sizeChangedListener;
    private OnScrollChangedListener scrollChangedListener;

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView view, int x, int y, int oldx, int oldy);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(ScrollView view, int w, int h, int oldw, int oldh);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollViewListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    public boolean isViewVisible(View view) {
        Rect scrollBounds = new Rect();
        getHitRect(scrollBounds);
        // Returns true when at least part of the view is visible, as reported by
        // getLocalVisibleRect.
        return view.getLocalVisibleRect(scrollBounds);
    }

    /**
     * Whether the bottom edge of the view lies within the currently visible scroll area.
     */
    public boolean isViewOnScreen(View view) {
        // A zero-height view is reported as off screen even if its position lies inside the
        // visible area.
        if (view.getHeight() == 0) {
            return false;
        }
        // This is the bottom edge in the parent's coordinates; getY includes translationY, so
        // animated offsets count.
        int y = Math.round(view.getY() + view.getHeight());
        ViewParent parent = view.getParent();
        // Adds each ancestor's top offset until this scroll view is reached, which gives the
        // bottom edge in the scroll content's coordinates.
        while (parent instanceof View && parent != this) {
            View parentView = (View) parent;
            y += parentView.getY();
            parent = parentView.getParent();
        }

        Rect visibleBounds = new Rect();
        // The drawing rect is shifted by the scroll offset, so it spans the visible part of the
        // content. For example, scrolled to 200 with a height of 800 it covers 200 to 1000, so a
        // child bottom at 600 is on screen and one at 1100 is not.
        getDrawingRect(visibleBounds);

        return (visibleBounds.top <= y && visibleBounds.bottom >= y);
    }
}
