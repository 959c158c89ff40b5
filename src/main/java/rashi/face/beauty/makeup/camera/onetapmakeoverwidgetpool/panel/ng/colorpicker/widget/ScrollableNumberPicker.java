/*
 * Shows an integer as centred text and changes it by touch drags. Each move recomputes the value
 * from where the finger went down and the value held then, so deltas never add up. Every change
 * goes through setValue, which updates the text and tells the listener. The listener defaults to
 * NOOP, and setListener maps null back to it, so calls need no null check.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * A number between minValue and maxValue (layout attributes, 0..100 by default) that the user
 * changes by dragging across it: every pixelsPerStep pixels of horizontal or vertical movement
 * (right or up counts up) is one step.
 */
public class ScrollableNumberPicker extends AppCompatTextView {
    private final int minValue;
    private final int maxValue;
    private final float pixelsPerStep;
    private int value;
    private OnValueChangeListener listener = OnValueChangeListener.NOOP;

    private float downX, downY;
    private int downValue;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableNumberPicker);
        try {
            minValue = a.getInt(R.styleable.ScrollableNumberPicker_minValue, 0);
            // A maximum below the minimum is raised to it, so the range is never empty: min 10,
            // max 5 gives 10..10.
            maxValue = Math.max(minValue, a.getInt(R.styleable.ScrollableNumberPicker_maxValue, 100));
            value = clamp(a.getInt(R.styleable.ScrollableNumberPicker_value, minValue));
        } finally {
            a.recycle();
        }
        // Eight density-independent pixels per step; at density 2 that is 16 px.
        pixelsPerStep = 8 * context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setText(String.valueOf(value));
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * The value is clamped into [minValue, maxValue]. The listener hears of it only when it
     * changes.
     */
    public void setValue(int newValue, boolean byUser) {
        final int clamped = clamp(newValue);
        // A clamped value equal to the current one returns early, so dragging past a limit sends
        // no repeated calls.
        if (clamped == value) {
            return;
        }
        value = clamped;
        setText(String.valueOf(value));
        listener.onValueChanged(value, byUser);
    }

    public void setListener(OnValueChangeListener listener) {
        this.listener = listener != null ? listener : OnValueChangeListener.NOOP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downValue = value;
                // Stops scrolling parents from taking over the drag while the finger is down.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                final float dx = event.getX() - downX;
                final float dy = downY - event.getY();
                // The axis with the larger movement wins, horizontal on a tie. With 16 px steps,
                // dx 40 gives 2.5, truncated to 2, so 50 becomes 52; dx -40 gives 48.
                final float moved = Math.abs(dx) >= Math.abs(dy) ? dx : dy;
                setValue(downValue + (int) (moved / pixelsPerStep), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Runs on every release or cancel, even a tap that changed nothing.
                listener.onValueChangeFinished();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }
}
