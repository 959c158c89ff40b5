/*
 * Hosts a DraggableLiveView child inflated from a layout and forwards most state and commands to
 * it. inflateLiveView copies the panel's stored configuration into the child. Until it has run,
 * the forwarding methods do nothing, and the queries return false or null. When the child finishes
 * an animation, its listener calls the optional callback set on the panel. Touches reach the
 * panel's own drag handling only while the child is not maximized.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.R;

public class DraggableLivePanel extends DraggablePanel {

    private DraggableLiveView liveView;
    private AnimationCompleteCallback animationCompleteCallback;
    private int layoutId;
    protected boolean horizontalAlphaEffectEnabled;
    private GestureDetector gestureDetector;

    public DraggableLivePanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DraggableLivePanel(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Zero is treated as unset, and inflateLiveView then uses the default layout.
     */
    public void setLayoutId(int id) {
        layoutId = id;
    }

    @Override
    public void maximize() {
        if (liveView != null)
            liveView.maximize();
    }

    /**
     * The margins are applied first, so the maximize that follows uses them; the child ignores
     * maximize while already visible or animating.
     */
    public void setTopViewMargins(int right, int bottom) {
        if (liveView != null) {
            liveView.setTopViewMarginRight(right);
            liveView.setTopViewMarginBottom(bottom);
        }
        maximize();
    }

    @Override
    public void minimize() {
        if (liveView != null)
            liveView.minimize();
    }

    @Override
    public boolean isMaximized() {
        // Returns false before inflation, because there is no child yet.
        return liveView != null && liveView.isMaximized();
    }

    public boolean isTransitioning() {
        return liveView != null && liveView.isTransitioning();
    }

    /**
     * Inflates the live view from the layout resource, falling back to the default layout.
     */
    @Override
    public void inflateLiveView() {
        slideOffscreen();
        snapToCorner();

        // A nonzero layoutId must name a layout that contains a DraggableLiveView with id
        // draggable_live_view, or the cast or the following setter calls fail.
        inflate(getContext(), layoutId==0 ? R.layout.bc_draggable_live_panel : layoutId, this);

        liveView = (DraggableLiveView) findViewById(R.id.draggable_live_view);
        // Each setting stored on the panel is pushed into the fresh child here, so panel values
        // set earlier take effect only at this point.
        liveView.setTopViewHeight(topViewHeight);
        liveView.setFragmentManager(fragmentManager);
        liveView.setTopFragment(topFragment);
        liveView.setXTopViewScaleFactor(xTopViewScaleFactor);
        liveView.setYTopViewScaleFactor(yTopViewScaleFactor);
        liveView.setTopViewMarginRight(topViewMarginRight);
        liveView.setTopViewMarginBottom(topViewMarginBottom);
        liveView.setTopViewOffset(topViewOffset);
        liveView.setDraggableListener(draggableListener);
        liveView.setHorizontalAlphaEffectEnabled(horizontalAlphaEffectEnabled);
        liveView.setClickToMaximizeEnabled(clickToMaximizeEnabled);
        liveView.setClickToMinimizeEnabled(clickToMinimizeEnabled);
        liveView.setTouchEnabled(touchEnabled);
        // Passes on a detector set before inflation, because setGestureDetector also keeps it in a
        // field.
        liveView.setGestureDetector(gestureDetector);
        liveView.setAnimationCompleteListener(animationCompleteListener);
    }

    /**
     * Before inflation this setting is dropped, since it is forwarded only and not stored for
     * inflateLiveView.
     */
    @Override
    public void setTopFragmentResize(boolean isResize) {
        if (liveView != null) {
            liveView.setTopViewResize(isResize);
        }
    }

    @Override
    public void setEnableHorizontalAlphaEffect(boolean isEnabled) {
        if (liveView != null) {
            liveView.setHorizontalAlphaEffectEnabled(isEnabled);
        }
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        // Stored as well as forwarded, so a detector set before inflation still reaches the child.
        this.gestureDetector = gestureDetector;
        if (liveView != null)
            liveView.setGestureDetector(this.gestureDetector);
    }

    public float getXScaleRatio() {
        // No null check here, so both scale-ratio getters may be called only after
        // inflateLiveView.
        return liveView.getXScaleRatio();
    }

    public float getYScaleRatio() {
        return liveView.getYScaleRatio();
    }

    public void setEnableScalingAnimation(boolean enabled) {
        if (liveView != null) {
            liveView.setScalingAnimationEnable(enabled);
        }
    }

    @Override
    public void setTopFragmentMarginBottom(int bottomPx) {
        if (liveView != null) {
            liveView.setTopViewMarginBottom(bottomPx);
        }
    }

    @Override
    public void setTopFragmentMarginRight(int rightPx) {
        if (liveView != null) {
            liveView.setTopViewMarginRight(rightPx);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while the child is maximized; otherwise the
        // base panel handles it.
        if (liveView != null && liveView.isMaximized()) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean isSwipeInProgress() {
        return liveView != null && liveView.isSwipeInProgress();
    }

    public boolean isSwipeLocked() {
        return liveView != null && liveView.isSwipeLocked();
    }

    public void restoreLayout() {
        // A local copy means the null check and the call use the same reference.
        DraggableLiveView liveView = this.liveView;
        if (liveView != null) {
            liveView.snapToCorner();
        }
    }

    public View getDraggedView() {
        return liveView==null ? null : liveView.getDraggedView();
    }

    public boolean isViewCreated() {
        return liveView != null;
    }

    public void setTopViewHeight(int topViewHeight) {
        // The new height is recorded only once the child exists; otherwise the call has no effect,
        // and a later inflation uses the old field value.
        if (liveView != null) {
            this.topViewHeight = topViewHeight;
            liveView.setTopViewHeight(topViewHeight);
        }
    }

    public void setTopViewWidth(int topViewWidth) {
        if (liveView != null) {
            this.topViewWidth = topViewWidth;
            liveView.setTopViewWidth(topViewWidth);
        }
    }

    /**
     * Bridges the child's completion event to the panel's callback; if no callback is set, nothing
     * happens.
     */
    private DraggableLiveView.AnimationCompleteListener animationCompleteListener = new DraggableLiveView.AnimationCompleteListener() {
        @Override
        public void onAnimationComplete() {
            if (DraggableLivePanel.this.animationCompleteCallback != null) {
                DraggableLivePanel.this.animationCompleteCallback.onAnimationComplete();
            }
        }
    };

    public void setAnimationCompleteCallback(AnimationCompleteCallback animationCompleteCallback) {
        this.animationCompleteCallback = animationCompleteCallback;
    }

    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }
}
