/*
 * Shrinks the text in 1 px steps, starting from the size the caller last set, until a StaticLayout
 * of the text fits the view's inner width and height and its max line count. The shrinking stops
 * at 8 sp. A text change requests a new layout, and onLayout runs the fit before laying out. So
 * every text change or resize refits from the caller's size again.
 */
package w;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text, down to a floor, until the text fits the view.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * The caller's size in px. fit always starts here, so text shrunk for a long string grows back
     * when the string gets shorter.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getTextSize returns pixels, so maxTextSize is in px whatever unit the caller used.
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Read back after super so the caller's unit is already converted to px.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Inner size: the bounds minus padding and compound drawables.
        fit(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        // The fit runs first so the layout below uses the new size.
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fit(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0 || maxTextSize <= 0) {
            return;
        }
        // 8 sp in px, e.g. 24 px at a scaled density of 3.
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            // A max line count of zero or less is taken as no limit.
            boolean fitsLines = getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines();
            if (fitsLines && layout.getHeight() <= height) {
                break;
            }
            // From 40 px with a 24 px floor it tries 40, 39, and so on, keeping the first size
            // that fits. If none fits, the loop ends at or below the floor.
            size -= 1f;
        }
        // Clamps to the floor, since the last step can pass it (24.5 - 1 = 23.5 becomes 24), and
        // skips the call when the size already matches. It calls super so maxTextSize keeps the
        // caller's size.
        if (getTextSize() != Math.max(size, minSize)) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
        }
    }
}
