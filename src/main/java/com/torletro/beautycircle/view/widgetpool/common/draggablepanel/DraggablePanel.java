package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a draggable view and the settings it is built with (fragments, sizes, scale, margins,
 * touch). Settings made before the view exists are kept here; inflateLiveView builds the view and
 * hands them on.
 */
public class DraggablePanel extends FrameLayout {

    protected FragmentManager fragmentManager;
    protected Fragment topFragment;
    protected Fragment bottomFragment;
    protected int topViewHeight;
    protected int topViewWidth;
    protected float xTopViewScaleFactor = 2f;
    protected float yTopViewScaleFactor = 2f;
    protected int topViewMarginRight;
    protected int topViewMarginBottom;
    protected int topViewOffset;
    protected DraggableView.DraggableListener draggableListener;
    protected boolean clickToMaximizeEnabled;
    protected boolean clickToMinimizeEnabled;
    protected boolean touchEnabled = true;

    public DraggablePanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DraggablePanel(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setTopFragment(Fragment topFragment) {
        this.topFragment = topFragment;
    }

    public void setBottomFragment(Fragment bottomFragment) {
        this.bottomFragment = bottomFragment;
    }

    public void setDraggableListener(DraggableView.DraggableListener listener) {
        draggableListener = listener;
    }

    public void setClickToMaximizeEnabled(boolean enabled) {
        clickToMaximizeEnabled = enabled;
    }

    public void setClickToMinimizeEnabled(boolean enabled) {
        clickToMinimizeEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setXTopViewScaleFactor(float factor) {
        xTopViewScaleFactor = factor;
    }

    public void setYTopViewScaleFactor(float factor) {
        yTopViewScaleFactor = factor;
    }

    public void setTopViewOffset(int offset) {
        topViewOffset = offset;
    }

    /** The height the top view gets from now on. */
    public void updateTopViewHeight(int height) {
        topViewHeight = height;
        requestLayout();
    }

    /** Builds the draggable view from the settings; subclasses make their own view. */
    public void inflateLiveView() {
    }

    public void maximize() {
    }

    public void minimize() {
    }

    public boolean isMaximized() {
        return false;
    }

    public boolean isSwipeInProgress() {
        return false;
    }

    public void setTopFragmentResize(boolean resize) {
    }

    public void setEnableHorizontalAlphaEffect(boolean enabled) {
    }

    public void setTopFragmentMarginBottom(int bottomPx) {
        topViewMarginBottom = bottomPx;
    }

    public void setTopFragmentMarginRight(int rightPx) {
        topViewMarginRight = rightPx;
    }

    /** Moves the panel above the screen. */
    public void slideOffscreen() {
        setTranslationY(-getHeight());
    }

    /** Brings the panel back to its place. */
    public void snapToCorner() {
        setTranslationX(0f);
        setTranslationY(0f);
    }

    /** Back on a maximized view makes it small again; true when back was taken here. */
    public boolean handleBackPressed() {
        if (isMaximized()) {
            minimize();
            return true;
        }
        return false;
    }
}
