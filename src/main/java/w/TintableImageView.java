package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * An image view whose image is tinted with the color its tint list gives for the view's state
 * (pressed, selected, ...).
 */
public class TintableImageView extends AppCompatImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        this(context, null);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);
        a.recycle();
        refreshTint();
    }

    public void setTintColor(ColorStateList tint) {
        this.tint = tint;
        refreshTint();
    }

    /** Tints the image with the color for the current state. */
    public void refreshTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    /** Shows the image in its own colors until the tint is refreshed. */
    public void clearTint() {
        clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        refreshTint();
    }
}
