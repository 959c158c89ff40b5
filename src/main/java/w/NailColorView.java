/*
 * Draws a round swatch: a light grey oval with a smaller oval or image inset on top, showing a
 * solid color, a texture bitmap, or a color with a texture over it. Each setter picks one of three
 * modes, stores the color in fillPaint or keeps the bitmap, and requests a redraw, and onDraw
 * dispatches on that mode. The rectangles drawn into are computed in onSizeChanged from the t1dp
 * and t2dp insets, so drawing relies on that having run with the view's current size.
 */
package w;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class NailColorView extends View {
    /**
     * Read once when the class loads, from the resources held by Globals.getInstance(), and shared
     * by every instance.
     */
    private static final int pinkColor = Globals.getInstance().getResources().getColor(R.color.style_pink);
    /**
     * COLOR fills the inner oval with fillPaint; TEXTURE stretches the bitmap over the inner
     * rectangle; BOTH paints the color first and then the bitmap over it.
     */
    private enum Mode { COLOR, TEXTURE, BOTH }
    private final Paint fillPaint = PaintUtils.newPaint();
    private final Paint basePaint = PaintUtils.newPaint();
    private final Paint accentPaint = PaintUtils.newPaint();
    private final RectF innerRect = new RectF();
    private final RectF outerRect = new RectF();
    private final RectF innerRectAlt = new RectF();
    private final RectF outerRectAlt = new RectF();
    private final RectF viewRect = new RectF();
    private final RectF spareRect = new RectF();
    private final Paint texturePaint = PaintUtils.newPaint();
    private final Paint outerStrokePaint = PaintUtils.newPaint();
    private final Paint innerStrokePaint = PaintUtils.newPaint();
    private final Paint sparePaint = PaintUtils.newPaint();
    private Bitmap texture;
    private Bitmap selectedBitmap;
    private Mode mode = Mode.COLOR;
    public NailColorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }
    public NailColorView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        initPaints();
    }
    /**
     * Stroke widths use the same t1dp and t2dp dimensions that onSizeChanged uses as insets.
     */
    private void initPaints() {
        basePaint.setColor(0xffe4e3e3);
        accentPaint.setColor(pinkColor);
        outerStrokePaint.setColor(0xffe4e3e3);
        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setStrokeWidth(getResources().getDimension(R.dimen.t1dp));
        innerStrokePaint.setColor(pinkColor);
        innerStrokePaint.setStyle(Paint.Style.STROKE);
        innerStrokePaint.setStrokeWidth(getResources().getDimension(R.dimen.t2dp));
    }
    /**
     * Each rectangle is inset from the view edges. For example, with w = h = 100 px, t2dp = 4 px
     * and t1dp = 2 px, innerRect spans 4 to 96 and outerRect spans 2 to 98. sort() swaps the edges
     * if the view is narrower than twice the inset, so left never exceeds right.
     */
    @Override protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        final float pw2 = getResources().getDimension(R.dimen.t2dp);
        final float pw1 = getResources().getDimension(R.dimen.t1dp);
        innerRect.set(pw2, pw2, w - pw2, h - pw2);
        innerRect.sort();
        outerRect.set(pw1, pw1, w - pw1, h - pw1);
        outerRect.sort();
        innerRectAlt.set(pw2, pw2, w - pw2, h - pw2);
        innerRectAlt.sort();
        outerRectAlt.set(pw1, pw1, w - pw1, h - pw1);
        outerRectAlt.sort();
        viewRect.set(0f, 0f, w - 0f, h - 0f);
        viewRect.sort();
    }
    @Override public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }
    /**
     * The stored texture is kept but ignored until TEXTURE or BOTH is set again.
     */
    public void setColor(int color) {
        mode = Mode.COLOR;
        fillPaint.setColor(color);
        invalidate();
    }
    public void setTexture(final Bitmap texture) {
        mode = Mode.TEXTURE;
        this.texture = texture;
        invalidate();
    }
    /**
     * The color is painted under the bitmap, so the color shows through the bitmap's transparent
     * pixels.
     */
    public void setTextureAndColor(final Bitmap texture, final int color) {
        mode = Mode.BOTH;
        this.texture = texture;
        fillPaint.setColor(color);
        invalidate();
    }
    public void setSelectedBitmap(Bitmap bitmap) {
        selectedBitmap = bitmap;
    }
    @Override protected void onDraw(final Canvas canvas) {
        switch (mode) {
        case COLOR:
            drawColorMode(canvas);
            break;
        case TEXTURE:
            drawTextureMode(canvas);
            break;
        case BOTH:
            drawBothMode(canvas);
            break;
        }
    }
    private void drawColorMode(final Canvas canvas){
        canvas.drawOval(outerRectAlt, basePaint);
        canvas.drawOval(innerRect, fillPaint);
    }
    private void drawTextureMode(final Canvas canvas) {
        canvas.drawOval(outerRect, basePaint);
        // The null source rectangle takes the whole bitmap and scales it to innerRect. It is drawn
        // as a rectangle and is not clipped to the oval.
        canvas.drawBitmap(texture, null, innerRect, texturePaint);
    }
    private void drawBothMode(final Canvas canvas) {
        canvas.drawOval(outerRect, basePaint);
        canvas.drawOval(innerRect, fillPaint);
        // When this check fails, only the color oval is shown.
        if (Bitmaps.isUsable(texture))
            canvas.drawBitmap(texture, null, innerRect, texturePaint);
    }
}
