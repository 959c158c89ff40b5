package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over a screen that stops touches from reaching what lies below. Each touch goes to
 * the listener, with whether it falls inside one of the views that were named to it (the pass
 * through, target, excluded or inside views: one list under those names). What the listener
 * consumes stops here; what it leaves goes on to the views below.
 */
public class BarrierView extends View
{
    public interface BarrierTouchListener
    {
        /**
         * @param inside whether the touch falls inside one of the named views
         * @return true to consume the touch
         */
        boolean onBarrierTouch(View barrier, MotionEvent event, boolean inside);
    }

    public interface OnBarrierTouchListener extends BarrierTouchListener {}

    public interface Listener extends BarrierTouchListener {}

    private final List<View> views = new ArrayList<>();
    private BarrierTouchListener listener;

    public BarrierView(Context context)
    {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BarrierView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBarrierTouchListener(BarrierTouchListener listener)
    {
        this.listener = listener;
    }

    public void setPassThroughViews(Iterable<View> views)
    {
        this.views.clear();
        for (View view : views) {
            this.views.add(view);
        }
    }

    public void setTargetViews(Iterable<View> views)
    {
        setPassThroughViews(views);
    }

    public void setTargetView(View view)
    {
        views.clear();
        views.add(view);
    }

    public void setInsideView(View view)
    {
        setTargetView(view);
    }

    public void addPassThroughView(View view)
    {
        views.add(view);
    }

    public void addExcludedView(View view)
    {
        views.add(view);
    }

    public void clearPassThroughViews()
    {
        views.clear();
    }

    public void clearExcludedViews()
    {
        views.clear();
    }

    /** Forgets the views and the listener. */
    public void reset()
    {
        views.clear();
        listener = null;
    }

    /** Whether the screen point (rawX, rawY) falls inside one of the named views. */
    public boolean isInside(float rawX, float rawY)
    {
        Rect rect = new Rect();
        int[] location = new int[2];
        for (View view : views) {
            if (view == null || !view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(location);
            rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains((int) rawX, (int) rawY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (listener == null) {
            return true;
        }
        return listener.onBarrierTouch(this, event, isInside(event.getRawX(), event.getRawY()));
    }
}
