/*
 * Draws an oval filled with the upper bitmap, then draws the lower bitmap over it faded in across
 * the middle band, so the two colors meet in a soft seam near mid-height. Both bitmaps are
 * stretched to the bounds through shader matrices rebuilt in onBoundsChange, which is also where
 * the lower paint gets its composed shader.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.pf.common.utility.PaintUtils;

public final class TwoColorDrawable extends widget.drawable.EmptyDrawable {

    /**
     * The mask is transparent above 45% of the height and opaque from 55% down, with a linear ramp
     * between. For a 100-pixel height, rows 0–45 show only the upper bitmap and rows 55–100 show
     * only the lower one.
     */
    private static final int[] GRADIENT_COLORS = new int[]{0, 0xFFFFFFFF};

    private static final float[] GRADIENT_POSITIONS = new float[]{0.45f, 0.55f};

    private final Bitmap upperBitmap;
    private final Bitmap lowerBitmap;
    private final Shader upperShader;
    private final Shader lowerShader;

    private final Paint upperPaint = PaintUtils.newPaint();
    private final Paint lowerPaint = PaintUtils.newPaint();

    private final RectF bounds = new RectF();

    public TwoColorDrawable(Bitmap upperBitmap, Bitmap lowerBitmap) {
        this.upperBitmap = upperBitmap;
        this.lowerBitmap = lowerBitmap;
        this.upperShader = new BitmapShader(upperBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.lowerShader = new BitmapShader(lowerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Only the upper paint gets its shader here; the lower one needs the height, so it is
        // built in onBoundsChange.
        upperPaint.setShader(upperShader);
    }

    Bitmap getUpperBitmap() {
        return upperBitmap;
    }

    Bitmap getLowerBitmap() {
        return lowerBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        final int width = bounds.width();
        final int height = bounds.height();

        {
            final Matrix matrix = new Matrix();
            // FILL scales each axis on its own and does not keep the aspect ratio. For example, a
            // 50x50 bitmap in 120x80 bounds is scaled 2.4 by 1.6.
            matrix.setRectToRect(new RectF(0, 0, upperBitmap.getWidth(), upperBitmap.getHeight()),
                    new RectF(0, 0, width, height),
                    Matrix.ScaleToFit.FILL);
            upperShader.setLocalMatrix(matrix);
        }

        {
            final Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, lowerBitmap.getWidth(), lowerBitmap.getHeight()),
                    new RectF(0, 0, width, height),
                    Matrix.ScaleToFit.FILL);
            lowerShader.setLocalMatrix(matrix);
        }

        LinearGradient verticalGradient = new LinearGradient(0, 0, 0, height, GRADIENT_COLORS, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        // DST_IN keeps the lower bitmap only where the gradient is opaque, using the gradient's
        // alpha as a mask.
        lowerPaint.setShader(new ComposeShader(lowerShader, verticalGradient, PorterDuff.Mode.DST_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        bounds.set(getBounds());

        canvas.drawOval(bounds, upperPaint);
        // Drawn second, so the lower oval covers the upper one wherever the mask is opaque.
        canvas.drawOval(bounds, lowerPaint);
    }
}
