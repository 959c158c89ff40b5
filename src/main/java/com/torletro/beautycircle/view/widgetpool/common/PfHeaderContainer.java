/*
 * Measures as a NestedScrollView, then replaces that result with the first child's measured width
 * and height, without clamping them to the parent's spec.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Takes the measured size of its first child unless the height is unspecified.
 **/
public class PfHeaderContainer extends NestedScrollView {

    public PfHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PfHeaderContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An UNSPECIFIED height keeps the base measurement, and so does having no child.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            return;
        }

        if (getChildCount() > 0) {
            View child = getChildAt(0);
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
