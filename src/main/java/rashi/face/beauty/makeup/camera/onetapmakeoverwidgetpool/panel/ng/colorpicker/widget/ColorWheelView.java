package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue/saturation wheel: the angle is the hue, the distance from the centre the saturation, and
 * every colour on it has full brightness. A touch picks the colour under the finger.
 */
public class ColorWheelView extends View {
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0, 0, 1};
    private float centerX, centerY, radius;
    private OnColorChangedListener listener;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation; its brightness is not shown by the
     * wheel. The listener hears of it with userChange false.
     */
    public void setColor(int color) {
        final float[] picked = new float[3];
        Color.colorToHSV(color, picked);
        hsv[0] = picked[0];
        hsv[1] = picked[1];
        invalidate();
        notifyListener(false, true);
    }

    /**
     * The colour under the marker, at full brightness.
     */
    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.max(1f, Math.min(w, h) / 2f - markerPaint.getStrokeWidth() * 4);
        final Shader hue = new SweepGradient(centerX, centerY, HUES, null);
        final Shader saturation = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        final double angle = Math.toRadians(hsv[0]);
        final float distance = hsv[1] * radius;
        final float x = centerX + (float) (Math.cos(angle) * distance);
        final float y = centerY + (float) (Math.sin(angle) * distance);
        canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        pickAt(event.getX(), event.getY());
        final boolean finished = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (finished) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        notifyListener(true, finished);
        return true;
    }

    private void pickAt(float x, float y) {
        final double dx = x - centerX;
        final double dy = y - centerY;
        double degrees = Math.toDegrees(Math.atan2(dy, dx));
        if (degrees < 0) {
            degrees += 360;
        }
        hsv[0] = (float) degrees;
        hsv[1] = (float) Math.min(1.0, Math.hypot(dx, dy) / radius);
        invalidate();
    }

    private void notifyListener(boolean userChange, boolean finished) {
        if (listener != null) {
            listener.onColorChanged(getColor(), userChange, finished);
        }
    }

    public interface OnColorChangedListener {
        /**
         * @param color      the picked colour, at full brightness
         * @param userChange true when a touch picked it
         * @param finished   true on the last call of a touch (and for a colour set by code)
         */
        void onColorChanged(int color, boolean userChange, boolean finished);
    }
}
