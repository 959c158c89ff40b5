/*
 * Draws text twice each frame with the single shared text paint: first as a stroke in the outline
 * color, then filled in the normal text colors on top. XML attributes set the outline color
 * (transparent by default), miter, join and width. invalidate is ignored while drawing, because
 * the setTextColor calls inside onDraw would otherwise request another frame and keep redrawing.
 */
package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * A version of TextView that draws an outline
 */
public class OutlineTextView extends AppCompatTextView {
    private boolean drawingOutline;
    private int outlineColor;
    private float strokeMiter;
    private Paint.Join strokeJoin;
    public OutlineTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }
    public OutlineTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
        outlineColor = styledAttrs.getColor(R.styleable.OutlineTextView_outlineColor, Color.TRANSPARENT);
        // The value -1 marks an unset miter, and onDraw then leaves the paint's miter unchanged.
        strokeMiter = styledAttrs.getFloat(R.styleable.OutlineTextView_strokeMiter, -1f);
        // Index 0 maps to miter, 1 to round and 2 to bevel. Any other value falls back to miter.
        final int strokeJoinIndex = styledAttrs.getInt(R.styleable.OutlineTextView_strokeJoin, 0);
        switch (strokeJoinIndex) {
        case 0:
            strokeJoin = Paint.Join.MITER;
            break;
        case 1: 
            strokeJoin = Paint.Join.ROUND;
            break;
        case 2: 
            strokeJoin = Paint.Join.BEVEL;
            break;
        default:
            strokeJoin = Paint.Join.MITER;
        }
        // This value is in pixels. For example, 3 px gives a stroke width of 7.
        final float outlineWidth = styledAttrs.getDimensionPixelSize(R.styleable.OutlineTextView_outlineWidth, 0);
        setOutlineStrokeWidth(outlineWidth);
        styledAttrs.recycle();
    }
    public void setStrokeMiter(float newMiter) {
        if (newMiter < 0)
            throw new IllegalArgumentException("The value of miter must be >= 0.");
        strokeMiter = newMiter;
        invalidate();
    }
    public void setStrokeJoin(Paint.Join join) {
        strokeJoin = join;
        invalidate();
    }
    public void setOutlineColor(final int color) {
        outlineColor = color;
        invalidate();
    }
    public void setOutlineWidth(final float dp) {
        setOutlineStrokeWidth(dp);
        invalidate();
    }
    /**
     * Drops the redraw requests that setTextColor makes during onDraw, which prevents an endless
     * redraw cycle.
     */
    @Override public void invalidate() {
        if (drawingOutline)
            return;
        super.invalidate();
    }
    private void setOutlineStrokeWidth(final float dp) {
        // The stroke is centred on the glyph edge, so doubling the width puts about the given
        // amount outside the glyph, plus 1 px. For example, 2 gives a width of 5.
        getPaint().setStrokeWidth(dp * 2.0f + 1.0f);
    }
    @Override protected void onDraw(final Canvas canvas) {
        // The full color state list is saved before being replaced, so the fill pass restores
        // every state's color.
        final ColorStateList currentColors = getTextColors();
        drawingOutline = true;
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeJoin(strokeJoin);
        // Negative values leave the paint's miter unchanged, and the setter rejects them.
        if (strokeMiter >= 0)
            getPaint().setStrokeMiter(strokeMiter);
        setTextColor(outlineColor);
        super.onDraw(canvas);
        // The fill is drawn after the stroke and covers the inner half of it, so only the outer
        // part stays visible.
        getPaint().setStyle(Paint.Style.FILL);
        setTextColor(currentColors);
        super.onDraw(canvas);
        // Cleared so that later invalidate calls from outside onDraw take effect again.
        drawingOutline = false;
    }
}
