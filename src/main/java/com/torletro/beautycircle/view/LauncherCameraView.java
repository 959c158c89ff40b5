/*
 * Routes touches on this layout to one of two views. A touch landing inside a reference view goes
 * to the live panel, and any other touch goes to a fallback view. setViews must supply all three
 * views first, and until then touches are not consumed. setTouchReferenceView replaces only the
 * reference view.
 */
package com.torletro.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;

public class LauncherCameraView extends RelativeLayout {
    private View hitTestView;
    private DraggableLivePanel livePanel;
    private View fallbackView;

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViews(View hitTestView, DraggableLivePanel livePanel, View fallbackView) {
        this.hitTestView = hitTestView;
        this.livePanel = livePanel;
        this.fallbackView = fallbackView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Asks ancestors not to intercept, so the rest of the gesture keeps arriving here.
        requestDisallowInterceptTouchEvent(true);
        if (hitTestView != null && livePanel != null && fallbackView != null) {
            if (isTouchInside(hitTestView, (int) event.getX(), (int) event.getY())) {
                livePanel.dispatchTouchEvent(event);
            } else {
                fallbackView.dispatchTouchEvent(event);
            }
            return true;
        } else {
            // Returning false leaves the event unconsumed, so the parent can handle it instead.
            return false;
        }
    }

    private boolean isTouchInside(View view, int x, int y) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        int[]parentLoc = new int[2];
        this.getLocationOnScreen(parentLoc);

        // Event coordinates are relative to this view, so adding its screen offset puts them in
        // the same space as loc. For example, this view at (0, 100) and a touch at (50, 20) give
        // (50, 120).
        int translatedX = parentLoc[0] + x;
        int translatedY = parentLoc[1] + y;

        // The left and top edges count as inside, the right and bottom edges do not. For a
        // 200-pixel-wide view at x 0, x 199 is inside and x 200 is outside.
        return translatedX >= loc[0] && translatedX < loc[0] + view.getWidth() &&
                translatedY >= loc[1] && translatedY < loc[1] + view.getHeight();
    }

    public void setTouchReferenceView(View view) {
        this.hitTestView = view;
    }
}
