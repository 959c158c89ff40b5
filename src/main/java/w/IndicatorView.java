/*
 * Draws count dots in a centered row, using selectedDot at index and normalDot everywhere else.
 * Every dot fills one shared box whose size is the largest width and height passed to either dot
 * setter, so dots of different sizes share one slot. All sizes are converted to pixels on entry
 * through TypedValue. Measuring and drawing both compute the row as count boxes plus count - 1
 * gaps. setup loads both drawables from resources at their intrinsic size and starts on the first
 * dot.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots, one per page, the current one drawn with the selected dot.
 */
public class IndicatorView extends View {
    private Drawable normalDot;
    private Drawable selectedDot;
    /**
     * Only grows: each dot setter keeps the larger of the old and new size, so a later, smaller
     * dot never shrinks the box.
     */
    private float dotWidth;
    private float dotHeight;
    private float spacing;
    private int count;
    private int index;

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets up a view with count dots drawn from two drawable resources at their own size, and
     * spacingDp between them.
     */
    public static void setup(IndicatorView view, int count, int normalResId, int activeResId, float spacingDp) {
        Drawable normal = ContextCompat.getDrawable(view.getContext(), normalResId);
        Drawable active = ContextCompat.getDrawable(view.getContext(), activeResId);
        view.setNormalDot(normal, normal.getIntrinsicWidth(), normal.getIntrinsicHeight(), TypedValue.COMPLEX_UNIT_PX);
        view.setSelectedDot(active, active.getIntrinsicWidth(), active.getIntrinsicHeight(), TypedValue.COMPLEX_UNIT_PX);
        // Spacing is given in dp and converted here, while the dot sizes above are already pixels,
        // so COMPLEX_UNIT_PX passes them through unchanged.
        view.setSpacing(spacingDp, TypedValue.COMPLEX_UNIT_DIP);
        view.setCount(count);
        view.setIndex(0);
    }

    /** The dot for the other pages; width and height are in the given TypedValue unit. */
    public void setNormalDot(Drawable dot, float width, float height, int unit) {
        normalDot = dot;
        dotWidth = Math.max(dotWidth, px(width, unit));
        dotHeight = Math.max(dotHeight, px(height, unit));
        requestLayout();
    }

    public void setSelectedDot(Drawable dot, float width, float height, int unit) {
        selectedDot = dot;
        dotWidth = Math.max(dotWidth, px(width, unit));
        dotHeight = Math.max(dotHeight, px(height, unit));
        requestLayout();
    }

    public void setSpacing(float spacing, int unit) {
        this.spacing = px(spacing, unit);
        requestLayout();
    }

    public void setCount(int count) {
        this.count = count;
        // Pulls index back inside the new count: index 4 with count 3 becomes 2, and count 0 makes
        // it at most 0; setIndex itself does not clamp.
        index = Math.min(index, Math.max(0, count - 1));
        requestLayout();
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        // Only redraws, because the measured size doesn't depend on which dot is current.
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 5 dots of 8 px with 4 px spacing give 5 * 8 + 4 * 4 = 56 px plus horizontal
        // padding; resolveSize then fits this to the parent's limits.
        int width = (int) Math.ceil(count * dotWidth + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = count * dotWidth + Math.max(0, count - 1) * spacing;
        // The row is centered in the full view width, so a view wider than the row leaves equal
        // space on both sides.
        float x = (getWidth() - total) / 2f;
        float top = (getHeight() - dotHeight) / 2f;
        for (int i = 0; i < count; i++) {
            Drawable dot = i == index ? selectedDot : normalDot;
            if (dot != null) {
                // Every dot is stretched to the shared box; casting to int truncates the
                // fractional positions.
                dot.setBounds((int) x, (int) top, (int) (x + dotWidth), (int) (top + dotHeight));
                dot.draw(canvas);
            }
            // Advances by one box plus spacing even where a drawable is null, so a missing dot
            // leaves a gap.
            x += dotWidth + spacing;
        }
    }
}
