/*
 * A view whose background switches between drawables given per state in XML, with an optional
 * overlay drawn while it is pressed. The constructor parses the attributes, fills a
 * StateListDrawable, and stores the overlay shape, color and padding. setPressed invalidates when
 * an overlay shape is set. onDraw then paints the overlay, inset by the padding, on top of the
 * background.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Builds a StateListDrawable background from compact XML attributes and
 * can draw a rectangle or oval while pressed.
 */
public class StateDrawableView extends View {
    /**
     * The color comes from pressed_color; if that attribute is absent, the paint keeps its default
     * color.
     */
    private final Paint pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF pressRect = new RectF();
    /**
     * 0 means no overlay, 1 a rectangle and 2 an oval; any other value draws nothing.
     */
    private int pressShape;
    /**
     * The fraction of the width and height inset on each side.
     */
    private float pressPadding;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public StateDrawableView(Context context, AttributeSet set, int style) {
        super(context, set, style);

        if (isInEditMode()) {
            // In the layout editor the attributes are not parsed, so pressShape stays 0 and no
            // background is set.
            return;
        }

        StateListDrawable drawable = new StateListDrawable();

        TypedArray typedArray = context.obtainStyledAttributes(set, R.styleable.StateDrawable);
        Drawable disabled = null;
        Drawable active = null;
        Drawable selected = null;
        Drawable pressed = null;
        Drawable normal = null;
        // Only attributes actually present in XML are visited, so absent ones leave their locals
        // null and the fields at their defaults.
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.StateDrawable_drawable_disabled) {
                disabled = typedArray.getDrawable(index);
            } else if (index == R.styleable.StateDrawable_drawable_activated) {
                active = typedArray.getDrawable(index);
            } else if (index == R.styleable.StateDrawable_drawable_selected) {
                selected = typedArray.getDrawable(index);
            } else if (index == R.styleable.StateDrawable_drawable_pressed) {
                pressed = typedArray.getDrawable(index);
            } else if (index == R.styleable.StateDrawable_drawable_default) {
                normal = typedArray.getDrawable(index);
            } else if (index == R.styleable.StateDrawable_pressed_shape) {
                pressShape = typedArray.getInt(index, 0);
            } else if (index == R.styleable.StateDrawable_pressed_color) {
                pressPaint.setColor(typedArray.getColor(index, 0));
            } else if (index == R.styleable.StateDrawable_pressed_padding) {
                // With base and pbase both 1, a value of 10% becomes 0.1.
                pressPadding = typedArray.getFraction(index, 1, 1, 0);
            }
        }
        typedArray.recycle();

        boolean hasStateDrawable = false;
        // StateListDrawable picks the first entry whose states match, so the order here sets
        // priority: disabled over activated over selected over pressed.
        if (disabled != null) {
            drawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
            hasStateDrawable = true;
        }
        if (active != null) {
            drawable.addState(new int[]{android.R.attr.state_activated}, active);
            hasStateDrawable = true;
        }
        if (selected != null) {
            drawable.addState(new int[]{android.R.attr.state_selected}, selected);
            hasStateDrawable = true;
        }
        if (pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            hasStateDrawable = true;
        }
        if (normal != null) {
            // An empty state set matches every state, so it must come last to act as the fallback.
            drawable.addState(new int[0], normal);
            hasStateDrawable = true;
        }

        // Without any state drawable, the existing background is left as it is.
        if (hasStateDrawable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }

    public StateDrawableView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Redraws only when there is an overlay that depends on the pressed state.
        if (pressShape != 0) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isPressed() || pressShape == 0) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        float offsetX = w * pressPadding;
        float offsetY = h * pressPadding;
        // For example, a 200x100 view with a padding of 0.1 gives offsets of 20 and 10 and the
        // rect 20,10 to 180,90.
        pressRect.set(offsetX, offsetY, w - offsetX, h - offsetY);

        switch (pressShape) {
            case 1:
                canvas.drawRect(pressRect, pressPaint);
                break;
            case 2:
                canvas.drawOval(pressRect, pressPaint);
                break;
            default:
                break;
        }
    }
}
