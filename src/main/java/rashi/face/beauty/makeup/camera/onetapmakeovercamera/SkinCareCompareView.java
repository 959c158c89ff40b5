/*
 * Shows a before/after comparison as the view's own background. The background is a LayerDrawable
 * with the after image underneath and the before image on top, inside a ClipDrawable that keeps
 * its left part. The clip level, from 0 to 10000, follows splitPosition times 10000 while split
 * mode is on. When split mode is off the level is 10000, so the whole before image shows.
 * Horizontal drags move the split, and onDraw overlays a divider bitmap at it. initialize must run
 * before the setters take effect, and release makes the view inert again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.PaintUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class SkinCareCompareView extends View
{
    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Bitmap beforeImage;
    private Bitmap afterImage;
    private LayerDrawable layers;
    private Bitmap dividerBitmap;

    /**
     * Fraction of the width, from 0 to 1, where the before image ends. Drags clamp it to that
     * range.
     */
    private float splitPosition = 0.5f;
    private boolean splitEnabled;
    /**
     * Starts true, so setters, level changes and drawing do nothing until initialize.
     */
    private boolean released = true;

    private final Paint paint = PaintUtils.newPaint();

    private final RectF dividerBounds = new RectF();

    /**
     * Does nothing unless released, so repeated calls are ignored. If the divider fails to decode,
     * dividerBitmap stays null and onDraw skips the divider.
     */
    public void initialize() {
        if (!released)
            return;
        released = false;

        Resources res = getResources();
        try {
            dividerBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_skincare_divider_n);
        }
        catch (Throwable ignored) {
        }
        setLayers(new ui.drawables.EmptyDrawable(), new ui.drawables.EmptyDrawable());

        setupTouchListener();
    }

    private void setLayers(Drawable before, Drawable after) {
        // A LEFT, HORIZONTAL clip keeps the left part of the before image: level 5000 shows its
        // left half. The ClipDrawable must be layer 1, which setBeforeDrawableLevel relies on.
        ClipDrawable clipDrawable = new ClipDrawable(before, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        layers = new LayerDrawable(new Drawable[]{ after, clipDrawable });
        setBackgroundDrawableInternal(layers);
        setBeforeDrawableLevel(splitEnabled ? (int)(splitPosition * 10000.0f) : 10000);
    }

    private void setBackgroundDrawableInternal(Drawable d) {
        try {
            // View.setBackground delegates to setBackgroundDrawable, which this class overrides to
            // throw. The catch then calls the base setBackgroundDrawable directly.
            super.setBackground(d);
        }
        catch (UnsupportedOperationException ignored) {
            super.setBackgroundDrawable(d);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        // Goes through super because the override throws. The listener returns true, so every
        // touch is consumed even while split mode is off.
        super.setOnTouchListener(new OnTouchListener() {
            private float downX, startSplit;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (splitEnabled) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            startSplit = splitPosition;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            float deltaX = event.getX() - downX;
                            int w = getWidth();
                            // Example: width 1000, starting split 0.5, drag of +250 px gives 0.75,
                            // which is level 7500.
                            float split = startSplit + deltaX / w;
                            splitPosition = Math.min(1.0f, Math.max(0.0f, split));
                            setBeforeDrawableLevel((int)(splitPosition * 10000.0f));
                            break;
                    }
                }
                return true;
            }
        });
    }

    public void setBeforeImage(Bitmap bitmap) {
        // Passing the same bitmap instance is ignored. Otherwise both layers are rebuilt, keeping
        // the other image or an empty drawable.
        if (released || bitmap == beforeImage)
            return;
        beforeImage = bitmap;

        setLayers(
            new BitmapDrawable(getResources(), beforeImage),
            afterImage != null ? new BitmapDrawable(getResources(), afterImage) : new ui.drawables.EmptyDrawable()
        );
    }

    public void setAfterImage(Bitmap bitmap) {
        if (released || bitmap == afterImage)
            return;
        afterImage = bitmap;

        setLayers(
            beforeImage != null ? new BitmapDrawable(getResources(), beforeImage) : new ui.drawables.EmptyDrawable(),
            new BitmapDrawable(getResources(), afterImage)
        );
    }

    private void setBeforeDrawableLevel(int level) {
        ClipDrawable clipDrawable = (ClipDrawable)layers.getDrawable(1);
        clipDrawable.setLevel(level);
        clipDrawable.invalidateSelf();
    }

    /**
     * The flag is stored even while released, so a later initialize applies it through setLayers.
     * The split always resets to the middle.
     */
    public void enableSplit() {
        splitEnabled = true;
        if (released)
            return;
        splitPosition = 0.5f;
        setBeforeDrawableLevel((int)(splitPosition * 10000.0f));
    }

    public void disableSplit() {
        splitEnabled = false;
        if (released)
            return;
        setBeforeDrawableLevel(10000);
    }

    /**
     * splitEnabled is left as it is, so the mode survives a later initialize.
     */
    public void release() {
        released = true;
        setBackgroundDrawableInternal(null);
        dividerBitmap = null;
        beforeImage = null;
        afterImage = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (released)
            return;
        super.onDraw(canvas);

        if (splitEnabled && Bitmaps.isUsable(dividerBitmap))
            drawDivider(canvas);
    }

    private void drawDivider(Canvas canvas) {

        float w = getWidth();
        // The divider is 67% of the view height, scaled proportionally, centered on the split and
        // aligned to the top. For a 1000x600 view, a 40x200 bitmap becomes 80.4x402 with its left
        // edge at 459.8.
        float h = getHeight() * 0.67f;
        float scale = h / dividerBitmap.getHeight();
        float bitmapWidth = dividerBitmap.getWidth() * scale;
        float bitmapHeight = dividerBitmap.getHeight() * scale;

        float left = w * splitPosition - bitmapWidth * 0.5f;
        dividerBounds.set(
            left,
            0.f,
            left + bitmapWidth,
            bitmapHeight
        );

        canvas.drawBitmap(dividerBitmap, null, dividerBounds, paint);
    }

    @Override
    public void setBackground(Drawable background) {
        // Throws so the background can only be replaced through setBackgroundDrawableInternal.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBackgroundResource(int resid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        throw new UnsupportedOperationException();
    }
}
