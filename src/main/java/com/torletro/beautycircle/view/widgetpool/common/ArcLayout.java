package com.torletro.beautycircle.view.widgetpool.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out on an arc around its centre; the first child sits in the centre itself.
 * The arc covers getAngleRange() degrees from the angle offset, measured clockwise from the right
 * in screen coordinates (90 points down, 270 up). expand and collapse move the ring items out of
 * the centre and back. The arc menu moves this layout to where the finger is.
 */
public class ArcLayout extends ViewGroup {
    private static final float ANGLE_RANGE = 90f;

    private float angleOffset = 225f;
    /** How far the ring items are out of the centre: 0 (collapsed) to 1 (expanded). */
    private float progress = 1f;
    private ValueAnimator animator;

    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int largest = largestChild(widthMeasureSpec, heightMeasureSpec);
        // Room for the centre item and a ring of items around it.
        int size = largest * 5;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private int largestChild(int widthMeasureSpec, int heightMeasureSpec) {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        return largest;
    }

    /** The distance from the centre to the ring items' centres when expanded. */
    public float getOutterRadius() {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        return Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - largest / 2f);
    }

    public float getAngleRange() {
        return ANGLE_RANGE;
    }

    public void setAngleOffset(float angleOffset) {
        this.angleOffset = angleOffset;
        requestLayout();
    }

    public void expand(int durationMs) {
        setVisibility(VISIBLE);
        animateTo(1f, durationMs);
    }

    public void collapse(int durationMs) {
        animateTo(0f, durationMs);
    }

    private void animateTo(float target, int durationMs) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(target == 1f ? 0f : progress, target);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        place(getChildAt(0), cx, cy);
        int ring = count - 1;
        double radius = getOutterRadius() * progress;
        for (int i = 0; i < ring; i++) {
            // Spread evenly over the range, both ends included when there are several items.
            double degrees = angleOffset + (ring == 1 ? ANGLE_RANGE / 2 : ANGLE_RANGE * i / (ring - 1));
            double angle = Math.toRadians(degrees);
            int x = cx + (int) Math.round(radius * Math.cos(angle));
            int y = cy + (int) Math.round(radius * Math.sin(angle));
            place(getChildAt(i + 1), x, y);
        }
    }

    private static void place(View child, int x, int y) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        child.layout(x - w / 2, y - h / 2, x + w / 2 + w % 2, y + h / 2 + h % 2);
    }
}
