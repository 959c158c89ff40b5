/*
 * Draws a caption made of a bold title and a wrapped body paragraph, centred on either the left or
 * the right quarter of the canvas. Positions and text sizes are given for the full canvas and
 * scaled by the ratio of the drawable's bounds to the canvas. draw recomputes that ratio only when
 * the bounds size changes, and drawBody builds the body layout once and reuses it on later draws.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Locales;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class CaptionDrawable extends Drawable {
    private final static int firstLineTop = DisplayUtils.getDimensionPixelSize(R.dimen.t182dp);
    private final static int secondLineTop = DisplayUtils.getDimensionPixelSize(R.dimen.t160dp);
    private final static int titleSize = DisplayUtils.getDimensionPixelSize(R.dimen.t30dp);
    private final static int bodyTextSize = DisplayUtils.getDimensionPixelSize(R.dimen.t13dp);

    private final String title;
    private final String body;
    private final boolean rightAligned;
    private final Paint titlePaint;
    private final TextPaint bodyPaint;

    /**
     * Last bounds size seen by draw. Both start at zero, so the first draw with non-empty bounds
     * sets the scale and the text sizes.
     */
    private int boundsWidth, boundsHeight;
    private float scaleX,scaleY;
    private StaticLayout detailLayout;

    CaptionDrawable(String title, String body, boolean rightAligned) {
        this.title = title;
        this.body = body;
        this.rightAligned = rightAligned;

        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor("#8de3ff"));
        titlePaint.setAntiAlias(true);
        titlePaint.setFakeBoldText(true);
        titlePaint.setShadowLayer(DisplayUtils.getDimensionPixelSize(R.dimen.t1dp), 0, DisplayUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        bodyPaint = new TextPaint();
        bodyPaint.setColor(Color.WHITE);
        bodyPaint.setAntiAlias(true);
        bodyPaint.setShadowLayer(DisplayUtils.getDimensionPixelSize(R.dimen.t1dp), 0, DisplayUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        if (boundsWidth != getBounds().width() || boundsHeight != getBounds().height()) {
            boundsWidth = getBounds().width();
            boundsHeight = getBounds().height();

            // scaleX is bounds width over canvas width. For example, 540-wide bounds on a
            // 1080-wide canvas give 0.5, which halves both text sizes.
            scaleX = ((float) getBounds().width()) / canvasWidth;
            scaleY = ((float) getBounds().height()) / canvasHeight;
            titlePaint.setTextSize(titleSize * scaleX);
            bodyPaint.setTextSize(bodyTextSize * scaleX);
        }

        // t is the title baseline and b is the body's top edge. Each is measured up from the
        // canvas bottom by a fixed dimension and then scaled.
        int t = Math.round((canvasHeight - firstLineTop) * scaleY);
        int l;
        int b =  Math.round((canvasHeight - secondLineTop) * scaleY);

        if (rightAligned) {
            // The title paint is centre-aligned, so l is the title's centre. With a 1080-wide
            // canvas and scale 1, right alignment puts it at 270*3 = 810 and left alignment at
            // 270.
            l = Math.round((canvasWidth / 4F * scaleX)) * 3;
            canvas.drawText(title, l, t, titlePaint);
            drawBody(canvas, l, b);
        } else {
            l = Math.round((canvasWidth / 4F * scaleX));
            canvas.drawText(title, l, t, titlePaint);
            drawBody(canvas, l, b);
        }
    }

    /**
     * Arabic and Persian language codes make the body centred and shift it left in drawBody.
     */
    private static boolean isRtlLanguage() {
        return Locales.getDefaultLocale().getLanguage().equals("ar")
                || Locales.getDefaultLocale().getLanguage().equals("fa");
    }

    private void drawBody(Canvas canvas, int l, int y) {
        // The layout is built on first use from that draw's canvas width and scale: half the
        // canvas minus a margin. Later bounds changes resize the paints but do not rebuild this
        // layout.
        if (detailLayout == null) {
            detailLayout = new StaticLayout(body, bodyPaint, (int) Math.round((canvas.getWidth() * 0.5 - DisplayUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX),
                    isRtlLanguage() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        }

        // save/restore keeps the translation from carrying over to whatever is drawn on this
        // canvas next.
        canvas.save();
        canvas.translate(isRtlLanguage() ? l - DisplayUtils.getDimensionPixelSize(R.dimen.f15dp) : l, y);
        detailLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter reach only the title paint.
        titlePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        titlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
