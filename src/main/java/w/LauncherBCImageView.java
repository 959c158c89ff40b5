/*
 * Image view that keeps its drawable scaled to cover the padded content area, and recomputes the
 * image matrix whenever the view resizes or a new drawable is set.
 */
package w;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LauncherBCImageView extends ImageView {
    public LauncherBCImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateImageMatrix(getDrawable());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Runs before super, so the matrix is computed from the incoming drawable rather than the
        // old one.
        updateImageMatrix(drawable);
        super.setImageDrawable(drawable);
    }

    /**
     * Picks the larger of the two fit scales so the drawable fills both dimensions, and shifts the
     * overflowing axis by a negative offset. Example: a 200x100 drawable in a 100x100 area takes
     * the first branch, with scale 1 and left = -50.
     */
    private void updateImageMatrix(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        final int dw = drawable.getIntrinsicWidth();
        final int dh = drawable.getIntrinsicHeight();

        final Matrix matrix = getImageMatrix();
        
        final int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        final int availH = getHeight() - getPaddingTop() - getPaddingBottom();

        float left = 0;
        float top = 0;
        float scale;
        if(dw * availH > availW * dh) { // scale to height, center horizontally
            scale = (float) availH / dh;
            left = (availW - dw * scale) * 0.5f;
        } else {
            scale = (float) availW / dw;
            top = (availH - dh * scale) * 0.5f * 0.5f;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate((int) (left + 0.5f), (int) (top + 0.5f));

        setImageMatrix(matrix);
    }
}
