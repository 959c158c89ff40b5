package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view whose letters have an outline (stroke) in one color and are filled with another;
 * the text size can follow the view's height.
 */
public class StrokeTextView extends AppCompatTextView {
    private int fillColor;
    private int strokeColor;
    private float heightRatio;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillColor = getCurrentTextColor();
        strokeColor = fillColor;
    }

    public void setTextFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setTextStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    /** Makes the text size this share of the view's height (0 keeps the set size). */
    public void setTextHeightRatio(float ratio) {
        heightRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (heightRatio > 0 && h > 0) {
            post(() -> setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * heightRatio));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, getTextSize() / 8f));
        setTextColor(strokeColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(width);
        setTextColor(fillColor);
        super.onDraw(canvas);
        paint.setStyle(style);
    }
}
