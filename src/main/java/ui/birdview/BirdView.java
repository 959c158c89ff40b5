/*
 * Draws a bitmap scaled to fit inside the view and centred, then strokes a white frame round a
 * region given in bitmap pixels. The region goes through the same matrix as the bitmap and is
 * clipped to the drawn image. update stores the bitmap and region and asks for a redraw, and
 * onDraw does all the geometry on each draw.
 */
package ui.birdview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small map of a zoomed image: the whole image, with a frame round the part the big view shows.
 */
public class BirdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;
    /**
     * Kept in image pixel coordinates and mapped to view coordinates only while drawing.
     */
    private final RectF visible = new RectF();

    public BirdView(Context context) {
        super(context);
    }

    public BirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BirdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the image with the visible part (in image pixels) framed. */
    public void update(Bitmap image, RectF visibleRect) {
        this.image = image;
        // Copies the values, so later changes to the caller's rect don't move the frame until the
        // next update.
        visible.set(visibleRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before layout has given a width, and for a recycled bitmap, which can't be
        // drawn.
        if (image == null || image.isRecycled() || getWidth() == 0) {
            return;
        }
        // Fit-inside scale. A 1000x500 image in a 200x200 view gives min(0.2, 0.4) = 0.2, so it is
        // drawn at 200x100.
        float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        // Centres the leftover space. In that example left = 0 and top = (200 - 100) / 2 = 50.
        float left = (getWidth() - image.getWidth() * scale) / 2f;
        float top = (getHeight() - image.getHeight() * scale) / 2f;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(left, top);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(image, m, paint);
        RectF frame = new RectF();
        m.mapRect(frame, visible);
        // Keeps the frame inside the drawn image when the visible rect reaches past its edges.
        frame.intersect(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale);
        paint.setStyle(Paint.Style.STROKE);
        // One density-independent pixel wide, e.g. 3 px at a density of 3.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }
}
