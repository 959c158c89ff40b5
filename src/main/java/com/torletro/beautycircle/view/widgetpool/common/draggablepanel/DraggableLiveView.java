/*
 * Adds a visibility state machine to DraggableView using flags. maximize and minimize each start a
 * transition and mark a pending show or hide. onAnimationEnd, called from outside, then settles
 * that state and notifies the listener. Touches are intercepted and handled only while the view is
 * visible and the point lies inside the dragged view. Interception also stops during an animation.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.animation.ViewScaleAnimator;

public class DraggableLiveView extends DraggableView {

    private boolean horizontalAlphaEffectEnabled;
    private boolean visible;
    private boolean animating;
    private boolean showPending;
    private boolean hidePending;
    private boolean transitionPending;

    private boolean scalingAnimationEnabled = true;
    private GestureDetector gestureDetector;

    public DraggableLiveView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DraggableLiveView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (animating) {
            return false;
        }

        // All three conditions must hold, so nothing is intercepted while the view is hidden or
        // the touch starts outside the dragged view.
        return super.onInterceptTouchEvent(ev) && visible &&
                isPointInView(draggedView, (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once the finger leaves the dragged view or the view is hidden, the drag is cancelled and
        // false is returned, so the event is not consumed.
        boolean isMoving = isPointInView(draggedView, (int) ev.getX(), (int) ev.getY()) && visible;
        if (isMoving) {
            dragHelper.processTouchEvent(ev);

            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(ev);
            }
        } else {
            cancelDrag();
        }

        return isMoving;
    }

    @Override
    protected void createDragHelper() {
        // 1f is ViewDragHelper's normal touch-slop sensitivity.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback(this, draggedView, this));
    }

    /**
     * Maximizes the view if it is neither visible nor animating.
     */
    @Override
    public void maximize() {
        // visible stays false until onAnimationEnd applies showPending, so isMaximized reports
        // false for the whole show animation.
        if (!visible && !animating) {
            setAlpha(0);
            super.maximize();
            animating = true;
            transitionPending = true;
            showPending = true;
        }
    }

    /**
     * Minimizes the view if it is visible and not animating.
     */
    @Override
    public void minimize() {
        // Both checks rule out a second transition while one runs, so at most one of showPending
        // and hidePending is set at a time.
        if (visible && !animating) {
            // Alpha is cut to 0 only when the scaling animation is off, so the hide is instant
            // rather than shrinking visibly.
            if (!scalingAnimationEnabled) {
                setAlpha(0);
            }
            super.minimize();
            animating = true;
            transitionPending = true;
            hidePending = true;
            // Cleared at once, unlike the show path, so isMaximized turns false when the hide
            // begins.
            visible = false;
        }
    }

    @Override
    public boolean isMaximized() {
        return visible;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isTransitioning() {
        // True from the start of a transition until onAnimationEnd, or after setTransitionPending,
        // even if no animation is running.
        return transitionPending || animating;
    }

    /**
     * Forces this view into a "transitionPending" state.
     */
    public void setTransitionPending() {
        transitionPending = true;
    }

    /**
     * Called when an animation has finished; applies the pending show or hide state.
     */
    public void onAnimationEnd() {
        // The flags are cleared before the listener runs, so a maximize or minimize made from the
        // callback is accepted.
        animating = false;
        transitionPending = false;

        if (showPending) {
            showPending = false;
            visible = true;
        }
        if (hidePending) {
            hidePending = false;
            hideView();
        }

        if (animationCompleteListener != null) {
            animationCompleteListener.onAnimationComplete();
        }
    }

    @Override
    public void onDragProgress() {
        if (horizontalAlphaEffectEnabled) {
            // The value is the fraction of the width by which the view's left edge is offset, with
            // 0.1 as the lower bound. For example, left 540 and width 1080 give 0.5, and left 0
            // gives 0.1.
            float sign = Math.max(0.1f, (float) Math.abs(draggedView.getLeft()) / getWidth());
            ViewScaleAnimator.applyScale(draggedView, sign);
        }
    }

    @Override
    public void setHorizontalAlphaEffectEnabled(boolean on) {
        horizontalAlphaEffectEnabled = on;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public float getXScaleRatio() {
        // Example: a topViewWidth of 200 gives 1 - 0.005 = 0.995; a width of 0 gives negative
        // infinity through float division.
        return 1.0f - 1.0f / topViewWidth;
    }

    public float getYScaleRatio() {
        return 1.0f - 1.0f / topViewHeight;
    }

    public void setScalingAnimationEnable(boolean isEnable) {
        scalingAnimationEnabled = isEnable;
    }

    public View getDraggedView() {
        return draggedView;
    }

    public void snapToCorner() {
        int p = getPaddingTop();
        // The target is the bottom-right corner. For example, width 1080 and view width 360 give x
        // = 720, and y is the top padding plus the height minus the view height. The double
        // products are truncated to int.
        if (dragHelper.smoothSlideViewTo(draggedView,
                (int) (1.0 * (getWidth() - dragMetrics.getViewWidth())),
                (int) (p + 1.0 * (getHeight() - dragMetrics.getViewHeight())))) {
            // smoothSlideViewTo returns true while motion remains, so a frame is scheduled to keep
            // the slide going.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void slideOffscreen() {
        if (dragHelper.smoothSlideViewTo(draggedView,
                getWidth() - dragMetrics.getViewWidth(), -dragMetrics.getHiddenOffset())) {
            ViewCompat.postInvalidateOnAnimation(this);
            // onSlideSettled runs right after the slide is started, not when it finishes.
            onSlideSettled();
        }
    }

    private AnimationCompleteListener animationCompleteListener;

    public interface AnimationCompleteListener {
        void onAnimationComplete();
    }

    public void setAnimationCompleteListener(AnimationCompleteListener animationCompleteListener) {
        this.animationCompleteListener = animationCompleteListener;
    }
}
