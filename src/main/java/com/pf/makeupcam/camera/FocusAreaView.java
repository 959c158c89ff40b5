/*
 * Draws a tap-to-focus marker. setCenter places a square around a point, showFocusing shows the
 * in-progress image, and showResult swaps to the success or error image and hides the marker one
 * second later through hideRunnable on a handler. Bitmaps must be loaded with loadBitmaps before
 * anything is drawn, and releaseBitmaps frees them. onDraw draws only while the marker is showing
 * and a bitmap is loaded.
 */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.pf.camera.resources.R;

public class FocusAreaView extends View {
    /**
     * Order matters: loadBitmaps reads index 0 as the in-progress image, 1 as the error image and
     * 2 as the success image.
     */
    private static final int[] focusDrawables = {
            R.drawable.focus,
            R.drawable.focus_error,
            R.drawable.focus_ok,
    };
    private final RectF focusRect = new RectF();
    private float extendHalfSize;
    /**
     * Bound to the looper of the thread that constructs the view; hideRunnable runs there and
     * calls invalidate.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by showFocusing and cleared by hideRunnable, so showResult alone does not make the
     * marker visible.
     */
    private boolean showing;
    private Bitmap currentBitmap, focusBitmap, errorBitmap, okBitmap;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showing = false;
            invalidate();
        }
    };

    public FocusAreaView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FocusAreaView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void loadBitmaps() {
        // currentBitmap doubles as the loaded flag, so repeated calls do not decode again.
        if (currentBitmap != null) {
            return;
        }

        Resources resources = getResources();
        focusBitmap = BitmapFactory.decodeResource(resources, focusDrawables[0]);
        errorBitmap = BitmapFactory.decodeResource(resources, focusDrawables[1]);
        okBitmap = BitmapFactory.decodeResource(resources, focusDrawables[2]);
        currentBitmap = focusBitmap;
        // Until this runs, extendHalfSize is 0 and setCenter produces an empty rectangle.
        extendHalfSize = resources.getDimensionPixelSize(R.dimen.focus_area_extend_half_width_height);
    }

    public void releaseBitmaps() {
        // After release, currentBitmap is null, so onDraw draws nothing until loadBitmaps runs
        // again.
        if (currentBitmap == null) {
            return;
        }
        focusBitmap.recycle();
        errorBitmap.recycle();
        okBitmap.recycle();
        currentBitmap = null;
        focusBitmap = null;
        errorBitmap = null;
        okBitmap = null;
    }

    public RectF getFocusRect() {
        return focusRect;
    }

    public void setCenter(float x, float y) {
        // A square with sides twice extendHalfSize; for example, center (200, 300) with half size
        // 40 gives (160, 260, 240, 340).
        focusRect.set(x - extendHalfSize, y - extendHalfSize, x + extendHalfSize, y + extendHalfSize);
    }

    public void showFocusing() {
        showing = true;
        currentBitmap = focusBitmap;
        // Cancels a hide still pending from an earlier result, so the new focus marker is not
        // cleared early.
        handler.removeCallbacks(hideRunnable);
        postInvalidate();
    }

    public void showResult(boolean succeeded) {
        if (succeeded) {
            currentBitmap = okBitmap;
        } else {
            currentBitmap = errorBitmap;
        }
        postInvalidate();
        // Hides the marker 1000 ms later unless showFocusing or hideNow removes the callback
        // first.
        handler.postDelayed(hideRunnable, 1000);
    }

    public void hideNow() {
        handler.removeCallbacks(hideRunnable);
        // Runs the hide at once on the caller's thread; because it calls invalidate, the caller
        // must be on the view's thread.
        hideRunnable.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showing && currentBitmap != null) {
            // A null source rectangle draws the whole bitmap, scaled into focusRect.
            canvas.drawBitmap(currentBitmap, null, focusRect, null);
        }
    }
}
