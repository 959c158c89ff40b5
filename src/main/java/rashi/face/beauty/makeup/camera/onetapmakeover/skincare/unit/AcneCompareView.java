/*
 * Shows a before/after comparison: the after bitmap and its caption fill the view, and the before
 * bitmap and its caption sit on top in two ClipDrawable layers whose level sets how much of the
 * left side they cover. prepare must run first, since it loads the divider and dot bitmaps, builds
 * the layers and installs the drag listener. release returns the view to idle, where image setters
 * are ignored and nothing is drawn. showSplit and hideSplit switch between a full before view and
 * a draggable split, and onDraw paints the divider and dot at the split.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.drawable.EmptyDrawable;

/**
 * Acne compare view. Shows a before and an after image; in split mode a horizontal drag moves the divider.
 */

public class AcneCompareView extends AppCompatImageView {
    /**
     * Current layer stack; the level setters cast indices 2 and 3 to ClipDrawable, so the array
     * order in updateLayers must stay as it is.
     */
    private LayerDrawable enableSplitTouch;
    private final Drawable afterDrawable = new CaptionDrawable(Globals.getAppContext().getString(R.string.intro_after), Globals.getAppContext().getString(R.string.acne_compare_after_description), true);
    private final Drawable beforeDrawable = new CaptionDrawable(Globals.getAppContext().getString(R.string.intro_before), Globals.getAppContext().getString(R.string.acne_compare_before_description), false);
    /**
     * Fraction of the width, 0 to 1, covered by the before layers while splitting; 0.5 puts the
     * divider in the middle.
     */
    private float splitRatio = .5f;
    /**
     * True until prepare runs and again after release; while true, onDraw draws nothing and the
     * image setters return early.
     */
    private boolean idle = true;
    private boolean showingSplit;
    private final Paint paint = PaintUtils.newPaint();
    private final RectF dividerRect = new RectF();
    private final RectF dotRect = new RectF();
    private Bitmap afterBitmap, beforeBitmap;
    private Bitmap dividerBitmap, dotBitmap;

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AcneCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Outside callers may not replace the background or the touch listener; each of these four
     * setters fails with UnsupportedOperationException.
     */
    @Override
    public void setBackground(Drawable background) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBackgroundResource(int resid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        throw new UnsupportedOperationException();
    }

    public void prepare() {
        // A second prepare without a release in between is ignored, so decoding and listener setup
        // happen once per cycle.
        if (!idle) {
            return;
        }
        idle = false;
        // A failed decode is swallowed, and the overlay then depends on the Bitmaps.isUsable check
        // in onDraw.
        try {
            dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_skincare_divider_n);
            dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_skincare_acne_comparedot);
        } catch (Throwable ignored) {
        }

        // Until images arrive, both image layers are EmptyDrawable instances and only the captions
        // are real.
        updateLayers(new EmptyDrawable(), new EmptyDrawable(), beforeDrawable, afterDrawable);
        initTouchListener();
    }

    /**
     * Rebuilt on every image change; clip levels come from showingSplit and splitRatio, so a split
     * chosen while idle, or a ratio dragged earlier, carries over.
     */
    private void updateLayers(Drawable before, Drawable after, Drawable beforeText, Drawable afterText) {
        final ClipDrawable clipDrawable = new ClipDrawable(before, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        final ClipDrawable beforeText1 = new ClipDrawable(beforeText, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Layers 2 and 3 are the clipped before image and caption drawn over the after layers.
        enableSplitTouch = new LayerDrawable(new Drawable[]{
                after, afterText,
                clipDrawable, beforeText1
        });

        setImageDrawable(enableSplitTouch);
        // ClipDrawable levels run from 0 to 10000: 10000 shows the whole before layer, and
        // splitRatio 0.5 gives level 5000, its left half.
        setBeforeDrawableLevel(showingSplit ? (int) (splitRatio * 10000) : 10000);
        setBeforeTextDrawableLevel(showingSplit ? (int) (splitRatio * 10000) : 10000);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        // Goes through super because this class's own setOnTouchListener throws.
        super.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downRatio;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside split mode events are still consumed by returning true, but nothing
                // moves.
                if (showingSplit) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // The ratio is measured from where the finger went down, so a drag
                            // started anywhere shifts the divider by the finger's distance.
                            downX = event.getX();
                            downRatio = splitRatio;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            final float deltaX = event.getX() - downX;
                            final float w = getWidth();
                            // Example: width 1000, down at x 300 with ratio 0.5, then a move to x
                            // 500 gives 0.5 + 200/1000 = 0.7 and level 7000; a drag past either
                            // edge clamps to 0 or 1.
                            splitRatio = downRatio + (deltaX / w);
                            splitRatio = Math.min(1, Math.max(0, splitRatio));
                            setBeforeDrawableLevel((int) (splitRatio * 10000));
                            setBeforeTextDrawableLevel((int) (splitRatio * 10000));
                            break;
                    }
                }

                return true;
            }
        });
    }

    public void setBeforeImage(Bitmap beforeImg) {
        // Ignored before prepare and when the same bitmap instance comes again; the after side
        // keeps its bitmap or an EmptyDrawable.
        if (idle || beforeImg == this.beforeBitmap) {
            return;
        }

        this.beforeBitmap = beforeImg;
        updateLayers(
                new BitmapDrawable(getResources(), beforeBitmap),
                afterBitmap == null ? new EmptyDrawable() : new BitmapDrawable(getResources(), afterBitmap),
                beforeDrawable, afterDrawable);
    }

    public void setAfterImage(Bitmap afterImg) {
        if (idle || afterImg == afterBitmap) {
            return;
        }
        this.afterBitmap = afterImg;
        updateLayers(
                beforeBitmap == null ? new EmptyDrawable() : new BitmapDrawable(getResources(), beforeBitmap),
                new BitmapDrawable(getResources(), afterBitmap),
                beforeDrawable, afterDrawable);
    }

    private void setBeforeDrawableLevel(int level) {
        ClipDrawable clipDrawable = (ClipDrawable) enableSplitTouch.getDrawable(2);
        clipDrawable.setLevel(level);
        clipDrawable.invalidateSelf();
    }

    private void setBeforeTextDrawableLevel(int level) {
        ClipDrawable clipDrawable = (ClipDrawable) enableSplitTouch.getDrawable(3);
        clipDrawable.setLevel(level);
        clipDrawable.invalidateSelf();
    }

    /**
     * The flag is stored even while idle so the next updateLayers honors it; the ratio resets to
     * the middle only when prepared.
     */
    public void showSplit() {
        showingSplit = true;
        if (idle) {
            return;
        }
        splitRatio = .5f;
        setBeforeDrawableLevel((int) (splitRatio * 10000));
        setBeforeTextDrawableLevel((int) (splitRatio * 10000));

    }

    public void hideSplit() {
        showingSplit = false;
        if (idle) {
            return;
        }
        setBeforeDrawableLevel(10000);
        setBeforeTextDrawableLevel(10000);
    }

    /**
     * After this, onDraw and the image setters do nothing until prepare runs again.
     */
    public void release() {
        idle = true;

        setImageDrawable(null);
        dividerBitmap = null;
        beforeBitmap = null;
        afterBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (idle) {
            return;
        }
        super.onDraw(canvas);
        if (showingSplit && Bitmaps.isUsable(dividerBitmap)) {
            drawOverlay(canvas);
        }
    }

    /**
     * The divider is scaled to 67% of the view height and centred on the split x; the dot keeps
     * its bitmap size with its top at 60% of the height. Example: height 1200 and a 20x400 divider
     * give scale 2.01, a 40.2x804 divider, and at width 1000 and ratio 0.5 a left edge of 479.9.
     */
    private void drawOverlay(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        final float scale = h * .67f / dividerBitmap.getHeight();
        final float dividerW = dividerBitmap.getWidth() * scale;
        final float dividerH = dividerBitmap.getHeight() * scale;
        final float dividerLeft = w * splitRatio - dividerW * .5f;
        final float dotLeft = w * splitRatio - dotBitmap.getWidth() * .5f;

        dividerRect.set(dividerLeft, 0, dividerLeft + dividerW, dividerH);
        dotRect.set(dotLeft, h * .6f, dotLeft + dotBitmap.getWidth(), h * .6f + dotBitmap.getHeight());

        canvas.drawBitmap(dividerBitmap, null, dividerRect, paint);
        canvas.drawBitmap(dotBitmap, null, dotRect, paint);
    }
}
