/*
 * Draws the names around a fractional offset measured in items, repeating the list through wrap so
 * the row never ends. One slot is the view width divided by displayCount. Touch drags change
 * offset directly and move index to the name nearest the center as it passes. On release a
 * Scroller animates offset to the nearest whole number, and computeScroll then calls settle to fix
 * offset and index there. The listener hears each change, flagged as a drag, a settle or a direct
 * setCurrentIndex.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A sideways picker of names that wraps around: the current name stands in the middle in the
 * highlight color, its neighbours beside it. Dragging moves through the names; on release the
 * picker settles on the name nearest the middle.
 */
public class TextLoopView extends View {
    public interface OnIndexChangeListener {
        /**
         * @param isDragging the index changed while the user drags
         * @param isSettling the picker settled after the user let go
         */
        void onIndexChanged(int index, boolean isDragging, boolean isSettling);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final List<String> names = new ArrayList<>();
    private OnIndexChangeListener listener;
    /**
     * How many slots fit across the width; it may be fractional, such as 3.5, and is never below
     * 1.
     */
    private float displayCount = 3f;
    private int normalColor = Color.BLACK;
    private int highlightColor = 0xFFFF0000;
    /** Position in items; the fraction is the drag between two names. */
    private float offset;
    /**
     * Kept in 0..names.size() - 1 by wrap, while offset may go negative or past the list size
     * during a drag.
     */
    private int index;
    private float lastX;
    private boolean dragging;

    public TextLoopView(Context context) {
        this(context, null);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    public void setCategoryList(List<String> names) {
        // Index and offset restart at 0 without notifying the listener.
        this.names.clear();
        this.names.addAll(names);
        index = 0;
        offset = 0;
        invalidate();
    }

    public void setDisplayCount(float count) {
        // Raised to at least 1 so a slot is never wider than the view.
        displayCount = Math.max(1f, count);
        invalidate();
    }

    public void setNormalColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setCurrentIndex(int index) {
        if (names.isEmpty()) {
            return;
        }
        // Stops any settle animation so it cannot later override the new position.
        scroller.forceFinished(true);
        // Out-of-range input wraps: with 5 names, 7 becomes 2 and -1 becomes 4.
        this.index = wrap(index);
        offset = this.index;
        invalidate();
        if (listener != null) {
            listener.onIndexChanged(this.index, false, false);
        }
    }

    public int getCurrentIndex() {
        return index;
    }

    private int wrap(int i) {
        int n = names.size();
        // The double modulo handles negatives, since Java's % keeps the dividend's sign: -1 % 5 is
        // -1, and (-1 + 5) % 5 is 4.
        return n == 0 ? 0 : ((i % n) + n) % n;
    }

    private float itemWidth() {
        return getWidth() / displayCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no names, or no width yet (which would make itemWidth 0), the touch is not
        // consumed.
        if (names.isEmpty() || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                dragging = true;
                // Keeps parent views from intercepting the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right lowers offset, bringing earlier names toward the center; a drag
                // of one itemWidth moves exactly one name.
                offset -= (event.getX() - lastX) / itemWidth();
                lastX = event.getX();
                // Index follows the name nearest the center during the drag: at offset 2.6 it is
                // 3.
                int nearest = wrap(Math.round(offset));
                if (nearest != index) {
                    index = nearest;
                    if (listener != null) {
                        listener.onIndexChanged(index, true, false);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The Scroller works in ints, so offset is scaled by 1000 to keep three decimals:
                // offset 2.6 animates from 2600 to 3000 over 200 ms.
                int from = (int) (offset * 1000);
                int to = Math.round(offset) * 1000;
                scroller.startScroll(from, 0, to - from, 0, 200);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Converts back from thousandths to items.
            offset = scroller.getCurrX() / 1000f;
            invalidate();
            // The scroller reports finished once computeScrollOffset reaches the end, so the last
            // frame settles.
            if (scroller.isFinished()) {
                settle();
            }
        } else if (!dragging && offset != Math.round(offset)) {
            settle();
        }
    }

    private void settle() {
        // Rounding and then wrapping brings offset back into 0..n-1 so it doesn't grow over many
        // turns; the jump is invisible because drawing depends only on the positions relative to
        // offset and the wrapped names.
        offset = Math.round(offset);
        index = wrap((int) offset);
        offset = index;
        if (listener != null) {
            listener.onIndexChanged(index, false, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (names.isEmpty()) {
            return;
        }
        float w = itemWidth();
        float centerX = getWidth() / 2f;
        // Ascent is negative, so subtracting half of (descent + ascent) lowers the baseline until
        // the glyphs' middle sits at the view's vertical middle.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // One extra slot on each side, so names partly scrolled in at the edges are still drawn.
        int first = (int) Math.floor(offset - displayCount / 2f) - 1;
        int last = (int) Math.ceil(offset + displayCount / 2f) + 1;
        for (int i = first; i <= last; i++) {
            // Slot i sits (i - offset) item widths from the center: with offset 2.6 and a width of
            // 100, name 3 is drawn 40 px right of center.
            float x = centerX + (i - offset) * w;
            // Only the copy within half a slot of the center is highlighted, so when the list is
            // shorter than the visible row, repeated copies of the current name keep the normal
            // color.
            paint.setColor(wrap(i) == index && Math.abs(i - offset) < 0.5f ? highlightColor : normalColor);
            canvas.drawText(names.get(wrap(i)), x, baseline, paint);
        }
    }
}
