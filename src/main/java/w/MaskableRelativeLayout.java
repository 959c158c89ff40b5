/*
 * Deprecated RelativeLayout that limits its children's drawing to the shape of a drawable given by
 * the mask attribute. The mask is resized with the view and drawn first. The children are then
 * drawn into a layer that is composited back with SRC_IN, so they show only where the mask has
 * pixels.
 */
package w;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@Deprecated
public class MaskableRelativeLayout extends RelativeLayout {

    private Drawable mask;
    private Paint maskPaint;

    public MaskableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readMaskAttributes(context, attrs, defStyle);
    }

    /**
     * The mask can only come from the attributes, so the software layer is set only when they are
     * given; without attrs the mask stays null and drawing is plain.
     */
    private void readMaskAttributes(Context context, AttributeSet attrs, int defStyle) {
        if(attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaskableLayout, defStyle, 0);
            mask = a.getDrawable(R.styleable.MaskableLayout_mask);
            a.recycle();
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mask != null) {
            mask.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mask == null) {
            super.dispatchDraw(canvas);
        } else {
            mask.draw(canvas);
            // The layer's paint carries the SRC_IN mode, so on restore the children are kept only
            // where the mask already drew.
            canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
