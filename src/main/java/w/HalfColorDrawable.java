/*
 * Paints one solid rectangle, either from the left edge to the horizontal center or from the
 * center to the right edge. The Align fixed at construction chooses the side. Alpha and color
 * filter go straight into the single paint, and each change redraws.
 */
package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills one half of its bounds (left or right) with a color: the progress of a seek bar that grows
 * from the middle.
 */
public class HalfColorDrawable extends Drawable {
    public enum Align {
        LEFT, RIGHT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Align align;

    public HalfColorDrawable(int color, Align align) {
        paint.setColor(color);
        this.align = align;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // centerX uses integer division: bounds 0..101 give a middle of 50, so the left half is 50
        // px wide and the right half 51.
        int middle = b.centerX();
        if (align == Align.LEFT) {
            canvas.drawRect(b.left, b.top, middle, b.bottom, paint);
        } else {
            canvas.drawRect(middle, b.top, b.right, b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because half the bounds is always left unpainted and the color
        // or alpha may not be opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
