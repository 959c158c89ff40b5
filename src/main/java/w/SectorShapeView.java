/*
 * Draws a pie sector filled with a bitmap stretched to the view, growing clockwise from twelve
 * o'clock as the percentage rises. setBitmap swaps the shader and rescales it to the current size,
 * and onSizeChanged rescales it again. onDraw sweeps the arc from the stored percentage.
 */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pf.common.utility.Bitmaps;

public class SectorShapeView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF arcBounds = new RectF();

    private Bitmap bitmap;
    private Shader shader;
    private float percentage;

    public SectorShapeView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    public SectorShapeView(Context context, AttributeSet set) {
        super(context, set);
    }

    public final void setBitmap(Bitmap bitmap) {
        // An unusable bitmap is dropped, so updateShaderMatrix skips scaling and the paint gets a
        // plain Shader instead of a bitmap one.
        this.bitmap = Bitmaps.isUsable(bitmap) ? bitmap : null;

        shader = Bitmaps.isUsable(bitmap) ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : new Shader();
        arcPaint.setShader(shader);

        updateShaderMatrix(getWidth(), getHeight());
        invalidate();
    }

    // The sector only grows, except when it is reset to 0 or completed at 1.
    public final void setPercentage(float percentage) {
        // An equal value also passes and triggers a redraw.
        if (percentage == 1 || percentage == 0 || !(percentage < this.percentage)) {
            this.percentage = percentage;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateShaderMatrix(w, h);
    }

    private void updateShaderMatrix(int width, int height) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // FILL stretches each axis separately and ignores aspect ratio; a 100x50 bitmap in a
            // 200x200 view is scaled by 2 horizontally and 4 vertically.
            matrix.setRectToRect(
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, width, height),
                    Matrix.ScaleToFit.FILL
            );
            shader.setLocalMatrix(matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        arcBounds.set(0, 0, getWidth(), getHeight());
        // Starts at -90 degrees, straight up, and sweeps clockwise, so 0.25 gives a 90-degree
        // wedge ending at three o'clock. Setting useCenter to true closes the arc through the
        // center into a pie slice.
        canvas.drawArc(arcBounds, -90, percentage * 360, true, arcPaint);
    }
}
