package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out on a half circle above its centre, from left to right; the first child
 * sits in the centre itself. The arc menu moves this layout to where the finger is.
 */
public class ArcLayout extends ViewGroup {
    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // Room for the centre item and a ring of items around it.
        int size = largest * 5;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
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
        double radius = Math.min(cx, cy) * 0.7;
        for (int i = 0; i < ring; i++) {
            // Angles from 180 (left) to 0 degrees (right), over the top.
            double angle = Math.PI - Math.PI * (i + 1) / (ring + 1);
            int x = cx + (int) Math.round(radius * Math.cos(angle));
            int y = cy - (int) Math.round(radius * Math.sin(angle));
            place(getChildAt(i + 1), x, y);
        }
    }

    private static void place(View child, int x, int y) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        child.layout(x - w / 2, y - h / 2, x + w / 2 + w % 2, y + h / 2 + h % 2);
    }
}
