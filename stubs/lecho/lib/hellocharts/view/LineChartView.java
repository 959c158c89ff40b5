// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.renderer.AxesRenderer;
import lecho.lib.hellocharts.renderer.ChartRenderer;

/**
 * A line chart: keeps its data, viewports and selected point; a tap on a point or a selectValue call
 * that changes the selection tells the listener. Zoom and scroll are kept as settings only.
 */
public class LineChartView extends View {
    private static final int TOUCH_RADIUS_DP = 24;

    private LineChartData data;
    private LineChartOnValueSelectListener listener;
    private ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();
    private Viewport maximumViewport;
    private Viewport currentViewport;
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled = true;
    private boolean scrollEnabled = true;
    private SelectedValue selectedValue;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        selectedValue = null; // the old indices name no point of the new data
        if (viewportCalculationEnabled || currentViewport == null) {
            currentViewport = calculateViewport();
            maximumViewport = new Viewport(currentViewport);
        }
        invalidate();
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    public void setViewportCalculationEnabled(boolean enabled) {
        viewportCalculationEnabled = enabled;
    }

    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public ChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    /**
     * The renderer is only stored here and onDraw never calls it, unlike the library, where the
     * chart renderer set here is what draws the chart.
     */
    public void setChartRenderer(ChartRenderer renderer) {
        chartRenderer = renderer;
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    public void setMaximumViewport(Viewport viewport) {
        maximumViewport = new Viewport(viewport);
    }

    /**
     * The viewport is copied as given, with no clamping to the maximum viewport as the library
     * does, so a window wider than the data is drawn as set.
     */
    public void setCurrentViewport(Viewport viewport) {
        currentViewport = new Viewport(viewport);
        invalidate();
    }

    public Viewport getCurrentViewport() {
        return currentViewport;
    }

    /**
     * Selects the point the value names (line index, point index). A point other than the selected one
     * is passed to the listener; a value that names no point clears the selection.
     */
    public void selectValue(SelectedValue value) {
        PointValue point = pointOf(value);
        if (point == null) {
            if (selectedValue != null) {
                selectedValue = null;
                invalidate();
                if (listener != null) {
                    listener.onValueDeselected();
                }
            }
            return;
        }

        // Selecting the point that is already selected returns without telling the listener,
        // whereas the library calls the listener on every selectValue call.
        if (selectedValue != null && selectedValue.getFirstIndex() == value.getFirstIndex()
                && selectedValue.getSecondIndex() == value.getSecondIndex()) {
            return;
        }
        selectedValue = value;
        invalidate();
        if (listener != null) {
            listener.onValueSelected(value.getFirstIndex(), value.getSecondIndex(), point);
        }
    }

    private PointValue pointOf(SelectedValue value) {
        if (data == null || value == null || value.getFirstIndex() < 0 || value.getFirstIndex() >= data.getLines().size()) {
            return null;
        }
        List<PointValue> values = data.getLines().get(value.getFirstIndex()).getValues();
        if (value.getSecondIndex() < 0 || value.getSecondIndex() >= values.size()) {
            return null;
        }
        return values.get(value.getSecondIndex());
    }

    private Viewport calculateViewport() {
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = Float.MAX_VALUE, top = -Float.MAX_VALUE;
        if (data != null) {
            for (Line line : data.getLines()) {
                for (PointValue p : line.getValues()) {
                    left = Math.min(left, p.getX());
                    right = Math.max(right, p.getX());
                    bottom = Math.min(bottom, p.getY());
                    top = Math.max(top, p.getY());
                }
            }
        }
        if (left > right) {
            return new Viewport(0, 1, 1, 0);
        }
        return new Viewport(left, top, right, bottom);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    // The drawing area: the view less its padding, the left axis' labels and the bottom axis' labels.
    private float contentLeft() {
        Axis axis = data == null ? null : data.getAxisYLeft();
        float width = 0;
        if (axis != null) {
            paint.setTextSize(sp(axis.getTextSize()));
            for (AxisValue v : axis.getValues()) {
                width = Math.max(width, paint.measureText(v.getLabel() == null ? "" : v.getLabel()));
            }
            width += dp(4);
        }
        return getPaddingLeft() + width + dp(4);
    }

    private float contentTop() {
        return getPaddingTop() + dp(8);
    }

    private float contentRight() {
        return getWidth() - getPaddingRight() - dp(4);
    }

    private float contentBottom() {
        Axis axis = data == null ? null : data.getAxisXBottom();
        float height = axis == null ? 0 : sp(axis.getTextSize()) + dp(6);
        return getHeight() - getPaddingBottom() - height - dp(2);
    }

    private float toX(float x) {
        float left = contentLeft(), right = contentRight();
        float width = currentViewport.right - currentViewport.left;
        if (width == 0) {
            return (left + right) / 2;
        }
        return left + (x - currentViewport.left) / width * (right - left);
    }

    private float toY(float y) {
        float top = contentTop(), bottom = contentBottom();
        float height = currentViewport.top - currentViewport.bottom;
        if (height == 0) {
            return (top + bottom) / 2;
        }
        return bottom - (y - currentViewport.bottom) / height * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || currentViewport == null) {
            return;
        }
        drawAxes(canvas);
        for (int l = 0; l < data.getLines().size(); ++l) {
            drawLine(canvas, data.getLines().get(l), l);
        }
    }

    private void drawAxes(Canvas canvas) {
        float left = contentLeft(), right = contentRight(), bottom = contentBottom();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp(1));

        Axis yAxis = data.getAxisYLeft();
        if (yAxis != null) {
            paint.setTextSize(sp(yAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(yAxis.getLineColor());
            canvas.drawLine(left, contentTop(), left, bottom, paint);
            paint.setColor(yAxis.getTextColor());
            for (AxisValue v : yAxis.getValues()) {
                if (v.getLabel() != null) {
                    canvas.drawText(v.getLabel(), left - dp(4), toY(v.getValue()) + paint.getTextSize() / 3, paint);
                }
            }
        }

        Axis xAxis = data.getAxisXBottom();
        if (xAxis != null) {
            paint.setTextSize(sp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(xAxis.getLineColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            List<AxisValue> values = xAxis.getValues();
            for (int i = 0; i < values.size(); ++i) {
                AxisValue v = values.get(i);
                if (v.getLabel() == null) {
                    continue;
                }
                paint.setColor(xAxis.getTextColor());
                paint.setFakeBoldText(i == axesRenderer.getSelectedLabelIndex());
                canvas.drawText(v.getLabel(), toX(v.getValue()), bottom + dp(4) + paint.getTextSize(), paint);
            }
            paint.setFakeBoldText(false);
        }
    }

    private void drawLine(Canvas canvas, Line line, int lineIndex) {
        List<PointValue> values = line.getValues();
        if (values.isEmpty()) {
            return;
        }

        // Points are always joined by straight segments, even when line.isCubic() is set, unlike
        // the library, which draws a cubic curve for such a line.
        path.reset();
        for (int i = 0; i < values.size(); ++i) {
            PointValue p = values.get(i);
            if (i == 0) {
                path.moveTo(toX(p.getX()), toY(p.getY()));
            } else {
                path.lineTo(toX(p.getX()), toY(p.getY()));
            }
        }

        if (line.isFilled()) {
            Path area = new Path(path);
            area.lineTo(toX(values.get(values.size() - 1).getX()), contentBottom());
            area.lineTo(toX(values.get(0).getX()), contentBottom());
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getFillColor());
            paint.setAlpha(Math.max(0, Math.min(255, line.getAreaTransparency())));
            canvas.drawPath(area, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.getColor());
        paint.setStrokeWidth(dp(line.getStrokeWidth()));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sp(10));
        for (int i = 0; i < values.size(); ++i) {
            PointValue p = values.get(i);
            float x = toX(p.getX()), y = toY(p.getY());
            boolean selected = selectedValue != null && selectedValue.getFirstIndex() == lineIndex
                    && selectedValue.getSecondIndex() == i;
            if (line.hasPoints() || selected) {
                paint.setColor(line.getPointColor());
                canvas.drawCircle(x, y, dp(line.getPointRadius()) * (selected ? 2 : 1), paint);
            }
            if (line.hasLabels()) {
                // As the library does, a label that would cross the drawing area's side is put
                // beside its point instead (off the left axis' labels).
                String label = String.valueOf(Math.round(p.getY()));
                float from = contentLeft(), to = contentRight(), half = paint.measureText(label) / 2;
                paint.setTextAlign(x - half < from ? Paint.Align.LEFT : x + half > to ? Paint.Align.RIGHT : Paint.Align.CENTER);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, x, y - dp(line.getPointRadius() + 4), paint);
            }
        }
    }

    /**
     * A tap on a point (the nearest within the touch radius) tells the listener; the point stays
     * selected when value selection is enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || currentViewport == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP: {
                float best = dp(TOUCH_RADIUS_DP);
                SelectedValue hit = null;
                for (int l = 0; l < data.getLines().size(); ++l) {
                    List<PointValue> values = data.getLines().get(l).getValues();
                    for (int i = 0; i < values.size(); ++i) {
                        float d = (float) Math.hypot(toX(values.get(i).getX()) - event.getX(),
                                toY(values.get(i).getY()) - event.getY());
                        if (d <= best) {
                            best = d;
                            hit = new SelectedValue(l, i, SelectedValue.SelectedValueType.LINE);
                        }
                    }
                }
                if (hit != null && valueSelectionEnabled) {
                    selectValue(hit);
                } else if (hit != null && listener != null) {
                    listener.onValueSelected(hit.getFirstIndex(), hit.getSecondIndex(), pointOf(hit));
                }
                return true;
            }
            default:
                return true;
        }
    }
}
